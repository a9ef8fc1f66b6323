/*
 * Robolectric tests of push delivery: C2DM and Baidu registration reaching the harness's cloud,
 * notifications or toasts when a message arrives, the launcher opening the events page or live
 * view from a notification, and the home-screen widget. Messages go out as broadcasts.
 * runC2dmService then does Android's part: for each service intent the receiver started, it builds
 * C2DMReceiver and calls onHandleIntent directly, idling the main looper between steps.
 * Constant.cnServerIp is static, so @After restores the value saved in CN_SERVER after a test
 * overwrites it.
 */
package com.renriza.android.androidisecurityplus;

import static com.renriza.android.androidisecurityplus.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.TextView;

import com.baidu.android.pushservice.PushManager;
import com.baidu.android.pushservice.PushMessageReceiver;
import com.google.android.c2dm.C2DMessaging;
import com.renriza.mobilesdk.DevicesManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Push notifications through C2DM and Baidu, and the home-screen widget they update. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    /**
     * Read once at class initialisation, before any test changes the field.
     */
    private static final String CN_SERVER = Constant.cnServerIp;

    private AppHarness host;
    private Application app;

    @Before public void start() throws Exception {
        host = new AppHarness();
        app = (Application) host.context;
    }

    @After public void stop() {
        Constant.cnServerIp = CN_SERVER;
        host.stop();
    }

    /** Runs the C2DMReceiver service for each intent the manifest's C2DM receiver started it with, as Android does. */
    private void runC2dmService() {
        // Idles first so the broadcast's receiver has run and queued its service start.
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("no C2DM service started", started);
        // getNextStartedService removes each intent it returns, so the loop drains the queue; at
        // least one start is required.
        for (; started != null; started = shadowOf(app).getNextStartedService()) {
            assertEquals(C2DMReceiver.class.getName(), started.getComponent().getClassName());
            // create() gives a created service whose onHandleIntent then runs synchronously on the
            // test thread.
            Robolectric.buildService(C2DMReceiver.class, started).create().get().onHandleIntent(started);
            ShadowLooper.idleMainLooper();
        }
    }

    /** The push service delivers a message: payload text, key1 = device alias, key2 = event id. */
    private void c2dmMessage(String payload, String alias, String eventId) {
        Intent message = new Intent(C2DMessaging.RECEIVE_INTENT);
        // Addressed to this app's package as both target package and category.
        message.setPackage(app.getPackageName());
        message.addCategory(app.getPackageName());
        message.putExtra("payload", payload);
        message.putExtra("key1", alias);
        message.putExtra("key2", eventId);
        app.sendBroadcast(message);
        runC2dmService();
    }

    /** Android hands the notification's intent to the running launcher (singleTop) and brings it back. */
    private void openInLauncher(Intent opened) {
        assertEquals(TabFragmentActivity.class.getName(), opened.getComponent().getClassName());
        // newIntent then resume hand the intent to the existing launcher through onNewIntent, not
        // to a new instance.
        host.launcher.newIntent(opened).resume();
        ShadowLooper.idleMainLooper();
    }

    /** The cameras' REST details (their ids) have arrived, as the list on screen shows. */
    private static void cameraListLoaded() throws Exception {
        // The device id stays null until the REST details arrive, so waiting on it makes the
        // deviceId in the events URL available.
        assertTrue(waitFor(() -> DevicesManager.getInstance().getDeviceByAlias("alice:frontdoor").getDeviceId() != null));
    }

    private String eventsPageUrl() {
        // The events fragment is found by its tab tag; getLastLoadedUrl gives the URL its WebView
        // loaded last.
        EventsFragment events = (EventsFragment) host.launcher.get().getSupportFragmentManager().findFragmentByTag(TabFragment.TAB_EVENTS);
        return shadowOf(events.getWebView()).getLastLoadedUrl();
    }

    /**
     * The expected events URL: the REST base without "/cxs/api", then the DVR page with fixed
     * language and partner, alice's current session id and the test's query appended.
     */
    private String eventsPage(String query) {
        return host.cloud.restBaseUrl().replace("/cxs/api", "") + "/app/c/mobile/dvr.html?lang=en-us&partnerId=iSecurityPlus&sid="
                + host.cloud.sessionId("alice") + query;
    }

    @Test public void c2dmRegistrationReachesCloudAndBackgroundMessageOpensTheEvent() throws Exception {
        AuthenticationActivity auth = host.launch();
        runC2dmService(); // the registration the sign-in screen asked for
        String id = C2DMessaging.getRegistrationId(app);
        // The registration id is stored only after the C2DM service ran.
        assertTrue(id.length() > 0);
        assertTrue(AppHarness.signIn(auth, "alice", "alice-pw-1"));
        // Waits for the cloud to hold alice's registration, then checks it carries the C2DM id as
        // token and "android" as os.
        assertTrue("no registration in the cloud", waitFor(() -> host.cloud.pushRegistration("alice") != null));
        Map<String, String> registration = host.cloud.pushRegistration("alice");
        assertEquals(id, registration.get("deviceToken"));
        assertEquals("android", registration.get("os"));
        AppHarness.returnTo(host.launcher, auth);
        cameraListLoaded();

        host.launcher.pause(); // the app goes to the background
        c2dmMessage("Motion at Front Door", "alice:frontdoor", "e-4001");
        // Id 1 is the notification the test expects for a push.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertNotNull("no notification", n);
        assertEquals("Motion at Front Door", n.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString());
        // Masks defaults to sound and vibrate so that other flags such as lights don't affect the
        // check.
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, n.defaults & (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE));
        // getSavedIntent reads the intent wrapped in the PendingIntent without sending it.
        Intent opened = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("alice:frontdoor", opened.getStringExtra("deviceAlias"));
        assertEquals("e-4001", opened.getStringExtra("eventId"));

        // a tap: the events tab opens with the page for that camera and event
        n.contentIntent.send();
        // The send is recorded as a started activity, which openInLauncher passes to the running
        // launcher.
        openInLauncher(shadowOf(app).getNextStartedActivity());
        assertEquals(TabFragment.TAB_EVENTS, TabFragment.getStaticTabHost().getCurrentTabTag());
        assertEquals(eventsPage("&deviceId=d-2001&eventid=e-4001"), eventsPageUrl());
    }

    /** In the foreground a message is a toast; muted notifications keep only the light; no event id opens the live view. */
    @Test public void c2dmToastMuteAndLiveView() throws Exception {
        host.launchSignedIn("alice", "alice-pw-1");
        ShadowLooper.idleMainLooper();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        c2dmMessage("Sound at Garden", "alice:garden", "e-4002");
        // In the foreground the payload goes to a custom toast view instead of a notification.
        TextView toast = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.Toast2TextView);
        assertEquals("Sound at Garden", toast.getText().toString());
        // Nothing was posted to the notification manager.
        assertEquals(0, shadowOf(nm).size());

        // Mute is set before going to the background, so the next push reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("mute_push_notification", true).commit();
        host.launcher.pause();
        c2dmMessage("Front Door is online", "alice:frontdoor", null);
        Notification n = shadowOf(nm).getNotification(1);
        // With mute on, none of the default flags are set.
        assertEquals(0, n.defaults);
        n.contentIntent.send();
        openInLauncher(shadowOf(app).getNextStartedActivity());
        // With no event id, the launcher goes on to start the live view for the message's alias.
        Intent video = shadowOf(host.launcher.get()).getNextStartedActivity();
        assertEquals(AndroidRenrizaVideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("alice:frontdoor", video.getStringExtra("deviceAlias"));
    }

    @Test public void baiduOnCnServerRegistersAndClickOpensTheEvent() throws Exception {
        Constant.cnServerIp = "127.0.0.1"; // the CN server is the stand-in too (the setting is already 127.0.0.1)
        AuthenticationActivity auth = host.launch();
        // With cnServerIp equal to the setting, the sign-in screen labels the server as the CN
        // one.
        assertEquals("Server:" + auth.getString(R.string.server_cn), ((TextView) auth.findViewById(R.id.server_selection)).getText().toString());
        ShadowLooper.idleMainLooper(); // the bind Baidu broadcasts
        // The Baidu bind has stored a non-empty registration after the looper ran.
        String channelUser = BaiduPushHelper.getBaiduRegistration(app);
        assertTrue(channelUser.length() > 0);
        assertNull(shadowOf(app).getNextStartedService()); // no C2DM registration on the CN server
        assertTrue(AppHarness.signIn(auth, "alice", "alice-pw-1"));
        assertTrue("no registration in the cloud", waitFor(() -> host.cloud.pushRegistration("alice") != null));
        assertEquals(channelUser, host.cloud.pushRegistration("alice").get("deviceToken"));
        // The cloud keeps the Baidu registration under os "android_baidu".
        assertEquals("android_baidu", host.cloud.pushRegistration("alice").get("os"));
        AppHarness.returnTo(host.launcher, auth);
        cameraListLoaded();

        host.launcher.pause();
        Intent click = new Intent(PushManager.ACTION_NOTIFICATION_CLICK);
        click.setPackage(app.getPackageName());
        click.putExtra(PushMessageReceiver.EXTRA_TITLE, "iSecurity+");
        click.putExtra(PushMessageReceiver.EXTRA_DESCRIPTION, "Motion at Front Door");
        // Alias and event id travel as JSON under key1 and key2 in the custom content of the click
        // broadcast.
        click.putExtra(PushMessageReceiver.EXTRA_CUSTOM_CONTENT, "{\"key1\":\"alice:frontdoor\",\"key2\":\"e-4003\"}");
        app.sendBroadcast(click);
        ShadowLooper.idleMainLooper();
        openInLauncher(shadowOf(app).getNextStartedActivity());
        assertEquals(eventsPage("&deviceId=d-2001&eventid=e-4003"), eventsPageUrl());
    }

    @Test public void widgetShowsTheLastAlertAndOpensTheApp() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(AndroidRenrizaWidgetProvider.class, R.layout.appwidgetlayout);
        widgets.getAppWidgetProviderFor(id).onEnabled(app); // the first widget placed registers for push
        // Runs the registration onEnabled asked for, so the token exists before the widget is
        // read.
        runC2dmService();
        String token = C2DMessaging.getRegistrationId(app);
        View widget = widgets.getViewFor(id);
        // The third line shows the token's first ten and last nine characters on two lines; e.g. a
        // 30-character token shows characters 0–9, a newline, then 21–29.
        assertEquals(token.substring(0, 10) + "\n" + token.substring(token.length() - 9),
                ((TextView) widget.findViewById(R.id.appwidget_textview3)).getText().toString());

        c2dmMessage("Motion at Garden", "alice:garden", "e-4002");
        // A push replaces the widget's second line with the payload.
        assertEquals("Motion at Garden", ((TextView) widget.findViewById(R.id.appwidget_textview2)).getText().toString());

        widget.findViewById(R.id.appwidget_linearlayout).performClick();
        ShadowLooper.idleMainLooper();
        // Tapping the widget's layout starts the launcher.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(TabFragmentActivity.class.getName(), opened.getComponent().getClassName());
    }
}
