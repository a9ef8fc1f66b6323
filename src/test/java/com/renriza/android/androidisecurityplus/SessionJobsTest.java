package com.renriza.android.androidisecurityplus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.renriza.mobilesdk.AuthenticationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Account and session jobs: sign up, forgotten password and user name, sign out, session upkeep, app settings. */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {
    private AppHarness host;

    @Before public void start() throws Exception { host = new AppHarness(); }
    @After public void stop() { host.stop(); }

    /**
     * The sign-up and forgot screens send to the REST API of the server setting; RestApi.setBaseUrl
     * keeps a scheme and port given there, so the setting names the stand-in's REST address.
     */
    private void serverSetting(String server) {
        PreferenceManager.getDefaultSharedPreferences(host.context).edit().putString("settings_server", server).commit();
    }

    private static void type(AuthenticationActivity auth, int id, String text) {
        ((EditText) auth.findViewById(id)).setText(text);
    }

    /** The message of the dialog the screen shows next (20 s at most), or null. */
    private static String nextDialogMessage(final AlertDialog before) throws Exception {
        AppHarness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != before);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || dialog == before ? null : shadowOf(dialog).getMessage().toString();
    }

    private static String submit(AuthenticationActivity auth, int button) throws Exception {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        auth.findViewById(button).performClick();
        return nextDialogMessage(before);
    }

    private static void dismissDialog() {
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ShadowLooper.idleMainLooper();
    }

    /** Job 5: a new account through the sign-up screen; the same name again is refused; the account signs in. */
    @Test public void signUpCreatesAnAccountThatSignsIn() throws Exception {
        AuthenticationActivity auth = host.launch();
        serverSetting(host.cloud.restBaseUrl());
        auth.findViewById(R.id.sign_up_button).performClick();
        ShadowLooper.idleMainLooper();
        type(auth, R.id.username, "carol.c");
        type(auth, R.id.email, "carol@mail.test");
        type(auth, R.id.password, "carol-pw-3");
        type(auth, R.id.confirm_password, "carol-pw-3");
        assertEquals(auth.getString(R.string.register_ok), submit(auth, R.id.sign_up_button));
        dismissDialog();
        assertNotNull(auth.findViewById(R.id.sign_in_button));
        assertNull(auth.findViewById(R.id.confirm_password));

        auth.findViewById(R.id.sign_up_button).performClick();
        ShadowLooper.idleMainLooper();
        type(auth, R.id.username, "carol.c");
        type(auth, R.id.email, "carol2@mail.test");
        type(auth, R.id.password, "other-pw");
        type(auth, R.id.confirm_password, "other-pw");
        assertEquals(String.format(auth.getString(R.string.RegisterFailedExistingUserAlertMessage), "carol.c"),
                submit(auth, R.id.sign_up_button));
        dismissDialog();
        auth.onBackPressed();
        ShadowLooper.idleMainLooper();

        serverSetting("127.0.0.1");
        assertTrue(AppHarness.signIn(auth, "carol.c", "carol-pw-3"));
    }

    /** Job 5: the sign-up screen checks its fields in order and sends nothing until they pass. */
    @Test public void signUpChecksFieldsBeforeSending() throws Exception {
        AuthenticationActivity auth = host.launch();
        serverSetting(host.cloud.restBaseUrl());
        auth.findViewById(R.id.sign_up_button).performClick();
        ShadowLooper.idleMainLooper();
        String[][] cases = {
                // username, email, password, confirmation, message
                {"dave.d", "", "pw-4", "pw-4", auth.getString(R.string.all_fields_required_alert_message)},
                {"dave", "dave@mail.test", "pw-4", "pw-4", auth.getString(R.string.unsatisfactory_username_length)},
                {"_dave.d", "dave@mail.test", "pw-4", "pw-4", auth.getString(R.string.invalid_username_format)},
                {"dave.d", "dave@mail", "pw-4", "pw-4", auth.getString(R.string.invalid_email_format)},
                {"dave.d", "dave@mail.test", "pw-4", "pw-5", auth.getString(R.string.pwd_not_match)},
        };
        for (String[] c : cases) {
            type(auth, R.id.username, c[0]);
            type(auth, R.id.email, c[1]);
            type(auth, R.id.password, c[2]);
            type(auth, R.id.confirm_password, c[3]);
            assertEquals(c[4], submit(auth, R.id.sign_up_button));
            dismissDialog();
        }
        // none of them reached the cloud: the name is still free
        type(auth, R.id.confirm_password, "pw-4");
        assertEquals(auth.getString(R.string.register_ok), submit(auth, R.id.sign_up_button));
    }

    /** Job 5: forgot password, then forgot user name from there; each mails the account's address and closes. */
    @Test public void forgotPasswordAndUsernameMailTheAccount() throws Exception {
        AuthenticationActivity auth = host.launch();
        serverSetting(host.cloud.restBaseUrl());
        auth.findViewById(R.id.forgot_password_button).performClick();
        ShadowLooper.idleMainLooper();
        type(auth, R.id.username, "alice");
        type(auth, R.id.email, "bob@mail.test");
        assertEquals(auth.getString(R.string.reset_password_error_alert_message), submit(auth, R.id.reset_password_button));
        dismissDialog();
        assertTrue(host.cloud.mails().isEmpty());
        type(auth, R.id.email, "alice@mail.test");
        assertEquals(auth.getString(R.string.reset_password_success_alert_message), submit(auth, R.id.reset_password_button));
        assertEquals("To: alice@mail.test | Reset the password of alice", host.cloud.mails().get(0));
        dismissDialog();
        assertNotNull(auth.findViewById(R.id.sign_in_button));

        auth.findViewById(R.id.forgot_password_button).performClick();
        ShadowLooper.idleMainLooper();
        auth.findViewById(R.id.forgot_username_button).performClick();
        ShadowLooper.idleMainLooper();
        type(auth, R.id.email, "nobody@mail.test");
        assertEquals(auth.getString(R.string.forgot_username_error_alert_message), submit(auth, R.id.init_forgot_username_button));
        dismissDialog();
        type(auth, R.id.email, "bob@mail.test");
        assertEquals(auth.getString(R.string.forgot_username_success_alert_message), submit(auth, R.id.init_forgot_username_button));
        assertEquals("To: bob@mail.test | Your user name: bob", host.cloud.mails().get(1));
        dismissDialog();
        // back past the forgot-password screen to sign-in
        assertNotNull(auth.findViewById(R.id.sign_in_button));
        assertNull(auth.findViewById(R.id.forgot_username_button));
    }

    /** Signs alice in with "remember me" ticked; returns the launcher with the tabs. */
    private TabFragmentActivity signInRemembered() throws Exception {
        AuthenticationActivity auth = host.launch();
        ((CheckBox) auth.findViewById(R.id.auto_login_checkbox)).setChecked(true);
        assertTrue(AppHarness.signIn(auth, "alice", "alice-pw-1"));
        AppHarness.returnTo(host.launcher, auth);
        final TabFragmentActivity tabs = host.launcher.get();
        // the launcher's resume looks for a camera in setup mode first; let it finish
        assertTrue(AppHarness.waitFor(() -> tabs.findViewById(R.id.progress_bar_layout).getVisibility() == View.GONE));
        return tabs;
    }

    private boolean signedOutAtHub() throws Exception {
        return AppHarness.waitFor(() -> host.cloud.sessionId("alice") == null);
    }

    /** True when the sign-in screen started signing in by itself (it shows its progress bar at once). */
    private static boolean autoLoginStarted(AuthenticationActivity auth) {
        ShadowLooper.idleMainLooper();
        return auth.findViewById(R.id.progress_bar_layout).getVisibility() == View.VISIBLE;
    }

    /** Job 6: sign out from the menu; the app restarts on the sign-in screen and does not sign in by itself, then or later. */
    @Test public void signOutFromMenuSuppressesAutoLogin() throws Exception {
        TabFragmentActivity tabs = signInRemembered();
        assertTrue(((Toolbar) tabs.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_logout, 0));
        assertTrue(tabs.isFinishing());
        assertFalse(AuthenticationManager.getInstance().isLoggedIn());
        assertTrue(signedOutAtHub());

        TabFragmentActivity restarted = (TabFragmentActivity) AppHarness.follow(tabs);
        AuthenticationActivity auth = (AuthenticationActivity) AppHarness.follow(restarted);
        assertEquals("alice", ((EditText) auth.findViewById(R.id.username)).getText().toString());
        assertFalse(autoLoginStarted(auth));

        // the next start of the app keeps to it
        assertFalse(autoLoginStarted(host.launch()));
    }

    /** Job 6: five minutes in the background sign out quietly; the next start signs in again by itself. */
    @Test public void backgroundTimeoutSignsOut() throws Exception {
        TabFragmentActivity tabs = signInRemembered();
        host.launcher.pause();
        ShadowLooper.idleMainLooper(4, TimeUnit.MINUTES);
        assertTrue(AuthenticationManager.getInstance().isLoggedIn());
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        assertFalse(AuthenticationManager.getInstance().isLoggedIn());
        assertTrue(tabs.isFinishing());
        assertNull(shadowOf(tabs).getNextStartedActivity());
        assertTrue(signedOutAtHub());

        AuthenticationActivity auth = host.launch();
        assertTrue(autoLoginStarted(auth));
        assertTrue(AppHarness.waitFor(auth::isFinishing));
        assertNotNull(host.cloud.sessionId("alice"));
    }

    /** Job 6: coming back within the five minutes keeps the session. */
    @Test public void returningBeforeTimeoutKeepsSession() throws Exception {
        signInRemembered();
        host.launcher.pause();
        ShadowLooper.idleMainLooper(4, TimeUnit.MINUTES);
        host.launcher.resume();
        ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES);
        assertTrue(AuthenticationManager.getInstance().isLoggedIn());
    }
}
