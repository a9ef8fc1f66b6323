package com.renriza.android.androidisecurityplus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private AppHarness host;
    private SharedPreferences prefs;

    @Before public void start() throws Exception {
        host = new AppHarness();
        prefs = PreferenceManager.getDefaultSharedPreferences(host.context);
    }
    @After public void stop() { host.stop(); }

    private static boolean showsCameraList(final TabFragmentActivity tabs) throws Exception {
        return AppHarness.waitFor(() -> {
            ListView list = (ListView) tabs.findViewById(android.R.id.list);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() >= 3;
        });
    }

    /** Waits for the app's next dialog (one other than the given one) and returns it. */
    private static AlertDialog nextDialog(final AlertDialog previous) throws Exception {
        AppHarness.waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d != previous && d.isShowing();
        });
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != previous ? d : null;
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN);
        touch(view, MotionEvent.ACTION_UP);
    }

    /** Launches the app on a phone whose mobile network is in the given country; returns the screen it opens. */
    private Intent firstScreen(String country) throws Exception {
        shadowOf((TelephonyManager) host.context.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso(country);
        final TabFragmentActivity launcher = Robolectric.buildActivity(TabFragmentActivity.class).setup().get();
        final Intent[] next = new Intent[1];
        AppHarness.waitFor(() -> (next[0] = shadowOf(launcher).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test public void firstRunPicksServerByCountry() throws Exception {
        // Nothing is chosen yet: the launcher picks the server from the phone's country, saves it and
        // opens the sign-in screen (not built here, so nothing connects to the chosen host).
        prefs.edit().remove("settings_server").commit();
        Intent next = firstScreen("cn");
        assertEquals(AuthenticationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Constant.cnServerIp, prefs.getString("settings_server", ""));

        // The choice is kept on later starts, wherever the phone is.
        firstScreen("us");
        assertEquals(Constant.cnServerIp, prefs.getString("settings_server", ""));

        prefs.edit().remove("settings_server").commit();
        firstScreen("us");
        assertEquals(Constant.usServerIp, prefs.getString("settings_server", ""));
    }

    @Test public void cameraInSetupModeIsOfferedForSetup() throws Exception {
        // The phone is on the Wi-Fi of the camera in setup mode (the stand-in at 127.0.0.1).
        host.setGateway(0x0100007F);
        final TabFragmentActivity launcher = Robolectric.buildActivity(TabFragmentActivity.class).setup().get();
        AlertDialog offer = nextDialog(null);
        assertNotNull("no setup offer", offer);
        assertTrue(shadowOf(offer).getMessage().toString().contains("Renriza C20"));
        assertNull("sign-in opened over the setup offer", shadowOf(launcher).getNextStartedActivity());

        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent setup = shadowOf(launcher).getNextStartedActivity();
        assertEquals(DeviceSetupActivity.class.getName(), setup.getComponent().getClassName());
        assertEquals("Renriza C20", setup.getStringExtra("brandName"));
        assertEquals("isecurityplus", setup.getStringExtra("devicePartnerId"));
    }

    @Test public void signInOpensTabsWithCameraList() throws Exception {
        assertTrue(showsCameraList(host.launchSignedIn("alice", "alice-pw-1")));
    }

    /** Types the account into the sign-in screen and taps Sign in. */
    private static void submit(AuthenticationActivity auth, String username, String password) {
        ((EditText) auth.findViewById(R.id.username)).setText(username);
        ((EditText) auth.findViewById(R.id.password)).setText(password);
        auth.findViewById(R.id.sign_in_button).performClick();
    }

    @Test public void signInRefusesEmptyFieldsAndReportsErrors() throws Exception {
        AuthenticationActivity auth = host.launch();

        // an empty password is refused before anything is sent
        submit(auth, "alice", "");
        AlertDialog refused = nextDialog(null);
        assertEquals(auth.getString(R.string.input_unamepwd), shadowOf(refused).getMessage().toString());
        assertEquals(View.GONE, auth.findViewById(R.id.progress_bar_layout).getVisibility());
        refused.dismiss();

        // the hub answers a wrong password with 524: the app says so and stays on sign-in
        submit(auth, "alice", "wrong-pw");
        AlertDialog wrong = nextDialog(refused);
        assertEquals(auth.getString(R.string.InvalidUsernamePassword), shadowOf(wrong).getMessage().toString());
        assertFalse(auth.isFinishing());
        wrong.dismiss();

        // no server listening: any other failure means the connection could not be made
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closed.close();
        prefs.edit().putString("settings_SSL_port", String.valueOf(closed.getLocalPort())).commit();
        host.restartApp();
        auth = host.launch();
        submit(auth, "alice", "alice-pw-1");
        AlertDialog down = nextDialog(wrong);
        assertEquals(auth.getString(R.string.conn_cannot_be_established), shadowOf(down).getMessage().toString());
        assertFalse(auth.isFinishing());
    }

    @Test public void rememberMeSignsInOnNextStart() throws Exception {
        // Without "remember me" only the username is kept: the next start shows it and waits.
        AuthenticationActivity auth = host.launch();
        assertTrue(AppHarness.signIn(auth, "alice", "alice-pw-1"));
        host.restartApp();
        auth = host.launch();
        assertEquals(View.GONE, auth.findViewById(R.id.progress_bar_layout).getVisibility());
        assertEquals("alice", ((EditText) auth.findViewById(R.id.username)).getText().toString());
        assertEquals("", ((EditText) auth.findViewById(R.id.password)).getText().toString());

        // With it, the password is kept too and the next start signs in without typing.
        auth.findViewById(R.id.auto_login_checkbox).performClick();
        assertTrue(prefs.getBoolean("settings_auto_login", false));
        assertTrue(AppHarness.signIn(auth, "alice", "alice-pw-1"));
        host.restartApp();
        final AuthenticationActivity again = host.launch();
        assertTrue(AppHarness.waitFor(again::isFinishing));
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(again).getResultCode());
        AppHarness.returnTo(host.launcher, again);
        assertTrue(showsCameraList(host.launcher.get()));
    }

    @Test public void chooseServerAndAdvancedMode() throws Exception {
        AuthenticationActivity auth = host.launch();
        TextView label = (TextView) auth.findViewById(R.id.server_selection);

        // a tap offers US and China; China is saved and starts Baidu push
        tap(label);
        AlertDialog choice = nextDialog(null);
        assertEquals(2, shadowOf(choice).getItems().length);
        shadowOf(choice).clickOnItem(1);
        assertEquals("Server:" + auth.getString(R.string.server_cn), label.getText().toString());
        assertEquals(Constant.cnServerIp, prefs.getString("settings_server", ""));
        assertTrue(AppHarness.waitFor(() -> !BaiduPushHelper.getBaiduRegistration(auth).isEmpty()));

        // holding the label 10 s turns the advanced features on and resets the server to US
        // (the app times the lift by the wall clock, which the test can't move; the dialog shows while still held)
        touch(label, MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        AlertDialog advanced = nextDialog(choice);
        assertEquals(String.format(auth.getString(R.string.ShowAdvancedFeaturesText), auth.getString(R.string.on)),
                shadowOf(advanced).getTitle().toString());
        assertTrue(prefs.getBoolean("show_hidden_setting", false));
        assertEquals(Constant.usServerIp, prefs.getString("settings_server", ""));
        assertEquals("Server:" + auth.getString(R.string.server_us), label.getText().toString());
        advanced.dismiss();

        // now a tap also offers Other, with a host typed in; the next sign-in goes there
        tap(label);
        choice = nextDialog(advanced);
        assertEquals(3, shadowOf(choice).getItems().length);
        shadowOf(choice).clickOnItem(2);
        AlertDialog other = nextDialog(choice);
        EditText typed = (EditText) shadowOf(other).getView();
        assertEquals(Constant.usServerIp, typed.getText().toString());
        typed.setText("127.0.0.1");
        other.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Server:" + auth.getString(R.string.server_other), label.getText().toString());
        assertEquals("127.0.0.1", prefs.getString("settings_server", ""));
        assertEquals("127.0.0.1", prefs.getString("custom_server", ""));
        assertTrue(AppHarness.signIn(auth, "alice", "alice-pw-1"));
    }
}
