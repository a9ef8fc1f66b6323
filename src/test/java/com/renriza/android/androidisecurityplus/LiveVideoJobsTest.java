/*
 * Robolectric tests that sign alice in through AppHarness, open her front-door camera from the
 * list and check the video screen against what the harness's cloud reports. @Before leaves tabs as
 * the signed-in launcher with the camera details loaded. @After clears the microphone source and
 * audio listener that single tests install, then stops the harness, so no test's audio hooks reach
 * the next one. frameShown clears the picture and waits for a new drawable, which proves a frame
 * arrived after the call. Real waits go through AppHarness.waitFor, while ShadowLooper idles move
 * the main looper's clock forward to run timers.
 */
package com.renriza.android.androidisecurityplus;

import static com.renriza.android.androidisecurityplus.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.renriza.mobilesdk.DevicesManager;
import com.renriza.standin.StandInCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/**
 * Live view jobs, from a tap on the camera list to what the screen shows: video, audio, talkback
 * and the stream info, over the hub's relay with the stand-in camera.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveVideoJobsTest {

    private AppHarness host;
    private TabFragmentActivity tabs;
    private ShadowAudioTrack.OnAudioDataWrittenListener playing;

    /** Signs alice in through the app's screens and waits for her cameras' REST details. */
    @Before
    public void signIn() throws Exception {
        host = new AppHarness();
        tabs = host.launchSignedIn("alice", "alice-pw-1");
        // Every test starts only once the front-door camera's details have arrived, so opening it
        // by alias can't race the list load.
        assertTrue(AppHarness.camerasLoaded("alice:frontdoor"));
    }

    @After
    public void signOut() {
        // ShadowAudioRecord's source is static, so without this a source set by the talkback test
        // would be read by later tests.
        ShadowAudioRecord.clearSource();
        if (playing != null) {
            ShadowAudioTrack.removeAudioDataListener(playing);
        }
        host.stop();
    }

    /** Waits for a frame from the camera to be drawn on the video view. */
    private static boolean frameShown(final AndroidRenrizaVideoActivity video) throws Exception {
        final ImageView picture = (ImageView) video.findViewById(R.id.VideoImageView);
        // Clearing first means an earlier frame can't satisfy the wait; only a drawable set after
        // this line counts.
        picture.setImageDrawable(null);
        return waitFor(() -> picture.getDrawable() != null);
    }

    @Test
    public void tapOnCameraShowsItsLiveVideo() throws Exception {
        AndroidRenrizaVideoActivity video = AppHarness.openCamera(tabs, "alice:frontdoor");
        // openCamera gives null when the tap opened no live view, hence the message.
        assertNotNull("the tap opened no live view", video);
        assertEquals("Front Door", ((TextView) video.findViewById(R.id.VideoTitleTextView)).getText().toString());
        // landscape, where the picture fits the screen's height; the partner's brand image
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
                video.getPackageManager().getActivityInfo(video.getComponentName(), 0).screenOrientation);
        assertNotNull(((ImageView) video.findViewById(R.id.VideoBrandImage)).getDrawable());
        assertTrue("no video frame shown", frameShown(video));
        // One stream while only video runs; the audio test expects two once audio joins.
        assertEquals(1, host.cloud.camera("alice:frontdoor").activeStreams());
        // without the hidden setting, no stream details and debug lines
        assertEquals(View.GONE, video.findViewById(R.id.camera_setting_advanced_info_layout).getVisibility());
        // With show_hidden_setting unset, the stream details and debug lines stay GONE; the final
        // check passes when no loading dialog exists or it is no longer showing.
        assertEquals(View.GONE, video.findViewById(R.id.DebugText10).getVisibility());
        // the first frame ends the "Loading…" dialog
        assertFalse(video.getRunningDialog() != null && video.getRunningDialog().isShowing());
    }

    @Test
    public void kickOutWhileWatchingClosesTheLiveView() throws Exception {
        final AndroidRenrizaVideoActivity video = AppHarness.openCamera(tabs, "alice:frontdoor");
        assertTrue(frameShown(video));
        // The pushed kick-out must close the live view by itself and toast the signed-in-elsewhere
        // reason.
        host.cloud.push("alice", "kick-out|system|");
        assertTrue(waitFor(video::isFinishing));
        assertEquals(video.getString(R.string.login_from_another_machine_str), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offlineCameraOpensNothingAndSilentOneEndsInCannotConnect() throws Exception {
        // a camera gone off line (its status pushed to the app) does not answer a tap
        host.cloud.camera("alice:garden").setOnline(false);
        // Waits until the app's DevicesManager holds the offline status, so the tap below acts on
        // the pushed state.
        assertTrue(waitFor(() -> !DevicesManager.getInstance().getDeviceByAlias("alice:garden").getStatus().isOnline()));
        final ListView list = (ListView) tabs.findViewById(android.R.id.list);
        // The loop stops one short of the adapter count, so the last row is never tapped; a
        // matching row is clicked with its position as both position and id.
        for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
            if ("alice:garden".equals(list.getAdapter().getItem(i))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        // The tap started no activity.
        assertNull(shadowOf(tabs).getNextStartedActivity());

        // one still listed on line but silent: the relay's answer is awaited 45 s
        host.cloud.camera("alice:frontdoor").setAnswering(false);
        // The camera is still listed as online but no longer answers, so the live view opens and
        // waits for the relay.
        final AndroidRenrizaVideoActivity video = AppHarness.openCamera(tabs, "alice:frontdoor");
        final String message = video.getString(R.string.conn_cannot_be_established);
        boolean shown = false;
        // waitFor gives up after 20 s, so up to three rounds give 60 s, enough to cover the
        // relay's 45 s wait.
        for (int i = 0; i < 3 && !shown; i++) {
            shown = waitFor(() -> {
                AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
                // Only a showing dialog with exactly the cannot-connect text counts; an older or
                // other dialog does not.
                return d != null && d.isShowing() && message.equals(shadowOf(d).getMessage().toString());
            });
        }
        assertTrue("no cannot-connect dialog", shown);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling after the OK click runs its handler, which must finish the live view.
        ShadowLooper.idleMainLooper();
        assertTrue(video.isFinishing());
    }

    @Test
    public void audioAndAudioOnlyMode() throws Exception {
        final long[] played = new long[1];
        // Sums the bytes written to any AudioTrack; the one-element array lets the lambda add to
        // it.
        ShadowAudioTrack.addAudioDataListener(playing = (track, audio, format) -> played[0] += audio.length);
        final AndroidRenrizaVideoActivity video = AppHarness.openCamera(tabs, "alice:frontdoor");
        assertTrue(frameShown(video));
        final StandInCamera camera = host.cloud.camera("alice:frontdoor");
        View audioButton = video.findViewById(R.id.AudioOnOffButton);
        View videoButton = video.findViewById(R.id.VideoOffOnButton);
        final TextView audioInfo = (TextView) video.findViewById(R.id.camera_setting_audio_info_value_text_view);
        assertEquals(View.VISIBLE, videoButton.getVisibility());

        // audio on (video and audio): the camera's tone is played
        audioButton.performClick();
        // Turning audio on toasts at once, before any audio has played.
        assertEquals(video.getString(R.string.audio_initiated), ShadowToast.getTextOfLatestToast());
        // More than 1600 bytes played and a second stream at the camera together show audio is
        // flowing, not only requested.
        assertTrue("no audio played", waitFor(() -> played[0] > 1600 && camera.activeStreams() == 2));
        final String server = video.getString(R.string.camera_setting_info_connection_server);
        // The audio info row switches to the relay-server string once the audio path is up.
        assertTrue(waitFor(() -> server.equals(audioInfo.getText().toString())));

        // video off: audio only, the camera stops sending pictures
        videoButton.performClick();
        // In audio-only mode the picture, snapshot button and audio button are hidden and the
        // audio-mode image is shown.
        assertEquals(View.GONE, video.findViewById(R.id.VideoImageView).getVisibility());
        assertEquals(View.VISIBLE, video.findViewById(R.id.AudioModeImageView).getVisibility());
        assertEquals(View.GONE, video.findViewById(R.id.SnapshotButton).getVisibility());
        assertEquals(View.GONE, audioButton.getVisibility());
        // Only the audio stream remains at the camera.
        assertTrue(waitFor(() -> camera.activeStreams() == 1));
        // Snapshot of the count, so the next wait proves new audio arrives after the video
        // stopped.
        final long before = played[0];
        assertTrue("audio stopped with the video", waitFor(() -> played[0] > before + 1600));
        // past the media log's timeout, a playing stream is not logged as failed
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        Thread.sleep(2000);
        // Any activity-log entry whose description contains " ND" fails, with the whole entry
        // shown.
        for (JsonObject log : host.cloud.activityLog()) {
            assertFalse(log.toString(), log.get("descr").getAsString().contains(" ND"));
        }
        // The video button stays visible in audio-only mode, so video can be turned back on.
        assertEquals(View.VISIBLE, videoButton.getVisibility());

        // video on again: both
        videoButton.performClick();
        // Video back on restores the picture and hides the audio-mode image.
        assertEquals(View.VISIBLE, video.findViewById(R.id.VideoImageView).getVisibility());
        assertEquals(View.GONE, video.findViewById(R.id.AudioModeImageView).getVisibility());
        assertTrue("video did not come back", frameShown(video));
        // Video and audio streams again.
        assertEquals(2, camera.activeStreams());

        // audio off: video only
        audioButton.performClick();
        // The audio info row shows the off string at once, without a wait.
        assertEquals(video.getString(R.string.camera_setting_info_connection_off), audioInfo.getText().toString());
        assertTrue(waitFor(() -> camera.activeStreams() == 1));
        assertTrue(frameShown(video));
    }

    @Test
    public void heldTalkbackButtonSendsMicrophoneToCamera() throws Exception {
        final long[] recorded = new long[1];
        // Replaces the microphone for this test only; @After clears it.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int n;

            @Override
            public int readInByteArray(byte[] buf, int offset, int size, boolean blocking) {
                // Fills the buffer with 16-bit samples of a 440 Hz sine, amplitude 12000, at 8000
                // samples a second; n counts samples across calls so the wave continues between
                // reads, and an odd trailing byte is left untouched.
                for (int i = 0; i + 1 < size; i += 2, n++) {
                    int v = (int) (12000 * Math.sin(2 * Math.PI * 440 * n / 8000.0));
                    // Low byte first, then the high byte: little-endian PCM.
                    buf[offset + i] = (byte) v;
                    buf[offset + i + 1] = (byte) (v >> 8);
                }
                // Counts the bytes returned, so recorded[0] / 2 is the number of samples the app
                // read.
                recorded[0] += size;
                try {
                    // Paces reads to real time: 16000 bytes a second is 8000 two-byte samples, so
                    // a 320-byte read sleeps 20 ms.
                    Thread.sleep(size * 1000L / 16000); // 8000 samples a second
                } catch (InterruptedException e) {
                }
                return size;
            }
        });
        AndroidRenrizaVideoActivity video = AppHarness.openCamera(tabs, "alice:frontdoor");
        assertTrue(frameShown(video));
        final StandInCamera camera = host.cloud.camera("alice:frontdoor");
        View talk = video.findViewById(R.id.TalkbackButton);
        View hold = video.findViewById(R.id.HoldToTalkTextView);
        assertEquals(View.VISIBLE, talk.getVisibility());

        // with the audio off, holding the button only asks for it
        press(talk, MotionEvent.ACTION_DOWN);
        // With audio off, the press only brings the toast and the hold-to-talk label stays hidden.
        assertEquals(video.getString(R.string.open_audio_before_talkback), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, hold.getVisibility());
        press(talk, MotionEvent.ACTION_UP);

        // Audio must be on before talkback will start.
        video.findViewById(R.id.AudioOnOffButton).performClick();
        press(talk, MotionEvent.ACTION_DOWN);
        assertEquals(View.VISIBLE, hold.getVisibility());
        // Snapshot is disabled while talkback runs and enabled again on release.
        assertFalse(video.findViewById(R.id.SnapshotButton).isEnabled());
        // 2048 bytes is four of the 512-byte packets checked below.
        assertTrue("the camera got no talkback", waitFor(() -> camera.talkbackBytes() >= 2048));
        press(talk, MotionEvent.ACTION_UP);
        assertEquals(View.INVISIBLE, hold.getVisibility());
        assertTrue(video.findViewById(R.id.SnapshotButton).isEnabled());

        // G.711, one byte for each 16-bit sample, in whole packets; none once the second after
        // letting go (the rest of the buffered speech) has passed
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The looper idle and the real second let the speech buffered after release reach the
        // camera before counting.
        Thread.sleep(1000);
        long got = camera.talkbackBytes();
        // One byte per sample means the camera can't get more bytes than samples recorded, and
        // whole packets make the count a multiple of 512; e.g. 8192 recorded bytes are 4096
        // samples, so at most 4096 bytes, 8 packets.
        assertTrue(got + " bytes for " + recorded[0] / 2 + " samples", got % 512 == 0 && got <= recorded[0] / 2);
        Thread.sleep(500);
        // No growth over another half second: sending has stopped.
        assertEquals(got, camera.talkbackBytes());
    }

    private static void press(View view, int action) {
        // A touch at (5, 5) with down time 0 and the current uptime; idling then runs whatever the
        // touch handler posted before the test checks views.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 5, 5, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void streamInfoAndDebugOverlay() throws Exception {
        // Set before the live view opens so the video screen reads it at start; commit writes at
        // once.
        PreferenceManager.getDefaultSharedPreferences(host.context).edit().putBoolean("show_hidden_setting", true).commit();
        AndroidRenrizaVideoActivity video = AppHarness.openCamera(tabs, "alice:frontdoor");
        assertTrue(frameShown(video));
        View info = video.findViewById(R.id.camera_view_info_layout);
        // The info panel is hidden until the info button is tapped, and a second tap hides it
        // again.
        assertEquals(View.INVISIBLE, info.getVisibility());
        video.findViewById(R.id.camera_view_info).performClick();
        assertEquals(View.VISIBLE, info.getVisibility());

        // Video comes over the relay server; audio is off because it was never turned on.
        assertEquals(video.getString(R.string.camera_setting_info_connection_server),
                ((TextView) video.findViewById(R.id.camera_setting_video_info_value_text_view)).getText().toString());
        assertEquals(video.getString(R.string.camera_setting_info_connection_off),
                ((TextView) video.findViewById(R.id.camera_setting_audio_info_value_text_view)).getText().toString());
        assertEquals(View.VISIBLE, video.findViewById(R.id.camera_setting_advanced_info_layout).getVisibility());
        // the size of the first frame: the camera's own, or the VGA the app asks for at once
        String size = ((TextView) video.findViewById(R.id.camera_setting_size_info_value_text_view)).getText().toString();
        assertTrue(size, size.matches("320X240|640X480"));
        final TextView quality = (TextView) video.findViewById(R.id.camera_setting_quality_info_value_text_view);
        // Quality shows one digit from 1 to 5 once it is known.
        assertTrue(waitFor(() -> quality.getText().toString().matches("[1-5]")));
        // frame rates: the one set, then what arrives and what the camera makes
        final TextView fps = (TextView) video.findViewById(R.id.camera_setting_FPS_info_value_text_view);
        // A number followed by two numbers in parentheses split by a slash, e.g. "15(14/15)".
        assertTrue(fps.getText().toString(), waitFor(() -> fps.getText().toString().matches("\\d+\\(\\d+/\\d+\\)")));
        // the debug lines list the size of each encoded frame
        final TextView newest = (TextView) video.findViewById(R.id.DebugText10);
        assertEquals(View.VISIBLE, newest.getVisibility());
        // The newest debug line ends in "; Size=" and a positive number with no leading zero.
        assertTrue(waitFor(() -> newest.getText().toString().matches(".*; Size=[1-9]\\d*")));

        video.findViewById(R.id.camera_view_info).performClick();
        assertEquals(View.INVISIBLE, info.getVisibility());
    }
}
