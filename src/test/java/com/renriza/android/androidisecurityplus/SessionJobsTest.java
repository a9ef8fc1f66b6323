package com.renriza.android.androidisecurityplus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.c2dm.C2DMessaging;
import com.renriza.mobilesdk.AuthenticationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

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

    /** True once the latest dialog shows that message (20 s at most). */
    private static boolean dialogShows(String message) throws Exception {
        return AppHarness.waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && message.equals(String.valueOf(shadowOf(dialog).getMessage()));
        });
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

    /** A new account through the sign-up screen; the same name again is refused; the account signs in. */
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

    /** The sign-up screen checks its fields in order and sends nothing until they pass. */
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

    /** Forgot password, then forgot user name from there; each mails the account's address and closes. */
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
        type(auth, R.id.email, "nobody@mail.example");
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

    /** Sign out from the menu; the app restarts on the sign-in screen and does not sign in by itself, then or later. */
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

    /** Five minutes in the background sign out quietly; the next start signs in again by itself. */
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

    /** Counts the calls the app makes to the launcher's connection listeners, and hands each on. */
    private static class ListenerCalls implements AuthenticationManager.ConnectionChangeListener, AuthenticationManager.ReconnectionListener {
        final AuthenticationManager.ConnectionChangeListener connection;
        final AuthenticationManager.ReconnectionListener reconnection;
        final AtomicInteger lost = new AtomicInteger(), back = new AtomicInteger(), failed = new AtomicInteger();

        ListenerCalls(AuthenticationManager manager) {
            connection = manager.getConnectionChangeListener();
            reconnection = manager.getReconnectionListener();
            manager.setConnectionChangeListener(this);
            manager.setReconnectionListener(this);
        }

        public void onConnectionLost() { lost.incrementAndGet(); connection.onConnectionLost(); }
        public void onReconnectionSucceeded() { back.incrementAndGet(); reconnection.onReconnectionSucceeded(); }
        public void onReconnectionFailed() { failed.incrementAndGet(); reconnection.onReconnectionFailed(); }
    }

    /** Keep-alives go out; a reset connection is reported and signed in again behind the tabs. */
    @Test public void lostConnectionReLogsIn() throws Exception {
        TabFragmentActivity tabs = signInRemembered();
        assertTrue(AppHarness.waitFor(() -> host.cloud.keepAlives("alice") >= 1));
        String session = host.cloud.sessionId("alice");
        ListenerCalls calls = new ListenerCalls(AuthenticationManager.getInstance());
        assertSame(tabs, calls.connection);

        host.cloud.dropConnection("alice");
        assertTrue(AppHarness.waitFor(() -> calls.back.get() == 1));
        assertEquals(1, calls.lost.get());
        assertTrue(AuthenticationManager.getInstance().isLoggedIn());
        assertNotEquals(session, host.cloud.sessionId("alice"));
        assertNotNull(host.cloud.sessionId("alice"));
        assertFalse(tabs.isFinishing());
        // the new session lives: its keep-alives arrive
        assertTrue(AppHarness.waitFor(() -> host.cloud.keepAlives("alice") >= 1));
    }

    /** When the cloud stays out of reach, re-login gives up after two minutes and signs out with "connection lost". */
    @Test public void reloginGivesUpWithConnectionLost() throws Exception {
        TabFragmentActivity tabs = signInRemembered();
        ListenerCalls calls = new ListenerCalls(AuthenticationManager.getInstance());
        host.cloud.dropConnection("alice");
        host.cloud.stop();
        for (int i = 0; i < 2000 && !tabs.isFinishing(); i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(20);
        }
        assertTrue(tabs.isFinishing());
        assertEquals(1, calls.lost.get());
        assertEquals(1, calls.failed.get());
        assertEquals(0, calls.back.get());
        AuthenticationActivity auth = (AuthenticationActivity) AppHarness.follow(AppHarness.follow(tabs));
        assertTrue(dialogShows(auth.getString(R.string.ConnectionLostAlertMessage)));
        assertFalse(autoLoginStarted(auth));
    }

    /** A kick-out pushed by the cloud signs out and tells why on the sign-in screen. */
    @Test public void kickOutShowsLoggedInElsewhere() throws Exception {
        TabFragmentActivity tabs = signInRemembered();
        host.cloud.push("alice", "kick-out|system|");
        assertTrue(AppHarness.waitFor(tabs::isFinishing));
        assertFalse(AuthenticationManager.getInstance().isLoggedIn());
        assertTrue(signedOutAtHub());
        AuthenticationActivity auth = (AuthenticationActivity) AppHarness.follow(AppHarness.follow(tabs));
        assertTrue(dialogShows(auth.getString(R.string.login_from_another_machine_str)));
        assertFalse(autoLoginStarted(auth));
    }

    /** Opens the app settings from the launcher's menu, as Android starts them. */
    private static ActivityController<SettingsListFragmentActivity> openSettings(Activity launcher) {
        assertTrue(((Toolbar) launcher.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_settings, 0));
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(SettingsListFragmentActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<SettingsListFragmentActivity> settings = Robolectric.buildActivity(SettingsListFragmentActivity.class, next).setup();
        ShadowLooper.idleMainLooper();
        return settings;
    }

    /** Taps the settings row of the preference with that key. */
    private static void tapPreference(Activity settings, String key) {
        ListView list = (ListView) settings.findViewById(android.R.id.list);
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) instanceof Preference && key.equals(((Preference) rows.getItem(i)).getKey())) {
                list.performItemClick(rows.getView(i, null, list), i, rows.getItemId(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        fail("no row " + key);
    }

    /** Taps the row of a list preference, then the choice at that index. */
    private static void choose(Activity settings, String key, int index) {
        tapPreference(settings, key);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        ShadowLooper.idleMainLooper();
    }

    /** The settings screen's own rows: the account it keeps (with "remember me" the next start signs in with it), feedback by mail, about. */
    @Test public void settingsAccountFeedbackAndAbout() throws Exception {
        host.launch();
        ActivityController<SettingsListFragmentActivity> controller = openSettings(host.launcher.get());
        SettingsListFragmentActivity settings = controller.get();

        tapPreference(settings, "settings_auto_login");
        tapPreference(settings, "settings_account");
        AlertDialog account = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) account.findViewById(R.id.settings_account_username_edit_text)).setText("Bob");
        ((EditText) account.findViewById(R.id.settings_account_password_edit_text)).setText("bob-pw-2");
        account.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        tapPreference(settings, "settings_feedback");
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals(settings.getString(R.string.settings_feedback_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        tapPreference(settings, "settings_about");
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        String version = settings.getPackageManager().getPackageInfo(settings.getPackageName(), 0).versionName;
        assertEquals(String.format(settings.getString(R.string.about_app_version), settings.getString(R.string.app_name), version),
                ((TextView) about.findViewById(R.id.about_app_version_text_view)).getText().toString());
        assertEquals("file:///android_asset/" + settings.getString(R.string.about_page_html_filename),
                shadowOf((WebView) about.findViewById(R.id.about_web_view)).getLastLoadedUrl());
        about.dismiss();
        controller.pause().stop().destroy();

        AuthenticationActivity auth = host.launch();
        assertEquals("bob", ((EditText) auth.findViewById(R.id.username)).getText().toString());
        assertTrue(AppHarness.waitFor(auth::isFinishing));
        assertNotNull(host.cloud.sessionId("bob"));
    }

    /** Delivers a push message as the push service does; returns the notification the app shows. */
    private Notification deliverPush(String payload) {
        Intent push = new Intent(C2DMessaging.RECEIVE_INTENT).putExtra("payload", payload).putExtra("key1", "alice:frontdoor");
        push.setPackage(host.context.getPackageName());
        host.context.sendBroadcast(push);
        ShadowLooper.idleMainLooper();
        Intent started;
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!C2DMessaging.RECEIVE_INTENT.equals(started.getAction()));
        Robolectric.buildService(C2DMReceiver.class, started).create().get().onHandleIntent(started);
        ShadowLooper.idleMainLooper();
        List<Notification> shown = shadowOf((NotificationManager) host.context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        return shown.get(0);
    }

    /** "mute push notifications" takes sound and vibration off the notifications of pushes. */
    @Test public void muteTakesSoundOffPushNotifications() throws Exception {
        host.launch();
        ActivityController<SettingsListFragmentActivity> settings = openSettings(host.launcher.get());
        settings.pause(); // the app goes to the background
        Notification loud = deliverPush("Motion at Front Door");
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, loud.defaults & (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE));

        settings.resume();
        tapPreference(settings.get(), "mute_push_notification");
        settings.pause();
        Notification quiet = deliverPush("Motion at Front Door");
        assertEquals(0, quiet.defaults & (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE));
        assertEquals(0, quiet.defaults & Notification.DEFAULT_LIGHTS);
    }

    /**
     * The video screen follows the connection type and, on mobile data, the time limit chosen
     * in the settings; with sound effects on, a snapshot plays the shutter sound.
     */
    @Test public void videoFollowsConnectionTypeAndMobileDataTimeout() throws Exception {
        final TabFragmentActivity tabs = signInRemembered();
        assertTrue(AppHarness.camerasLoaded("alice:frontdoor"));
        // advanced features on, as a 10-second hold on the sign-in screen's server label leaves them
        PreferenceManager.getDefaultSharedPreferences(host.context).edit().putBoolean("show_hidden_setting", true).commit();
        ActivityController<SettingsListFragmentActivity> settings = openSettings(tabs);
        choose(settings.get(), "settings_media_connection_type", 2); // peer to peer over TCP
        choose(settings.get(), "settings_mobile_data_timeout", 2); // 10 minutes
        settings.pause().stop().destroy();
        ConnectivityManager connectivity = (ConnectivityManager) host.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));

        // peer to peer needs the native library, which this host lacks: no video
        AppHarness.openCamera(tabs, "alice:frontdoor");
        assertTrue(dialogShows(tabs.getString(R.string.conn_cannot_be_established)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        settings = openSettings(tabs);
        choose(settings.get(), "settings_media_connection_type", 1); // server relay
        tapPreference(settings.get(), "settings_sound_effects");
        settings.pause().stop().destroy();
        Activity video = AppHarness.openCamera(tabs, "alice:frontdoor");
        assertTrue(dialogShows(String.format(tabs.getString(R.string.video_timeout_on_message), 10)));
        final ImageView picture = (ImageView) video.findViewById(R.id.VideoImageView);
        assertTrue(AppHarness.waitFor(() -> picture.getDrawable() != null));

        // the shutter sound is known to the host's media player; record the players the app makes
        DataSource shutter = DataSource.toDataSource(host.context, Uri.parse("android.resource://" + host.context.getPackageName() + "/" + R.raw.shutter));
        ShadowMediaPlayer.addMediaInfo(shutter, new ShadowMediaPlayer.MediaInfo(300, 0));
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        video.findViewById(R.id.SnapshotButton).performClick();
        assertTrue(AppHarness.waitFor(() -> !players.isEmpty() && shutter.equals(players.get(0).getDataSource())));
    }

    /** Coming back within the five minutes keeps the session. */
    @Test public void returningBeforeTimeoutKeepsSession() throws Exception {
        signInRemembered();
        host.launcher.pause();
        ShadowLooper.idleMainLooper(4, TimeUnit.MINUTES);
        host.launcher.resume();
        ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES);
        assertTrue(AuthenticationManager.getInstance().isLoggedIn());
    }
}
