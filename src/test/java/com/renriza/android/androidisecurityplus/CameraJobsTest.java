package com.renriza.android.androidisecurityplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.renriza.android.androidisecurityplus.AppHarness.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.ex.seedonkchips.RecipientEditTextView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renriza.android.view.TwoLineSettingsItem;
import com.renriza.mobilesdk.HighlightsManager;
import com.renriza.mobilesdk.ServicesManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.concurrent.Callable;

/**
 * The camera jobs from the launcher after sign-in: the camera list, camera settings, schedules,
 * sharing and invitations, firmware update, blockout zones and highlight reels.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraJobsTest {

    private AppHarness host;

    /** Signs the user in through the app's screens and waits for the REST details of the user's cameras. */
    private TabFragmentActivity signIn(String user, String password, final String... aliases) throws Exception {
        host = new AppHarness();
        TabFragmentActivity launcher = host.launchSignedIn(user, password);
        assertTrue("camera details not loaded", AppHarness.camerasLoaded(aliases));
        return launcher;
    }

    @After
    public void signOut() {
        if (host != null) {
            host.stop();
        }
    }

    /** The camera list of the launcher's "mine" tab. */
    private ListView cameraList() {
        CameraListFragment list = (CameraListFragment) host.launcher.get().getSupportFragmentManager()
                .findFragmentByTag(TabFragment.TAB_MINE);
        return list.getListView();
    }

    /** The rows on screen, top to bottom, as "status icon|name|second line|config icon". */
    private List<String> rows() {
        layOut(host.launcher.get());
        ListView list = cameraList();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(text(row, R.id.DeviceStatusIcon) + "|" + text(row, R.id.TOPTEXT) + "|" + text(row, R.id.BOTTOMTEXT) + "|"
                    + text(row, R.id.ConfigButtonIcon));
        }
        return rows;
    }

    private static String text(View row, int id) {
        TextView v = (TextView) row.findViewById(id);
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : "";
    }

    /** Taps the gear of the camera's row, as the list passes it on to a long press; returns the settings screen, loaded. */
    private CameraSettingsActivity openSettings(String name) throws Exception {
        rows();
        ListView list = cameraList();
        View gear = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(text(list.getChildAt(i), R.id.TOPTEXT))) {
                gear = list.getChildAt(i).findViewById(R.id.ConfigButtonIcon);
            }
        }
        assertTrue("no gear for " + name, gear != null && gear.getVisibility() == View.VISIBLE);
        gear.performClick();
        assertEquals(3, shadowOf(host.launcher.get()).peekNextStartedActivityForResult().requestCode);
        CameraSettingsActivity settings = (CameraSettingsActivity) AppHarness.follow(host.launcher.get());
        // service info and schedulers come from the cloud behind a progress dialog
        final Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue("settings not loaded", progress instanceof ProgressDialog && waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !progress.isShowing();
            }
        }));
        return settings;
    }

    /** Taps a settings row and picks the item of the list dialog it opens; returns the row's value. */
    private static String pick(Activity screen, int row, int item) {
        screen.findViewById(row).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        ShadowLooper.idleMainLooper();
        return ((TwoLineSettingsItem) screen.findViewById(row)).getValueText().toString();
    }

    /** Taps Save and waits for the screen to close; then hands its result to the launcher. */
    private void save(final Activity screen, int saveItem) throws Exception {
        assertTrue(shadowOf(screen).clickMenuItem(saveItem));
        assertTrue("not saved", waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.isFinishing();
            }
        }));
        AppHarness.returnTo(host.launcher, screen);
    }

    @Test
    public void cameraListShowsOwnAndSharedAndFollowsTheHub() throws Exception {
        TabFragmentActivity launcher = signIn("bob", "bob-pw-2", "bob:office", "alice:garden");
        final String owner = launcher.getString(R.string.device_owner_name_prefix);
        final String add = "\u2295 " + launcher.getString(R.string.add_camera_button_title);
        // online first, own (with its gear) before shared (with its owner); the last row adds a camera.
        // The owner is the part of the alias before ':', shown by the friend's display name.
        assertEquals("[\uf02f|Office, 2nd floor||\uf00c, \uf02f|Garden|" + owner + "Alice Example|, |" + add + "||]",
                rows().toString());
        // the full service status is fetched for the own camera only
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ServicesManager.getInstance().getServiceStatusFull("d-2003") != null;
            }
        }));
        assertNull(ServicesManager.getInstance().getServiceStatusFull("d-2002"));

        // the camera reports newer firmware: the gear shows it
        host.cloud.push("bob", "device-info|bob:office|DEVICEID=d-2003+CAM=Renriza:C20+MODEL=C20+CURVER=2.3.0+UP=2.4.1|");
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rows().get(0).endsWith("|\uf01f");
            }
        }));

        // the camera goes off line: the hub's status push moves it behind the online one
        host.cloud.camera("bob:office").setOnline(false);
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rows().get(1).startsWith("\uf023|Office, 2nd floor|");
            }
        }));
        assertEquals("\uf02f|Garden|" + owner + "Alice Example|", rows().get(0));

        // filtered to the online cameras, the list leaves the off-line one out
        ((CameraListAdapter) cameraList().getAdapter()).getFilter().filter(CameraListAdapter.ONLINE_ONLY_FILTER);
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rows().toString().equals("[\uf02f|Garden|" + owner + "Alice Example|, |" + add + "||]");
            }
        }));
    }

    @Test
    public void settingsLoadAndSaveTheCameraRows() throws Exception {
        signIn("alice", "alice-pw-1", "alice:frontdoor", "alice:garden");
        CameraSettingsActivity s = openSettings("Front Door");
        assertNotNull(((ImageView) s.findViewById(R.id.brandImage_config)).getDrawable());
        // the cloud's service data is unpaid: no recording days, no subscription that just ran out
        assertEquals(View.GONE, s.findViewById(R.id.MotionDVREnableLayout).getVisibility());
        assertFalse(s.findViewById(R.id.camera_setting_subscription_expired).isShown());
        // the rows show what the cloud has
        assertEquals(s.getString(R.string.cameraViewableByFriends) + "|" + s.getString(R.string.auto) + "|"
                + s.getString(R.string.rotation_regular) + "|5.0|3|320x240|" + s.getString(R.string.motion_sensitivity_medium) + "|"
                + s.getString(R.string.smart_notification_filter_any_motion),
                value(s, R.id.statusLayout) + "|" + value(s, R.id.night_vision_layout) + "|" + value(s, R.id.rotation_layout) + "|"
                + value(s, R.id.fps_layout) + "|" + value(s, R.id.quality_layout) + "|" + value(s, R.id.resolution_layout) + "|"
                + value(s, R.id.MotionSensitivityLayout) + "|" + value(s, R.id.MotionPushNotificationLayout));
        TimeZone london = TimeZone.getTimeZone("Europe/London");
        assertTrue(value(s, R.id.timezoneLayout).endsWith(london.getDisplayName(london.inDaylightTime(new Date()), TimeZone.LONG)));

        assertEquals(s.getString(R.string.cameraPrivate), pick(s, R.id.statusLayout, 1));
        s.findViewById(R.id.timezoneLayout).performClick();
        ShadowAlertDialog zones = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        int kolkata = -1;
        for (int i = 0; i < zones.getItems().length && kolkata < 0; i++) {
            kolkata = zones.getItems()[i].toString().endsWith(" Asia/Kolkata") ? i : -1;
        }
        zones.clickOnItem(kolkata);
        assertTrue(value(s, R.id.timezoneLayout).startsWith("GMT+05:30, "));
        assertEquals(s.getString(R.string.on), pick(s, R.id.night_vision_layout, 1));
        assertEquals(s.getString(R.string.rotation_vflip), pick(s, R.id.rotation_layout, 3));
        // auto-adjust off: the camera keeps the fps, quality and size chosen here
        ((CompoundButton) s.findViewById(R.id.auto_djust_button)).performClick();
        assertEquals("10.0", pick(s, R.id.fps_layout, 9));
        assertEquals("5", pick(s, R.id.quality_layout, 4));
        assertEquals("640x480", pick(s, R.id.resolution_layout, 1));
        ((CompoundButton) s.findViewById(R.id.AudioOnOffBtn)).performClick();
        ((SeekBar) s.findViewById(R.id.SpeakerVolumeSeek)).setProgress(9);
        assertEquals(s.getString(R.string.motion_sensitivity_highest), pick(s, R.id.MotionSensitivityLayout, 4));
        ((CompoundButton) s.findViewById(R.id.DVREmailBtn)).performClick();
        // push: off, any motion, people only
        assertEquals(s.getString(R.string.smart_notification_filter_people), pick(s, R.id.MotionPushNotificationLayout, 2));
        assertTrue(((TextView) s.findViewById(R.id.wifi_range_extender_ssid_textview)).getText().toString().contains("HomeNet"));
        ((CompoundButton) s.findViewById(R.id.wifi_range_extender_btn)).performClick();
        save(s, R.id.action_save);

        JsonObject saved = host.cloud.camera("alice:frontdoor").json().getAsJsonObject("settings");
        JsonObject cam = saved.getAsJsonObject("cam");
        assertTrue(saved.getAsJsonObject("sharing").get("hidden").getAsBoolean());
        assertEquals("Asia/Kolkata", saved.get("timeZone").getAsString());
        assertEquals(1, cam.get("irMode").getAsInt());
        assertEquals(4, cam.get("rotation").getAsInt());
        assertFalse(cam.get("videoAutoAdjust").getAsBoolean());
        assertEquals(10.0, cam.get("fps").getAsDouble(), 0);
        assertEquals(5, cam.get("quality").getAsInt());
        assertEquals("640x480", cam.get("res").getAsString());
        assertFalse(saved.getAsJsonObject("mic").get("enabled").getAsBoolean());
        assertEquals(9, saved.getAsJsonObject("spk").get("volume").getAsInt());
        assertEquals(5, cam.get("motionSens").getAsInt());
        JsonObject notification = cam.getAsJsonObject("motionService").getAsJsonObject("notification");
        assertEquals("{\"filter\":\"peopleOnly\",\"email\":true,\"push\":true}", notification.toString());
        assertTrue(saved.getAsJsonObject("wifiExtend").get("enabled").getAsBoolean());
        // back in the list the camera shows as private
        assertTrue(rows().get(0).startsWith("\uf021|Front Door|"));

        // saved while the camera is off line, the cloud refuses: the screen stays, with its edit
        CameraSettingsActivity again = openSettings("Front Door");
        host.cloud.camera("alice:frontdoor").setOnline(false);
        String edited = pick(again, R.id.night_vision_layout, 0);
        assertTrue(shadowOf(again).clickMenuItem(R.id.action_save));
        assertTrue("no answer", alertShows(again, R.string.camera_settings_save_failed_message));
        assertFalse(again.isFinishing());
        assertEquals(edited, value(again, R.id.night_vision_layout));
        assertEquals(1, host.cloud.camera("alice:frontdoor").json().getAsJsonObject("settings").getAsJsonObject("cam").get("irMode").getAsInt());
    }

    /** Waits for an alert with the given message to show. */
    private static boolean alertShows(final Activity screen, final int message) throws Exception {
        return waitFor(new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
                return alert != null && alert.isShowing() && screen.getString(message).equals(shadowOf(alert).getMessage().toString());
            }
        });
    }

    private static String value(Activity screen, int row) {
        return ((TwoLineSettingsItem) screen.findViewById(row)).getValueText().toString();
    }

    /** On the open sharing screen: bob, the only friend, is ticked; untick him and save. */
    private static void untickBobAndSaveSharing(Activity screen) {
        ListView friends = (ListView) screen.findViewById(R.id.listview);
        assertTrue(friends.isItemChecked(0));
        friends.setItemChecked(0, false);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.action_save_sharing));
        ShadowLooper.idleMainLooper();
    }

    /** Turning the phone on the sharing screen rebuilds both screens, still for the same camera; the change reaches the settings. */
    @Test
    public void sharingRebuiltAfterARotationKeepsItsCameraAndReportsBack() throws Exception {
        signIn("alice", "alice-pw-1", "alice:frontdoor", "alice:garden");
        CameraSettingsActivity s = openSettings("Garden");
        s.findViewById(R.id.sharingLayout).performClick();
        ShadowLooper.idleMainLooper();
        Activity rebuilt = AppHarness.controllerOf(s).recreate().get();
        ShadowLooper.idleMainLooper();
        untickBobAndSaveSharing(rebuilt);
        assertEquals("Garden", value(rebuilt, R.id.nameLayout));
        assertEquals("0 " + s.getString(R.string.friends), value(rebuilt, R.id.sharingLayout));
    }

    @Test
    public void notificationScheduleAddChangeAndSwitchOff() throws Exception {
        signIn("alice", "alice-pw-1", "alice:frontdoor", "alice:garden");
        CameraSettingsActivity s = openSettings("Garden");
        View row = s.findViewById(R.id.SchedulerNotificationLayout);
        // no notification is on yet: the schedule row is there but greyed out
        assertEquals(s.getString(R.string.always_send), value(s, R.id.SchedulerNotificationLayout));
        assertFalse(row.isEnabled());
        ((CompoundButton) s.findViewById(R.id.DVREmailBtn)).performClick();
        assertTrue(row.isEnabled());

        // add: set times, 22:30 to 06:15 next day, every day but Sunday (on a phone set to 24-hour time)
        Settings.System.putString(s.getContentResolver(), Settings.System.TIME_12_24, "24");
        AlertDialog schedule = openSchedule(s);
        schedule.findViewById(R.id.setTimesBtn).performClick();
        schedule.findViewById(R.id.sunday).performClick();
        setTime(schedule, R.id.startTimeLayout, 22, 30);
        setTime(schedule, R.id.stopTimeLayout, 6, 15);
        assertTrue(value(schedule, R.id.stopTimeLayout).startsWith(s.getString(R.string.next_day) + " 06:15"));
        schedule.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(closed(schedule)));
        assertEquals(s.getString(R.string.within_set_times), value(s, R.id.SchedulerNotificationLayout));
        JsonArray stored = cloudSchedules("alice", "d-2002");
        assertEquals(1, stored.size());
        JsonObject added = stored.get(0).getAsJsonObject();
        // the end goes as a duration from the start
        assertEquals("A|22:30:00|07:45:00|true|false|feed/notification|filter", added.get("status").getAsString() + "|"
                + added.get("startTime").getAsString() + "|" + added.get("duration").getAsString() + "|"
                + added.get("sa").getAsBoolean() + "|" + added.get("su").getAsBoolean() + "|"
                + added.get("function").getAsString() + "|" + added.get("type").getAsString());

        // change: the dialog shows the stored schedule; Saturday off too
        schedule = openSchedule(s);
        assertEquals(View.VISIBLE, schedule.findViewById(R.id.schedulerSettingsLayout).getVisibility());
        schedule.findViewById(R.id.saturday).performClick();
        schedule.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(closed(schedule)));
        stored = cloudSchedules("alice", "d-2002");
        assertEquals(1, stored.size());
        assertEquals(added.get("id"), stored.get(0).getAsJsonObject().get("id"));
        assertFalse(stored.get(0).getAsJsonObject().get("sa").getAsBoolean());

        // switch off: "always" deactivates the stored schedule
        schedule = openSchedule(s);
        schedule.findViewById(R.id.alwaysBtn).performClick();
        schedule.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(closed(schedule)));
        assertEquals("I", cloudSchedules("alice", "d-2002").get(0).getAsJsonObject().get("status").getAsString());
        assertEquals(s.getString(R.string.always_send), value(s, R.id.SchedulerNotificationLayout));
    }

    @Test
    public void changingAScheduleDeletesTheOlderOnes() throws Exception {
        signIn("alice", "alice-pw-1", "alice:frontdoor", "alice:garden");
        // a schedule for the same camera set on another phone: newer than the seeded s-3001
        JsonObject other = cloudSchedules("alice", "d-2001").get(0).getAsJsonObject().deepCopy();
        other.remove("id");
        other.addProperty("startTime", "23:00:00");
        cloudCall("alice", "POST", "/schedulers", other);
        assertEquals(2, cloudSchedules("alice", "d-2001").size());
        CameraSettingsActivity s = openSettings("Front Door");

        AlertDialog schedule = openSchedule(s);
        schedule.findViewById(R.id.monday).performClick();
        schedule.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(closed(schedule)));
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return cloudSchedules("alice", "d-2001").size() == 1;
            }
        }));
        JsonObject kept = cloudSchedules("alice", "d-2001").get(0).getAsJsonObject();
        assertEquals("23:00:00", kept.get("startTime").getAsString());
        assertFalse(kept.get("mo").getAsBoolean());
    }

    private static AlertDialog openSchedule(Activity settings) {
        settings.findViewById(R.id.SchedulerNotificationLayout).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps a time row of the schedule dialog and sets the time picker it opens. */
    private static void setTime(AlertDialog schedule, int row, int hour, int minute) {
        schedule.findViewById(row).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        TimePicker time = (TimePicker) shadowOf(picker).getView();
        time.setHour(hour);
        time.setMinute(minute);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static Callable<Boolean> closed(final Dialog dialog) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return !dialog.isShowing();
            }
        };
    }

    private static String value(Dialog dialog, int row) {
        return ((TwoLineSettingsItem) dialog.findViewById(row)).getValueText().toString();
    }

    /** The notification schedules the cloud keeps for the camera, read through its REST API as the user. */
    private JsonArray cloudSchedules(String user, String deviceId) throws Exception {
        return cloudCall(user, "GET", "/schedulers?deviceId=" + deviceId, null).getAsJsonArray("list");
    }

    /** A call to the cloud's REST API in the user's session, as another client of the account makes it. */
    private JsonObject cloudCall(String user, String method, String path, JsonObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(host.cloud.restBaseUrl() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "RenrizaSession " + host.cloud.sessionId(user));
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        InputStreamReader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8);
        try {
            return JsonParser.parseReader(in).getAsJsonObject();
        } finally {
            in.close();
        }
    }

    @Test
    public void shareTakenBackAndFriendsInvitedByEmail() throws Exception {
        signIn("alice", "alice-pw-1", "alice:frontdoor", "alice:garden");
        final CameraSettingsActivity s = openSettings("Garden");
        assertEquals("1 " + s.getString(R.string.friends), value(s, R.id.sharingLayout));

        // bob is ticked; untick him and save: unset-share goes to the cloud at once
        s.findViewById(R.id.sharingLayout).performClick();
        ShadowLooper.idleMainLooper();
        untickBobAndSaveSharing(s);
        assertEquals("0 " + s.getString(R.string.friends), value(s, R.id.sharingLayout));
        assertTrue("still shared", waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return host.cloud.camera("alice:garden").json().getAsJsonObject("settings").getAsJsonObject("sharing")
                        .getAsJsonArray("shareList").size() == 0;
            }
        }));

        // invite two people: one address becomes a chip at the comma, the other when the field is done
        s.findViewById(R.id.inviteLayout).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(s).clickMenuItem(R.id.action_send));
        assertEquals(s.getString(R.string.InviteFriendsEmailEmptyErrorMessage),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        RecipientEditTextView to = (RecipientEditTextView) s.findViewById(R.id.email_recipients);
        to.append("carol@mail.example,");
        to.append("Dave <dave@mail.example>");
        to.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ((EditText) s.findViewById(R.id.invitation_msg)).setText("Our garden camera");
        assertTrue(shadowOf(s).clickMenuItem(R.id.action_send));
        assertTrue("no answer", alertShows(s, R.string.InviteFriendsSuccessAlertMessage));
        assertEquals("[To: carol@mail.example | alice invites you to camera alice:garden: Our garden camera, "
                + "To: dave@mail.example | alice invites you to camera alice:garden: Our garden camera]", host.cloud.mails().toString());
        // back on the settings
        assertTrue(s.findViewById(R.id.nameLayout).isShown());

        // left with Back while an invitation is on its way: it still goes out, and the settings stay
        s.findViewById(R.id.inviteLayout).performClick();
        ShadowLooper.idleMainLooper();
        ((RecipientEditTextView) s.findViewById(R.id.email_recipients)).append("erin@mail.example,");
        assertTrue(shadowOf(s).clickMenuItem(R.id.action_send));
        final Dialog progress = ShadowDialog.getLatestDialog();
        s.onBackPressed();
        assertTrue("no answer", waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !progress.isShowing();
            }
        }));
        assertEquals(3, host.cloud.mails().size());
        assertTrue(s.findViewById(R.id.nameLayout).isShown());
    }

    @Test
    public void firmwareUpdatePageReportsDoneAndErrorToTheList() throws Exception {
        signIn("alice", "alice-pw-1", "alice:frontdoor", "alice:garden");
        // the garden camera has a newer firmware waiting, which it reports: its gear shows it
        Callable<Boolean> offered = new Callable<Boolean>() {
            public Boolean call() {
                return rows().get(1).equals("\uf02f|Garden||\uf01f");
            }
        };
        assertTrue(waitFor(offered));

        // the page offers the waiting version; taken while the camera is off line, it fails
        WebView page = openFirmwarePage();
        Uri url = Uri.parse(shadowOf(page).getLastLoadedUrl());
        assertEquals("/app/c/mobile/firmware.html", url.getPath());
        assertEquals("2.4.1|alice:garden|Renriza:C20|iSecurityPlus|" + host.cloud.sessionId("alice"),
                url.getQueryParameter("curVersion") + "|" + url.getQueryParameter("devId") + "|" + url.getQueryParameter("systemModel")
                + "|" + url.getQueryParameter("partnerId") + "|" + url.getQueryParameter("sid"));
        String web = url.getScheme() + "://" + url.getAuthority();
        String offer = get(url.toString());
        assertTrue(offer, offer.contains("Firmware 2.5.0 is available for C20 (now 2.4.1)."));
        String take = web + "/app/c/mobile/" + offer.replaceAll("(?s).*href=\"([^\"]+)\".*", "$1");
        host.cloud.camera("alice:garden").setOnline(false);
        finishFirmwarePage(page, web + get(take));
        assertEquals(host.launcher.get().getString(R.string.firmware_update_error_text), latestDialogMessage());
        host.cloud.camera("alice:garden").setOnline(true);
        assertTrue(waitFor(offered));

        // taken: the camera is updating, and its settings are closed until it is back
        page = openFirmwarePage();
        finishFirmwarePage(page, web + get(take));
        assertEquals(String.format(host.launcher.get().getString(R.string.firmware_update_in_progress_text), "Garden"),
                latestDialogMessage());
        assertEquals("\uf024|Garden|" + host.launcher.get().getString(R.string.firmware_update_is_updating_bottom_text) + "|\uf00c",
                rows().get(1));
        cameraList().getChildAt(1).findViewById(R.id.ConfigButtonIcon).performClick();
        assertNull(shadowOf(host.launcher.get()).getNextStartedActivity());
        assertEquals(host.launcher.get().getString(R.string.camera_is_updating_firmware_no_config),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // then it runs the new version, with nothing waiting
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rows().get(1).equals("\uf02f|Garden|" + host.launcher.get().getString(R.string.firmware_update_complete_bottom_text) + "|\uf00c");
            }
        }));
        assertTrue(get(url.toString()).contains("Firmware 2.5.0 is the latest for C20."));
    }

    /** Opens the settings of Garden and taps Update on the new-firmware banner; returns the page. */
    private WebView openFirmwarePage() throws Exception {
        CameraSettingsActivity s = openSettings("Garden");
        View banner = s.findViewById(R.id.camera_setting_new_firmware_layout);
        assertTrue(banner.isShown());
        assertEquals(String.format(s.getString(R.string.new_firmware_version), "2.5.0"),
                ((TextView) banner.findViewById(R.id.new_firmware_version)).getText().toString());
        banner.findViewById(R.id.btn_firmware_update).performClick();
        ShadowLooper.idleMainLooper();
        return (WebView) s.findViewById(R.id.WebView);
    }

    /** GETs a cloud page as the WebView does, with the app's cookies: its text, or where it redirects. */
    private static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(url));
        if (c.getResponseCode() == 302) {
            return c.getHeaderField("Location");
        }
        assertEquals(200, c.getResponseCode());
        return new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    /** The page goes to its last address, as its script does at the end; the screen's result goes to the launcher. */
    private void finishFirmwarePage(WebView page, String last) {
        Activity settings = (Activity) page.getContext();
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, last));
        assertTrue(settings.isFinishing());
        AppHarness.returnTo(host.launcher, settings);
    }

    private static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.dismiss();
        return message;
    }

    @Test
    public void blockoutZonesToggledOverTheFrameAndSavedAsMask() throws Exception {
        signIn("alice", "alice-pw-1", "alice:frontdoor", "alice:garden");
        CameraSettingsActivity s = openSettings("Front Door");
        s.findViewById(R.id.MotionBlockoutZonesLayout).performClick();
        ActivityController<MotionBlockoutZonesActivity> screen = Robolectric.buildActivity(MotionBlockoutZonesActivity.class,
                shadowOf(s).getNextStartedActivity()).setup();
        MotionBlockoutZonesActivity zones = screen.get();
        // the first time, the screen explains itself
        assertEquals(zones.getString(R.string.motion_blockout_zones_info_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // the camera's picture, fetched from the cloud, lies under the grid
        final ViewGroup box = (ViewGroup) zones.findViewById(R.id.ll_zone_box);
        assertTrue("no frame", waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return box.getBackground() instanceof BitmapDrawable;
            }
        }));
        layOut(zones);
        // 6 rows of 8 cells, separated by lines: drag over the first two cells of the top row, then tap the second row's second cell
        ViewGroup top = (ViewGroup) box.getChildAt(0);
        ViewGroup second = (ViewGroup) box.getChildAt(2);
        assertEquals(6 * 2 - 1, box.getChildCount());
        touch(box, MotionEvent.ACTION_DOWN, top.getChildAt(0));
        touch(box, MotionEvent.ACTION_MOVE, top.getChildAt(2));
        touch(box, MotionEvent.ACTION_UP, top.getChildAt(2));
        touch(box, MotionEvent.ACTION_DOWN, second.getChildAt(2));
        touch(box, MotionEvent.ACTION_UP, second.getChildAt(2));

        zones.findViewById(R.id.save_button).performClick();
        assertTrue(zones.isFinishing());
        // leaving the screen ends its polling for pictures
        screen.pause().stop().destroy();
        assertTrue("mask not saved", waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "203".equals(host.cloud.camera("alice:frontdoor").json().getAsJsonObject("settings")
                        .getAsJsonObject("cam").get("motionZoneMask").getAsString());
            }
        }));
    }

    /** A finger at the middle of the cell, in screen coordinates as the grid reads them. */
    private static void touch(ViewGroup box, int action, View cell) {
        int[] at = new int[2];
        cell.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, at[0] + cell.getWidth() / 2f, at[1] + cell.getHeight() / 2f, 0);
        box.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void highlightReelGeneratedWithMusicViewedAndFeedback() throws Exception {
        signIn("alice", "alice-pw-1", "alice:frontdoor", "alice:garden");
        final CameraSettingsActivity s = openSettings("Front Door");
        // the camera has the highlight service; the first time, the row introduces it
        assertTrue(s.findViewById(R.id.camera_setting_highlight_reel_description).isShown());
        s.findViewById(R.id.pet_highlight_reel_title).performClick();
        ShadowLooper.idleMainLooper();
        final Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue("music not loaded", waitFor(closed(loading)));
        assertEquals(s.getString(R.string.pet_highlight_reel_music_none), value(s, R.id.music_selector));

        // pets are in, people not; the last one in cannot be taken out
        CompoundButton pets = (CompoundButton) s.findViewById(R.id.highlight_include_pets_switch);
        CompoundButton people = (CompoundButton) s.findViewById(R.id.highlight_include_people_switch);
        assertTrue(pets.isChecked() && !people.isChecked());
        pets.performClick();
        assertEquals(s.getString(R.string.highlight_reel_no_item_selected_alert), latestDialogMessage());
        assertTrue(pets.isChecked());
        people.performClick();
        pets.performClick();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(s);
        assertTrue(prefs.getBoolean(PetHighlightReelFragment.PREFERENCE_KEY_INCLUDE_PEOPLE, false));
        assertFalse(prefs.getBoolean(PetHighlightReelFragment.PREFERENCE_KEY_INCLUDE_PETS, true));

        // music: the cloud's tracks and None; a preview plays and pauses; the third track is chosen
        s.findViewById(R.id.music_selector).performClick();
        ShadowLooper.idleMainLooper();
        final MediaPlayer[] player = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            public void onCreate(MediaPlayer created, ShadowMediaPlayer shadow) {
                player[0] = created;
            }
        });
        String preview = HighlightsManager.getInstance().getBackgroundMusicList().get(0).getPreviewUrl();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(preview), new ShadowMediaPlayer.MediaInfo(2000, 0));
        ListView tracks = (ListView) s.findViewById(android.R.id.list);
        layOut(s);
        assertEquals(4, tracks.getChildCount());
        assertEquals("Sunny Morning|" + s.getString(R.string.pet_highlight_reel_music_none),
                text(tracks.getChildAt(0), R.id.music_name) + "|" + text(tracks.getChildAt(3), R.id.music_name));
        TextView play = (TextView) tracks.getChildAt(0).findViewById(R.id.play_button);
        play.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(player[0].isPlaying());
        layOut(s);
        play = (TextView) tracks.getChildAt(0).findViewById(R.id.play_button);
        assertEquals("\uf006", play.getText().toString());
        play.performClick();
        assertFalse(player[0].isPlaying());
        layOut(s);
        tracks.performItemClick(tracks.getChildAt(2), 2, 2);
        s.onBackPressed();
        ShadowLooper.idleMainLooper();
        // leaving the list ends the preview
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player[0]).getState());
        assertEquals("Playful Paws", value(s, R.id.music_selector));

        // feedback goes by e-mail
        s.findViewById(R.id.highlight_reel_feedback_button).performClick();
        Intent chooser = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO + " mailto:feedback@support.example", mail.getAction() + " " + mail.getData());

        // generate: the cloud makes a reel of people, leaving pets out, with the chosen music
        s.findViewById(R.id.highlight_reel_generate_button).performClick();
        assertTrue("not generating", waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return s.findViewById(R.id.highlight_reel_generate_button_replacement).isShown();
            }
        }));
        assertFalse(s.findViewById(R.id.highlight_reel_generate_button).isShown());
        final JsonObject[] reel = new JsonObject[1];
        final String[] reelId = new String[1];
        assertTrue("no reel made", waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (JsonObject e : host.cloud.events()) {
                    JsonObject v = e.getAsJsonObject("values");
                    if (v != null && "highlight".equals(v.get("cat").getAsString())) {
                        reel[0] = v;
                        reelId[0] = e.get("id").getAsString();
                    }
                }
                return reel[0] != null;
            }
        }));
        assertEquals("[\"peopleCount\"]|[\"catCount\",\"dogCount\"]", reel[0].get("requiredDetections") + "|" + reel[0].get("excludedDetections"));
        assertTrue(reel[0].get("text").getAsString().endsWith("music: Playful Paws"));
        // the music choice is kept in the cloud for next time
        assertEquals("Playful Paws", cloudCall("alice", "GET", "/uiSettings/devices/d-2001", null)
                .getAsJsonObject("highlightUiSettings").get("music").getAsString());

        // view the reels: the events page of the cloud, filtered to highlights
        s.findViewById(R.id.highlight_reel_play_button).performClick();
        ShadowLooper.idleMainLooper();
        EventsFragment events = (EventsFragment) s.getSupportFragmentManager().findFragmentByTag(EventsFragment.class.getSimpleName());
        String web = host.cloud.restBaseUrl().replace("/cxs/api", "");
        assertEquals(web + "/app/c/mobile/dvr.html#/events?filterModel=highlights&partnerId=iSecurityPlus&locale=en-us",
                shadowOf(events.getWebView()).getLastLoadedUrl());
        // the page has no sid: the session cookie signs it in, and it lists the reel
        assertTrue(get(shadowOf(events.getWebView()).getLastLoadedUrl()).contains("<li id=\"" + reelId[0] + "\""));
    }

    /** Lays the screen out at phone size, so list rows exist. */
    private static void layOut(Activity screen) {
        ShadowLooper.idleMainLooper();
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }
}
