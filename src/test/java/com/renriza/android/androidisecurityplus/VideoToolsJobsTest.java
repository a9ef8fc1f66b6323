/*
 * Robolectric tests that drive the live video screen through the app's own screens, against the
 * simulated cloud that AppHarness holds. Each test signs in, opens a camera's live view from the
 * list, then presses buttons or sends built touch gestures. It checks the outcome in external
 * storage, toasts, dialogs, preferences or the cloud's JSON for that camera. The fields host, tabs
 * and opened carry state from start through signIn and tap to stop. signIn must run before tap or
 * openVideo, and opened lets teardown wait for every camera a test streamed from.
 */
package com.renriza.android.androidisecurityplus;

import static com.renriza.android.androidisecurityplus.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.renriza.mobilesdk.CheckVideoDecoderPerformance;
import com.renriza.util.MyStaticObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

/** The live view's tools: snapshot and clip, camera and phone PTZ, the mobile-data limit, the logs. */
@RunWith(RobolectricTestRunner.class)
public class VideoToolsJobsTest {

    /**
     * A new harness is built for each test in start; it supplies the simulated cloud and the app
     * context, and is stopped last in stop.
     */
    private AppHarness host;
    /**
     * Set only by signIn, so it is null in a test that never signed in; tap hands it straight to
     * AppHarness.openCamera.
     */
    private TabFragmentActivity tabs;
    /** The cameras whose live view a test opened. */
    private final List<String> opened = new ArrayList<String>();

    /**
     * Runs before each test: a fresh harness, and external storage set to mounted, because saved
     * reads snapshots and clips from the external storage directory.
     */
    @Before
    public void start() throws Exception {
        host = new AppHarness();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Leaves the live views still open, as Back would, and lets their cameras stop streaming. */
    @After
    public void stop() throws Exception {
        // The screens are closed first, and only then are stream counts polled; host.stop comes
        // after the wait because the wait reads host.cloud.
        host.closeScreens();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // If no live view was opened, the loop has nothing to check and the wait ends at
                // once; an alias listed twice is only checked twice.
                for (String alias : opened) {
                    // The first camera still streaming makes this poll fail, so waitFor tries
                    // again.
                    if (host.cloud.camera(alias).activeStreams() > 0) {
                        return false;
                    }
                }
                return true;
            }
        });
        host.stop();
    }

    /** Signs in through the app's screens and waits for the cameras' REST details. */
    private void signIn(String user, String password) throws Exception {
        tabs = host.launchSignedIn(user, password);
        // Every test that signs in expects all three of these cameras to be known, even if it
        // opens only one of them.
        assertTrue("camera details not loaded", AppHarness.camerasLoaded("alice:frontdoor", "alice:garden", "alice:hall"));
    }

    /** Taps the camera's row in the list; returns the live view it opens. */
    private AndroidRenrizaVideoActivity tap(String alias) throws Exception {
        AndroidRenrizaVideoActivity video = AppHarness.openCamera(tabs, alias);
        assertNotNull("no live view opened", video);
        // The alias is recorded only after the assert, so a live view that never opened is not
        // waited on in teardown.
        opened.add(alias);
        return video;
    }

    /** Opens the camera's live view from the list, once a picture shows. */
    private AndroidRenrizaVideoActivity openVideo(String alias) throws Exception {
        final AndroidRenrizaVideoActivity video = tap(alias);
        // The first frame counts as shown once VideoImageView holds a drawable; until then the
        // poll returns false.
        assertTrue("no picture shown", waitFor(new Callable<Boolean>() {
            public Boolean call() {
                ImageView picture = (ImageView) video.findViewById(R.id.VideoImageView);
                return picture.getDrawable() != null;
            }
        }));
        return video;
    }

    /**
     * Snapshots and clips are looked for in the "iSecurity+" folder at the root of external
     * storage.
     */
    private static File appFolder() {
        return new File(Environment.getExternalStorageDirectory(), "iSecurity+");
    }

    /**
     * Filters the folder's files by name ending; listFiles gives null when the folder is missing
     * or unreadable, and that becomes an empty array. The order is whatever listFiles gives, so
     * callers index [0] only where exactly one match is expected.
     */
    private static File[] saved(final String suffix) {
        File[] files = appFolder().listFiles();
        if (files == null) {
            return new File[0];
        }
        List<File> out = new ArrayList<File>();
        for (File f : files) {
            if (f.getName().endsWith(suffix)) {
                out.add(f);
            }
        }
        return out.toArray(new File[0]);
    }

    /** Lets the main looper's clock run on by the given seconds. */
    private static void idle(int seconds) {
        // The main looper is paused under Robolectric; idleFor moves its clock on and runs every
        // task that falls due in that span, so idle(75) runs 75 seconds of posted timers at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void snapshotAndClipGoToStorage() throws Exception {
        signIn("alice", "alice-pw-1");
        final AndroidRenrizaVideoActivity video = openVideo("alice:frontdoor");

        // One press saves a single JPEG; inJustDecodeBounds makes decodeFile read only the size
        // into outWidth and outHeight, here 320 by 240, without building pixels.
        video.findViewById(R.id.SnapshotButton).performClick();
        File[] jpegs = saved(".jpg");
        assertEquals(1, jpegs.length);
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(jpegs[0].getPath(), size);
        assertEquals(320, size.outWidth);
        assertEquals(240, size.outHeight);
        // The snapshot's path must also have been handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(jpegs[0].getPath()));

        video.findViewById(R.id.RecordOnOffButton).performClick();
        // The toast is checked straight after the click, but the REC indicator is checked only
        // after the main looper has run its posted work.
        assertEquals(video.getString(R.string.recording_is_on), ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper();
        final View rec = video.findViewById(R.id.RecImageView);
        assertEquals(View.VISIBLE, rec.getVisibility());
        // Recording is taken to have started once exactly one .mp4 exists with some bytes in it.
        assertTrue("no frames recorded", waitFor(new Callable<Boolean>() {
            public Boolean call() {
                File[] clips = saved(".mp4");
                return clips.length == 1 && clips[0].length() > 0;
            }
        }));
        // the timer counts m:ss while recording; the code caps a clip at 2 minutes
        idle(75);
        // Some seconds have already passed while waiting for the first bytes, so after 75 more the
        // timer must read between 1:10 and 1:19.
        assertTrue(((TextView) video.findViewById(R.id.RecTimerTextView)).getText().toString().matches("1:1[0-9]"));
        // 75 + 43 = 118 seconds, still short of 120, so the indicator must still show.
        idle(43);
        assertEquals(View.VISIBLE, rec.getVisibility());
        // Three more seconds take the clip to 121 seconds, past the cap: the limit toast appears
        // and the indicator is gone.
        idle(3);
        assertEquals(video.getString(R.string.stop_record_after_limit), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, rec.getVisibility());
        // The clip stays on storage once the cap stops it, it is scanned, and the live view itself
        // stays open.
        File clip = saved(".mp4")[0];
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(clip.getPath()));
        assertFalse(video.isFinishing());
    }

    /** The view state of the camera's first lens as the cloud holds it. */
    private JsonObject lensState(String alias) {
        // Reads settings.cam.viewState.camStateList[0]; any missing step in that path throws,
        // which fails the test.
        return host.cloud.camera(alias).json().getAsJsonObject("settings").getAsJsonObject("cam")
                .getAsJsonObject("viewState").getAsJsonArray("camStateList").get(0).getAsJsonObject();
    }

    /**
     * Polls the cloud until p, t and z equal the given values exactly; the == on doubles means -10
     * must arrive as exactly -10.0.
     */
    private boolean cloudLensIs(final String alias, final double pan, final double tilt, final double zoom) throws Exception {
        return waitFor(new Callable<Boolean>() {
            public Boolean call() {
                JsonObject lens = lensState(alias);
                return lens.get("p").getAsDouble() == pan && lens.get("t").getAsDouble() == tilt
                        && lens.get("z").getAsDouble() == zoom;
            }
        });
    }

    /**
     * Builds one touch event with a finger pointer for each point, giving pointer i the id i; the
     * pointer count comes from points.length, and meta state, buttons, device id, edge flags and
     * flags are all 0.
     */
    private static MotionEvent touch(long down, long at, int action, float[]... points) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(down, at, action, points.length, props, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /** Two fingers spread apart (or pinched together) across the middle of the screen. */
    private static void pinch(Activity a, float from, float to) {
        // The fingers sit at x = 160 ± span/2 on the line y = 200. For from = 100 and to = 300
        // they start at 110 and 210, and end at 10 and 310.
        long t = SystemClock.uptimeMillis();
        float y = 200;
        float c = 160;
        a.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, new float[] {c - from / 2, y}));
        // The second finger goes down as pointer index 1, which is shifted into the action; its
        // down time stays t, as for the whole gesture.
        a.dispatchTouchEvent(touch(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                new float[] {c - from / 2, y}, new float[] {c + from / 2, y}));
        for (int i = 1; i <= 4; i++) {
            // Four even steps between the spans, 20 ms apart: from 100 to 300 the spans are 150,
            // 200, 250 and 300.
            float span = from + (to - from) * i / 4;
            a.dispatchTouchEvent(touch(t, t + 10 + 20 * i, MotionEvent.ACTION_MOVE,
                    new float[] {c - span / 2, y}, new float[] {c + span / 2, y}));
        }
        // The second finger is lifted first, as pointer index 1, and then the first finger lifts
        // with a plain ACTION_UP.
        a.dispatchTouchEvent(touch(t, t + 120, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                new float[] {c - to / 2, y}, new float[] {c + to / 2, y}));
        a.dispatchTouchEvent(touch(t, t + 130, MotionEvent.ACTION_UP, new float[] {c - to / 2, y}));
    }

    /**
     * Two taps at the screen point (160, 200), 100 ms apart, each pressed for 20 ms; the second
     * tap carries its own down time of t + 100.
     */
    private static void doubleTap(Activity a) {
        long t = SystemClock.uptimeMillis();
        float[] p = {160, 200};
        a.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, p));
        a.dispatchTouchEvent(touch(t, t + 20, MotionEvent.ACTION_UP, p));
        a.dispatchTouchEvent(touch(t + 100, t + 100, MotionEvent.ACTION_DOWN, p));
        a.dispatchTouchEvent(touch(t + 100, t + 120, MotionEvent.ACTION_UP, p));
    }

    @Test
    public void panTiltZoomMovesTheCameraFromWhereItIs() throws Exception {
        signIn("alice", "alice-pw-1");
        AndroidRenrizaVideoActivity video = openVideo("alice:frontdoor");
        // The main looper is run once more so that the PT panel button's visibility is settled
        // before it is checked.
        ShadowLooper.idleMainLooper();

        View panel = video.findViewById(R.id.PTPanelButton);
        assertEquals(View.VISIBLE, panel.getVisibility());
        panel.performClick();
        assertEquals(View.VISIBLE, video.findViewById(R.id.PTPanelLayout).getVisibility());
        video.findViewById(R.id.LeftPTBtn).performClick();
        // The lens starts at pan 0, tilt 0, zoom 60, so one left press gives pan -10.
        assertTrue(cloudLensIs("alice:frontdoor", -10, 0, 60));
        video.findViewById(R.id.LeftPTBtn).performClick();
        assertTrue(cloudLensIs("alice:frontdoor", -20, 0, 60)); // each press is its own request
        video.findViewById(R.id.TopPTBtn).performClick();
        assertTrue("each press moves on from the last", cloudLensIs("alice:frontdoor", -20, -10, 60));

        pinch(video, 100, 300);
        // Spreading the fingers from 100 to 300 lowers the zoom value from 60 to 50 and leaves pan
        // and tilt alone.
        assertTrue("pinch out zooms the camera in", cloudLensIs("alice:frontdoor", -20, -10, 50));

        doubleTap(video);
        assertTrue("double tap goes back to the mode's field of view", cloudLensIs("alice:frontdoor", 0, 0, 60));
        // The reset toast has its own layout, so its text is read from
        // message_pane_toast_text_view and not from the toast's plain text.
        View reset = ShadowToast.getLatestToast().getView();
        assertEquals(video.getString(R.string.reset_pan_title_text),
                ((TextView) reset.findViewById(R.id.message_pane_toast_text_view)).getText().toString());
    }

    /**
     * Returns the nine values of the picture's image matrix, indexed by the Matrix.M* constants.
     */
    private static float[] matrix(ImageView picture) {
        float[] values = new float[9];
        picture.getImageMatrix().getValues(values);
        return values;
    }

    /**
     * One finger moves in four even steps 20 ms apart and lifts at 100 ms; from 100 to 140 it
     * passes 110, 120, 130 and 140.
     */
    private static void drag(Activity a, float fromX, float toX, float y) {
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, new float[] {fromX, y}));
        for (int i = 1; i <= 4; i++) {
            a.dispatchTouchEvent(touch(t, t + 20 * i, MotionEvent.ACTION_MOVE, new float[] {fromX + (toX - fromX) * i / 4, y}));
        }
        a.dispatchTouchEvent(touch(t, t + 100, MotionEvent.ACTION_UP, new float[] {toX, y}));
    }

    @Test
    public void phoneZoomsAndPansThePictureOfACameraWithoutPtz() throws Exception {
        signIn("alice", "alice-pw-1");
        AndroidRenrizaVideoActivity video = openVideo("alice:garden");
        ShadowLooper.idleMainLooper();
        ImageView picture = (ImageView) video.findViewById(R.id.VideoImageView);
        // The garden camera has no PT panel button, so gestures act on the picture's matrix on the
        // phone.
        assertEquals(View.GONE, video.findViewById(R.id.PTPanelButton).getVisibility());
        // The scale at which the picture first fits is the base used for every later comparison.
        float fit = matrix(picture)[Matrix.MSCALE_X];

        pinch(video, 100, 300);
        float zoomed = matrix(picture)[Matrix.MSCALE_X];
        assertTrue(zoomed > fit * 1.5f);
        TextView ratio = (TextView) ShadowToast.getLatestToast().getView();
        // The toast's view is itself the TextView; the ratio is formatted with one decimal under
        // Locale.US, so a ratio of 2.0 reads "2.0X" with a dot.
        assertEquals(String.format(Locale.US, "%.1fX", zoomed / fit), ratio.getText().toString());

        float x = matrix(picture)[Matrix.MTRANS_X];
        drag(video, 100, 140, 200);
        // Moving the finger 40 pixels right must raise the matrix's x translation.
        assertTrue("dragging right pans the zoomed picture", matrix(picture)[Matrix.MTRANS_X] > x);

        doubleTap(video);
        // A double tap returns the scale to the fitted value, within 0.001.
        assertEquals(fit, matrix(picture)[Matrix.MSCALE_X], 0.001f);
        // all of it happened on the phone: the camera's settings got no view state
        assertFalse(host.cloud.camera("alice:garden").json().getAsJsonObject("settings").getAsJsonObject("cam").has("viewState"));
    }

    /** Draws the screen frame by frame for half a second, as the display would (Robolectric draws nothing). */
    private static void frames(Activity a) {
        View screen = a.getWindow().getDecorView();
        // The bitmap takes the decor view's current width and height, and each draw goes into that
        // one canvas.
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        // 30 frames of 16 ms each come to 480 ms of looper time, the half second that the method's
        // comment gives.
        for (int i = 0; i < 30; i++) {
            screen.draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /**
     * Reads settings.cam.viewState.cam as an int; the test expects 1 for the full view and 2 for
     * the close-up.
     */
    private int cloudCam(String alias) {
        return host.cloud.camera(alias).json().getAsJsonObject("settings").getAsJsonObject("cam")
                .getAsJsonObject("viewState").get("cam").getAsInt();
    }

    @Test
    public void twoLensCameraSwitchesBetweenFullViewAndCloseUp() throws Exception {
        signIn("alice", "alice-pw-1");
        AndroidRenrizaVideoActivity video = openVideo("alice:hall");
        final View toggle = video.findViewById(R.id.SlideMultiCameraToggle);
        // The toggle becomes visible only some time after the first picture, so its visibility is
        // polled.
        assertTrue("no view switch", waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return toggle.getVisibility() == View.VISIBLE;
            }
        }));

        toggle.performClick();
        // The frames are drawn after each press, and the cloud is then polled for the lens number
        // it should hold.
        frames(video);
        assertTrue("not switched to the close-up", waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return cloudCam("alice:hall") == 2;
            }
        }));
        toggle.performClick();
        frames(video);
        assertTrue("not switched back to the full view", waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return cloudCam("alice:hall") == 1;
            }
        }));

        // while a clip is recorded the view can't be switched
        video.findViewById(R.id.RecordOnOffButton).performClick();
        ShadowLooper.idleMainLooper();
        // Once recording is switched on and the looper has run, the switch is hidden.
        assertEquals(View.GONE, toggle.getVisibility());
    }

    /** The phone's active network becomes mobile data. */
    private void onMobileData() {
        ConnectivityManager connectivity = (ConnectivityManager) host.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow's active network becomes a connected mobile network with subtype 0, marked
        // available.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * The default shared preferences of the harness's context, through which tests set app
     * settings and read back what the app stores.
     */
    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(host.context);
    }

    @Test
    public void onMobileDataTheViewWarnsThenStopsAtTheLimit() throws Exception {
        // The limit is stored as the string "1" before signing in, and the warning must show that
        // 1 in its formatted message.
        prefs().edit().putString("settings_mobile_data_timeout", "1").commit();
        signIn("alice", "alice-pw-1");
        onMobileData();
        final AndroidRenrizaVideoActivity video = openVideo("alice:frontdoor");
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(String.format(video.getString(R.string.video_timeout_on_message), 1), shadowOf(warning).getMessage().toString());
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // the limit runs on the SDK's own timer, in real time
        for (int i = 0; i < 1400 && !video.isFinishing(); i++) {
            // Up to 1400 rounds of 50 ms, about 70 seconds of real time; each round runs the main
            // looper's posted work, and the loop ends early once the view is finishing.
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue("the view did not stop at the limit", video.isFinishing());
        ShadowLooper.idleMainLooper();
        // The timeout toast is read only after one more looper run following the finish.
        assertEquals(video.getString(R.string.video_timeout_message), ShadowToast.getTextOfLatestToast());
        assertTrue("the camera still streams", waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return host.cloud.camera("alice:frontdoor").activeStreams() == 0;
            }
        }));
    }

    @Test
    public void noLimitOnMobileDataIsToldUntilDismissedForGood() throws Exception {
        // With the limit stored as "0", the warning shown is the no-limit message rather than the
        // timed one.
        prefs().edit().putString("settings_mobile_data_timeout", "0").commit();
        signIn("alice", "alice-pw-1");
        onMobileData();
        AndroidRenrizaVideoActivity video = openVideo("alice:garden");
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(video.getString(R.string.mobile_data_no_limit_message), shadowOf(warning).getMessage().toString());
        warning.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        // getBoolean defaults to true here, so false means the neutral button stored false for
        // both flags.
        assertFalse(prefs().getBoolean("alertMobileDataNoTimeout", true));
        assertFalse(prefs().getBoolean("alertMobileData", true));
    }

    @Test
    public void firstLaunchMeasuresTheDecoderAndLaterLaunchesReuseIt() throws Exception {
        // A fresh run holds no decoder figures yet, so launching must measure them.
        assertFalse(prefs().contains("720p_max_fps"));
        host.launch();
        assertTrue("no figures stored", waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Scans the stacks of all live threads; while any frame belongs to
                // CheckVideoDecoderPerformance the poll returns false, so the stored figures are
                // read only after that thread has finished.
                for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                    for (StackTraceElement frame : stack) {
                        if (frame.getClassName().equals(CheckVideoDecoderPerformance.class.getName())) {
                            return false; // the benchmark thread still runs
                        }
                    }
                }
                return prefs().getInt("720p_max_fps", 0) > 0 && prefs().getInt("vga_max_fps", 0) > 0;
            }
        }));
        // The figures held in MyStaticObject must match the stored ones.
        assertEquals(prefs().getInt("720p_max_fps", 0), MyStaticObject.getMax720PFPS());
        assertEquals(prefs().getInt("vga_max_fps", 0), MyStaticObject.getMaxVGAFPS());

        // Stored values of 7 and 21 are then loaded on the next launch rather than measured again,
        // and signing in leaves 7 in place.
        prefs().edit().putInt("720p_max_fps", 7).putInt("vga_max_fps", 21).commit();
        AuthenticationActivity auth = host.launch();
        assertEquals(7, MyStaticObject.getMax720PFPS());
        assertEquals(21, MyStaticObject.getMaxVGAFPS());
        assertTrue(AppHarness.signIn(auth, "alice", "alice-pw-1"));
        assertEquals(7, prefs().getInt("720p_max_fps", 0));
    }

    @Test
    public void failedConnectionPostsItsLogToTheCloud() throws Exception {
        // RTP chosen in the settings, for a camera that has no RTP
        prefs().edit().putString("settings_media_connection_type", "3").commit();
        signIn("alice", "alice-pw-1");
        // tap and not openVideo, because on a failed connection no picture ever shows.
        final AndroidRenrizaVideoActivity video = tap("alice:frontdoor");
        assertTrue("no log posted", waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Exactly one entry is expected in the cloud's activity log.
                return host.cloud.activityLog().size() == 1;
            }
        }));
        JsonObject log = host.cloud.activityLog().get(0);
        assertEquals("alice", log.get("userAlias").getAsString());
        assertEquals("alice:frontdoor", log.get("deviceAlias").getAsString());
        assertEquals("live_stream", log.get("category").getAsString());
        assertEquals("media_connection", log.get("action").getAsString());
        // the connection steps it took, ending in a failure ("FL")
        assertTrue(log.get("descr").getAsString().matches(".*\"cn\":\"[A-Z]+ FL\".*"));

        // The cannot-connect dialog is polled for, since it appears only after the failed attempt;
        // its positive button then closes the live view.
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                return d != null && video.getString(R.string.conn_cannot_be_established).equals(shadowOf(d).getMessage().toString());
            }
        }));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(video.isFinishing());
    }
}
