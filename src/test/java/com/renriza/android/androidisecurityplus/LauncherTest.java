package com.renriza.android.androidisecurityplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The launcher as a person starts it on a phone at home: server setting on 127.0.0.1, on Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /**
     * Application context from Robolectric; the default shared preferences read through it are the
     * app's own, so the setup and the assertions see the same store.
     */
    private Context context;

    @Before
    public void phoneOnHomeWifi() {
        context = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the value is in place before setup() runs the launcher
        // in any test.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("settings_server", "127.0.0.1").commit();
        // The home router as gateway (never contacted): not the camera's setup access point.
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0101A8C0; // 192.168.1.1
        // The Wi-Fi shadow returns this DhcpInfo when the app asks WifiManager for it, so the
        // launcher sees this gateway.
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
    }

    /** The screen the launcher starts once its background tasks finish (20 s at most), or null. */
    private static Intent nextStartedActivity(final Activity activity) throws Exception {
        // One-element array so the lambda can store the intent it polls for, since a captured
        // local must be effectively final.
        final Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the poll keeps the first
        // non-null one; if waitFor times out, next[0] stays null.
        AppHarness.waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void launcherShowsSignInScreen() throws Exception {
        // setup() runs create, start, post-create, resume and visible, so the launcher's start-up
        // tasks are already under way when the wait begins.
        TabFragmentActivity launcher = Robolectric.buildActivity(TabFragmentActivity.class).setup().get();
        Intent next = nextStartedActivity(launcher);
        assertNotNull("the launcher opened no screen", next);
        assertEquals(AuthenticationActivity.class.getName(), next.getComponent().getClassName());
        // The launcher's start-up must leave the server setting from @Before unchanged; the empty
        // default would only show if the key were removed.
        assertEquals("127.0.0.1", PreferenceManager.getDefaultSharedPreferences(context).getString("settings_server", ""));

        AuthenticationActivity auth = Robolectric.buildActivity(AuthenticationActivity.class, next).setup().get();
        // Runs the posts the sign-in activity queued during setup before its views are checked.
        ShadowLooper.idleMainLooper();
        assertTrue(auth.findViewById(R.id.sign_in_button).isShown());
        assertTrue(auth.findViewById(R.id.username).isShown());
        TextView server = (TextView) auth.findViewById(R.id.server_selection);
        assertEquals("Server:" + auth.getString(R.string.server_other), server.getText().toString());
    }

    @Test
    public void menuOpensSettingsWithPreferences() throws Exception {
        TabFragmentActivity launcher = Robolectric.buildActivity(TabFragmentActivity.class).setup().get();
        // The started intent is discarded; the wait only lets the background tasks finish before
        // the menu is used.
        nextStartedActivity(launcher);

        Menu menu = ((Toolbar) launcher.findViewById(R.id.toolbar)).getMenu();
        // performIdentifierAction returns true only if the item exists and its action was handled;
        // the handler's startActivity is then recorded by the activity shadow.
        assertTrue(menu.performIdentifierAction(R.id.action_settings, 0));
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(SettingsListFragmentActivity.class.getName(), next.getComponent().getClassName());

        SettingsListFragmentActivity settings = Robolectric.buildActivity(SettingsListFragmentActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.fragment_container);
        ListAdapter rows = ((ListView) settings.findViewById(android.R.id.list)).getAdapter();
        boolean account = false, feedback = false, about = false;
        for (int i = 0; i < rows.getCount(); i++) {
            Object row = rows.getItem(i);
            // Each row is checked by type, and |= keeps a flag true once any row matches, so row
            // order and extra rows don't matter.
            account |= row instanceof AndroidRenrizaAccountDlgPreference;
            feedback |= row instanceof AndroidRenrizaFeedbackPreference;
            about |= row instanceof AndroidRenrizaAboutDlgPreference;
        }
        assertTrue(account && feedback && about);
        // The auto-login key is present among the fragment's preferences.
        assertNotNull(fragment.findPreference("settings_auto_login"));
        // the server setting belongs to the hidden settings, switched off
        assertNull(fragment.findPreference("settings_server"));
    }
}
