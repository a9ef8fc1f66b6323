package com.renriza.android.androidisecurityplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.renriza.android.androidisecurityplus.AppHarness.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.renriza.android.view.TwoLineSettingsItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

/** The camera-settings screen, opened for a camera as CameraListFragment opens it. */
@RunWith(RobolectricTestRunner.class)
public class CameraScreensTest {

    private AppHarness host;

    /** Signs alice in through the app's own screens, and waits for her cameras' REST details. */
    @Before
    public void signIn() throws Exception {
        host = new AppHarness();
        host.launchSignedIn("alice", "alice-pw-1");
        // the REST device list (GET /devices) fills hardware and capabilities
        assertTrue(AppHarness.camerasLoaded("alice:frontdoor"));
    }

    @After
    public void signOut() {
        host.stop();
    }

    @Test
    public void settingsLoadShareAndSaveChangedName() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraSettingsActivity.class);
        intent.putExtra(CameraSettingsActivity.KEY_DEVICE_ALIAS, "alice:frontdoor");
        final CameraSettingsActivity settings = Robolectric.buildActivity(CameraSettingsActivity.class, intent).setup().get();
        // service info, schedulers and the service status come from the cloud; the highlight entry needs the last
        final View highlight = settings.findViewById(R.id.pet_highlight_reel_title);
        assertTrue("settings not loaded", waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return highlight.getVisibility() == View.VISIBLE;
            }
        }));
        assertEquals("Front Door", ((TwoLineSettingsItem) settings.findViewById(R.id.nameLayout)).getValueText().toString());

        // the blockout zones row (the camera has a zone mask) opens its screen
        settings.findViewById(R.id.MotionBlockoutZonesLayout).performClick();
        Intent zones = shadowOf(settings).getNextStartedActivity();
        assertEquals(MotionBlockoutZonesActivity.class.getName(), zones.getComponent().getClassName());
        assertEquals("alice:frontdoor", zones.getStringExtra("devAlias"));

        // sharing with bob goes to the cloud at once; the count comes back to the settings row
        settings.findViewById(R.id.sharingLayout).performClick();
        ShadowLooper.idleMainLooper();
        ((ListView) settings.findViewById(R.id.listview)).setItemChecked(0, true);
        assertTrue(shadowOf(settings).clickMenuItem(R.id.action_save_sharing));
        ShadowLooper.idleMainLooper();
        TwoLineSettingsItem sharing = (TwoLineSettingsItem) settings.findViewById(R.id.sharingLayout);
        assertEquals("1 " + settings.getString(R.string.friends), sharing.getValueText().toString());

        TwoLineSettingsItem name = (TwoLineSettingsItem) settings.findViewById(R.id.nameLayout);
        name.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Porch");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Porch", name.getValueText().toString());

        assertTrue(shadowOf(settings).clickMenuItem(R.id.action_save));
        assertTrue("not saved", waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return settings.isFinishing();
            }
        }));
        JsonObject saved = host.cloud.camera("alice:frontdoor").json().getAsJsonObject("settings");
        assertEquals("Porch", saved.get("displayName").getAsString());
        // saving the other settings keeps the sharing made on the way
        assertEquals("[\"bob\"]", saved.getAsJsonObject("sharing").get("shareList").toString());
    }
}
