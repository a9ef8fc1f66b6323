/*
 * Shows the live stream of one camera, picked by the "deviceAlias" extra, and offers controls for
 * video and audio on or off, snapshots, recording, talkback, pan/tilt and digital zoom. onResume
 * starts a VideoConnectionManager, and decoded frames then arrive in imageUpdated on a callback
 * thread. From there a bitmap goes through the two-slot m_bmVector to m_runnable on the UI thread,
 * or a YUV frame goes straight to the GL renderer. Audio arrives in audioUpdated and goes to an
 * AudioPlayer, and also to the VideoRecorder while recording. m_avState (video, audio or both)
 * decides which streams run and which buttons show, and the recording flags gate what the three
 * media callbacks write. onPause stops everything, clears the views and buffers, and finishes the
 * activity, so each viewing starts from onCreate again.
 */
package com.renriza.android.androidisecurityplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.media.AsyncPlayer;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renriza.android.view.SlideCameraToggle;
import com.renriza.im.ContactManager;
import com.renriza.im.LimitedBuffer;
import com.renriza.im.MediaConnectionManager;
import com.renriza.im.MediaScanListener;
import com.renriza.im.MediaScanner;
import com.renriza.im.MediaWrapper;
import com.renriza.im.MyGLRenderer;
import com.renriza.im.RecordingListener;
import com.renriza.im.SessionListener;
import com.renriza.im.TalkbackManager;
import com.renriza.mobilesdk.AudioConnectionManager;
import com.renriza.mobilesdk.AudioListener;
import com.renriza.mobilesdk.AudioPlayer;
import com.renriza.mobilesdk.AuthenticationManager;
import com.renriza.mobilesdk.Device;
import com.renriza.mobilesdk.DeviceStatus;
import com.renriza.mobilesdk.DevicesManager;
import com.renriza.mobilesdk.ErrorResponse;
import com.renriza.mobilesdk.ImageListener;
import com.renriza.mobilesdk.LogUtils;
import com.renriza.mobilesdk.VideoConnectionManager;
import com.renriza.mobilesdk.VideoFrameData;
import com.renriza.mobilesdk.VideoRecorder;
import com.renriza.mobilesdk.ViewMode;
import com.renriza.mobilesdk.ViewModes;
import com.renriza.mobilesdk.ViewState;
import com.renriza.mobilesdk.ViewStateForCam;
import com.renriza.util.MyStaticObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The activity itself is the listener for frames, audio, session events, recording results,
 * renderer PTZ transforms, media scans, view-state updates and video start results, so every SDK
 * callback lands in one of the overrides below and shares this instance's fields.
 */
public class AndroidRenrizaVideoActivity extends Activity implements
        ImageListener, AudioListener, SessionListener, RecordingListener,
        MyGLRenderer.OnTransctPTZListener, MediaScanListener,
        DevicesManager.ViewStateUpdateListener,
        VideoConnectionManager.OnVideoStartFinishedListener {
    /**
     * The device being viewed, looked up by alias in onCreate; isCamSidePtzSupported replaces it
     * with a fresh copy from DevicesManager each time it runs for an owned device.
     */
    private Device mDevice;

    /**
     * What codes SmallUIHandler switches on; a code without a case there falls to the default
     * branch and does nothing.
     */
    private static final int SMALLUI_DISMISS_DLG = 1;
    private static final int SMALLUI_SETCONN_TEXT = 2;
    private static final int SMALLUI_SHORT_TOAST = 3;
    private static final int SMALLUI_LONG_TOAST_S = 4;
    private static final int SMALLUI_GOT_KICKOUT = 5;
    private static final int SMALLUI_GOT_VIDEOTYPE = 6;
    private static final int SMALLUI_VIDEO_ANIMATION = 7;

    /**
     * Replaced by a new instance on every startVideo(true); the stop thread started by
     * startVideo(false) clears it only if no newer manager has been assigned meanwhile.
     */
    private VideoConnectionManager videoManager;

    private GestureDetector mGestureDetector = null;
    private ScaleGestureDetector mScaleGestureDetector = null;
    private ImageView m_imgView = null;
    /**
     * Hands decoded bitmaps from imageUpdated on the callback thread to m_runnable on the UI
     * thread; it is erased in onStart and onResume and set to null in onPause.
     */
    private LimitedBuffer m_bmVector = new LimitedBuffer(2, 2);
    private AudioPlayer m_audioPlayer = null;
    private View m_btnPanel = null;
    private ProgressDialog m_runningDlg = null;
    private TextView m_titleTextView = null;
    private TextView m_recTimeTextView = null;
    /**
     * A rolling log of the last ten debug lines; setDebugText drops index 0, shifts the rest down,
     * and appends the newest at index 9.
     */
    private String[] mDebugArray = {"", "", "", "", "", "", "", "", "", ""};
    private int debugSize = 0;
    private static final int AV_VIDEO = 1;
    private static final int AV_AUDIO = 2;
    private static final int AV_BOTH = 3;
    /**
     * Starts as video only; onVideoOffOnClicked and onAudioOnOffClicked move it between the three
     * states, and imageUpdated, updateMenuGui and the snapshot handler all read it.
     */
    private int m_avState = AV_VIDEO;    // Audio / Video / BOTH
    private boolean m_hasMic = false;    // updated from the device capabilities on resume
    /**
     * Screen size in pixels from the display metrics in onCreate; onTouchEvent scales drag
     * distances against it and openPTPanel uses mHeight to size the pan/tilt panel.
     */
    private int mWidth;
    private int mHeight;
    /**
     * Letterboxed view size worked out in videoSizeUpdated and applied to the image, GL and
     * audio-only views.
     */
    private int m_scaleW;
    private int m_scaleH;
    /**
     * Elapsed-realtime of the tap that last showed the button panel; zero means no hide countdown
     * is running, which hideBtnPanel restores.
     */
    private long m_lastTapTime = 0;
    /**
     * Guards mLastYuvFrame between imageUpdated, which overwrites it, and the snapshot handler,
     * which copies it; being static, it is one lock shared by all instances.
     */
    private static final Object m_snapshotLock = new Object();// avoid race condition between snapshot and paint
    private boolean m_isPaused = false;
    private Device.PTZType m_ptzType = Device.PTZType.INVALID;
    private boolean m_showOverlay = true;
    /**
     * Codec value of the most recent frame, UNKNOWN until the first one; it decides when the
     * gesture detectors are built and whether pinch and drag go to the GL path or to the
     * DigitalPTZUtil image-view path.
     */
    private int m_videoType = Device.Codec.UNKNOWN.getValue();
    private boolean m_hasPromptVGAModeToUser = false;
    private boolean m_isRecording = false;
    /**
     * H264 recording writes nothing until a key frame has been seen after recording began;
     * stopRecording clears this so the next recording again waits for a key frame.
     */
    private boolean m_gotKeyFrameForRecording = false;
    /**
     * AsyncPlayer plays the snapshot and record sounds on its own thread, so callers return at
     * once.
     */
    private AsyncPlayer m_soundPlayer = new AsyncPlayer("soundPlayer");
    private VideoRecorder m_videoRecorder = null;
    /**
     * This activity is registered as its listener in onCreate, so each completed scan reports back
     * through scanCompleted.
     */
    private MediaScanner m_mediaScanner = new MediaScanner();

    //for gl render
    private boolean m_isSupportOpenGLES20 = false;
    /**
     * Created only when OpenGL ES 2.0 is available; onResume and onPause forward to it only in
     * that case.
     */
    private GLSurfaceView mGLView = null;
    private MyGLRenderer mGLRender = null;
    /**
     * Latest YUV frame kept for snapshots in GL mode, sized to the incoming yuvSize and reused
     * while the size stays the same.
     */
    private byte[] mLastYuvFrame = null;
    /**
     * Set in videoSizeUpdated; the snapshot handler converts mLastYuvFrame with these dimensions.
     */
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;

    /**
     * The three rates are combined into one label by updateFpsInfoString whenever either fps
     * callback changes them.
     */
    private double m_curFps = 0.0;
    private double m_receivedFps = 0.0;
    private double m_cameraGenFps = 0.0;

    boolean inAppSoundAlert;

    /**
     * Set only by startAudio; audioUpdated drops buffers while it is false.
     */
    private boolean m_isAudioOpen = false;

    /**
     * Handler() binds to the looper of the thread constructing the activity, so recRun is posted
     * back to that same thread.
     */
    private Handler recHandler = new Handler();

    /**
     * This toggles recording. stopRecording clears m_isRecording itself, and the start result
     * decides whether recording is considered on. The record button, disabled by the click
     * handler, is re-enabled afterwards.
     */
    private Runnable recRun = new Runnable() {
        public void run() {
            // ret starts true so the stop branch also refreshes the menu; only a failed start
            // skips updateMenuGui and leaves m_isRecording false.
            boolean ret = true;
            if (m_isRecording) {
                stopRecording();
            } else {
                ret = startRecording();
                m_isRecording = ret;
            }
            if (ret) {
                updateMenuGui();
            }
            // The click handler disables the button before posting this runnable; re-enabling it
            // here closes that window whether starting succeeded or not.
            m_recOnOffBtn.setEnabled(true);
        }
    };

    /**
     * Shown in place of the video views while m_avState is AV_AUDIO.
     */
    private ImageView mAudioOnlyImgView = null;

    /**
     * Touch modes for onTouchEvent: a first finger down sets DRAG and a second pointer sets ZOOM.
     * In ZOOM, events go to the scale detector; otherwise they go to the gesture detector.
     */
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    private int mode = NONE;
    /**
     * Toast wrapper used for both camera-side PTZ feedback and the digital zoom ratio text.
     */
    private PTZToast mPTZToast;
    private int startY;
    private int startX;
    private boolean showHiddenSettings;

    /**
     * A new manager is created for each talkback press and stopped on release.
     */
    public TalkbackManager m_talkbackMng = null;
    /**
     * True while the talkback button is held and for 500 ms after release; audioUpdated skips
     * playback while it is set, and a new press cannot start during that window.
     */
    public boolean m_isTalkbackRecord = false;
    /**
     * Comes from the device mic settings on resume or from hasMicEnabled; while false,
     * updateMenuGui hides the video toggle, audio toggle and talkback buttons.
     */
    private boolean m_isMicEnabled = false;

    private TextView m_holdToTalkTextView = null;
    private boolean m_isTalkbackEnabled = false;

    /**
     * Debounce timestamps: record clicks closer than 2000 ms and snapshot clicks closer than 1000
     * ms to the last accepted one are ignored, and zero lets the first click through.
     */
    private long lastRecordTime = 0;
    private long lastSnapShotTime = 0;

    /**
     * Asset file name that onCreate joins with the partner id and a density folder to find the
     * brand image.
     */
    private String mBrandImage = "brandImage_video.png";

    /**
     * Posted by startRecordTimer with a two-minute delay and removed when recording stops, so it
     * fires only for a recording that reaches the limit.
     */
    private Runnable m_recTimeoutTask = new Runnable() {

        @Override
        public void run() {
            // if current recording is still going on
            if (m_isRecording) {
                Toast.makeText(getApplicationContext(), R.string.stop_record_after_limit, Toast.LENGTH_SHORT).show();
                stopRecording();
            }
        }
    };
    /**
     * Schedules m_recTimeoutTask; it is kept apart from m_oneSecHandler so each task can be
     * removed on its own.
     */
    private Handler m_recHandler = new Handler();

    /**
     * Ticks once a second while recording and formats the count as minutes:seconds with two-digit
     * seconds, so 9 gives "0:09" and 75 gives 1 and 15, or "1:15". It reposts itself until
     * startRecordTimer(false) removes it.
     */
    private Runnable m_oneSecTimeoutTask = new Runnable() {
        @Override
        public void run() {
            m_oneSecCount++;
            int min = m_oneSecCount / 60;
            int sec = m_oneSecCount % 60;
            String str = min + ":";
            if (sec < 10) {
                str += "0" + sec;
            } else {
                str += sec;
            }
            m_recTimeTextView.setText(str);
            // schedule the next tick
            m_oneSecHandler.postDelayed(this, 1000);
        }
    };
    /**
     * Drives the recording clock; startRecordTimer removes pending ticks before posting so two
     * clocks never run at once.
     */
    private Handler m_oneSecHandler = new Handler();

    /**
     * Elapsed recording seconds, reset to zero by startRecordTimer(true).
     */
    private int m_oneSecCount = 0;

    /**
     * Runs on the UI thread through runOnUiThread from imageUpdated and draws the newest buffered
     * bitmap. The digital zoom is reapplied even when the buffer yields null, and any exception
     * from the buffer or the zoom helper is swallowed.
     */
    private Runnable m_runnable = new Runnable() {
        @Override
        public void run() {
            // if m_imgView is not null and current mode is not audio only
            try {
                if (m_imgView != null && m_avState != AV_AUDIO) {
                    Bitmap bm = (Bitmap) m_bmVector.get();
                    if (bm != null) {
                        m_imgView.setImageBitmap(bm);
                    }
                    // keep the digital zoom applied to the shown frame
                    mDigitalPTZ.setScalable(m_imgView, bm, mHeight, mWidth);
                }
            } catch (Exception ex) {
            }
        }
    };

    // refreshes the debug text lines
    private Handler debugHandler = new Handler();
    /**
     * Posted from encodedVideoDataUpdated so setDebugText touches the debug views on the handler's
     * thread, with the debugSize stored just before posting.
     */
    private Runnable mDebugUpdate = new Runnable() {
        public void run() {
            setDebugText(debugSize);
        }
    };

    /**
     * Runs UI work requested from callback threads on the looper of the thread that built it, and
     * holds the activity only through a WeakReference so queued messages don't keep it strongly
     * reachable.
     */
    private static class SmallUIHandler extends Handler {
        WeakReference<AndroidRenrizaVideoActivity> mVideoActivity;

        SmallUIHandler(AndroidRenrizaVideoActivity videoActivity) {
            mVideoActivity = new WeakReference<AndroidRenrizaVideoActivity>(videoActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            AndroidRenrizaVideoActivity videoActivity = mVideoActivity.get();
            switch (msg.what) {
                case SMALLUI_DISMISS_DLG:
                    // Dismiss can throw if the window is already gone; either way the reference is
                    // cleared, which also stops imageUpdated from queuing more dismiss requests on
                    // later frames.
                    if (videoActivity.getRunningDialog() != null) {
                        try {
                            videoActivity.getRunningDialog().dismiss();
                            videoActivity.setRunningDialog(null);
                        } catch (Exception ex) {
                            videoActivity.setRunningDialog(null);
                        }
                    }
                    break;
                case SMALLUI_SHORT_TOAST:
                    // arg1 carries a string resource id, as sent by takeSnapshot.
                    Toast.makeText(videoActivity.getApplicationContext(), msg.arg1, Toast.LENGTH_SHORT).show();
                    break;
                case SMALLUI_LONG_TOAST_S:
                    // obj carries a ready string, as sent by timeout.
                    Toast.makeText(videoActivity.getApplicationContext(), (String) msg.obj, Toast.LENGTH_LONG).show();
                    break;
                case SMALLUI_GOT_KICKOUT:
                    Toast.makeText(videoActivity.getApplicationContext(), R.string.login_from_another_machine_str, Toast.LENGTH_SHORT).show();
                    // Marking the activity paused before finish makes the frame and audio
                    // callbacks drop data while it closes.
                    videoActivity.setPaused(true);
                    videoActivity.finish();
                    break;
                case SMALLUI_GOT_VIDEOTYPE:
                    // Sent by imageUpdated once a codec is known, so the detectors are built on
                    // this handler's thread.
                    videoActivity.initGestureListener();
                    break;
                default:
                    break;
            }
        }
    }

    private SmallUIHandler mSmallUIHandler = new SmallUIHandler(this);

    /**
     * The GestureDetector gets a null handler and ignores multitouch, so double taps are judged on
     * one finger. Several GOT_VIDEOTYPE messages may queue before the first runs; repeats only
     * rebuild the GestureDetector, while the null check keeps a single scale detector, which is
     * never made for PTZ_2 devices.
     */
    public void initGestureListener() {

        mGestureDetector = new GestureDetector(this, new GestureListener(),
                null, true);
        if (m_ptzType != Device.PTZType.PTZ_2 && mScaleGestureDetector == null)
            mScaleGestureDetector = new ScaleGestureDetector(this, new ScaleGestureListener());
    }

    /**
     * Polls once a second: 10 s after the last tap that showed the panel it hides the panel, and
     * it reposts itself only while the activity runs and the overlay is on, so onResume must post
     * it to restart.
     */
    private Runnable m_secondRunnable = new Runnable() {
        @Override
        public void run() {
            // if m_btnPanel is visible and it is not touched for 10 seconds
            if (m_lastTapTime > 0 && SystemClock.elapsedRealtime() - m_lastTapTime > 10000) {
                // hide m_btnPanel
                hideBtnPanel();
            }

            // if the app is not paused
            if (!m_isPaused && m_showOverlay) {
                // run this runnable again after 1 second
                m_btnPanel.postDelayed(m_secondRunnable, 1000);
            }
        }
    };

    /**
     * Toggles the info layout between visible and invisible, refuses to show it while recording,
     * and leaves a GONE layout untouched.
     */
    private View.OnClickListener onInfoClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LinearLayout infoLayout = (LinearLayout) findViewById(R.id.camera_view_info_layout);
            if (infoLayout != null) {
                int infoLayoutVisibility = infoLayout.getVisibility();
                if (infoLayoutVisibility == View.VISIBLE) {
                    infoLayout.setVisibility(View.INVISIBLE);
                } else if (infoLayoutVisibility == View.INVISIBLE && !m_isRecording) {
                    infoLayout.setVisibility(View.VISIBLE);
                    infoLayout.bringToFront();
                }
            }
        }
    };

    /**
     * Cycles the video stream: VIDEO goes to AUDIO by stopping video and starting audio, AUDIO
     * goes to BOTH by restarting video, and BOTH goes back to AUDIO. Leaving BOTH for VIDEO is
     * done by the audio button instead.
     */
    private View.OnClickListener onVideoOffOnClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // if current mode is video only
                if (m_avState == AV_VIDEO) {
                    // close video and open audio
                    startVideo(false);
                    startAudio(true);
                    m_avState = AV_AUDIO;
                    if (m_isSupportOpenGLES20)
                        mGLView.setVisibility(View.GONE);
                    m_imgView.setVisibility(View.GONE);
                    updateMenuGui();
                    mAudioOnlyImgView.setVisibility(View.VISIBLE);
                    mVideoInfoValueTextView.setText(R.string.camera_setting_info_connection_off);
                    mSmallUIHandler.sendMessage(mSmallUIHandler.obtainMessage(SMALLUI_SETCONN_TEXT));
                }
                // if current mode is audio only
                else if (m_avState == AV_AUDIO) {
                    // if the running dialog is null
                    if (m_runningDlg == null) {
                        // start to show running dialog
                        showLoadingDialog();
                    }
                    // open video (leave audio open)
                    m_avState = AV_BOTH;
                    // m_avState is already AV_BOTH here, so imageUpdated, which drops frames in
                    // AV_AUDIO, accepts the first frames of the new stream; the loading dialog
                    // shown above is dismissed by that first frame.
                    startVideo(true);
                    updateMenuGui();
                    if (m_isSupportOpenGLES20)
                        mGLView.setVisibility(View.VISIBLE);
                    m_imgView.setVisibility(View.VISIBLE);
                    mAudioOnlyImgView.setVisibility(View.GONE);
                }
                // if current mode is both video and audio
                else if (m_avState == AV_BOTH) {
                    // close video (leave audio open)
                    startVideo(false);
                    m_avState = AV_AUDIO;
                    m_imgView.setVisibility(View.GONE);
                    if (m_isSupportOpenGLES20)
                        mGLView.setVisibility(View.GONE);
                    updateMenuGui();
                    mAudioOnlyImgView.setVisibility(View.VISIBLE);
                    mVideoInfoValueTextView.setText(R.string.camera_setting_info_connection_off);
                    mSmallUIHandler.sendMessage(mSmallUIHandler.obtainMessage(SMALLUI_SETCONN_TEXT));
                }
            } catch (Exception ex) {
            }
        }
    };

    /**
     * Saves the current frame unless in audio-only mode. With H264 decoded for GL it copies the
     * last YUV frame and converts it to ARGB at the video size, so 640x480 needs 307200 ints;
     * otherwise it takes the bitmap shown in the image view.
     */
    private View.OnClickListener onSnapshotClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (m_avState == AV_AUDIO) {
                return;
            }
            try {
                long currentTime = System.currentTimeMillis();
                // A zero timestamp lets the first snapshot through; later ones need more than 1000
                // ms since the last accepted click.
                if (lastSnapShotTime == 0 || currentTime - lastSnapShotTime > 1000) {
                    lastSnapShotTime = System.currentTimeMillis();
                    //soft decode and soft gesture
                    if (m_videoType == Device.Codec.H264.getValue() && m_isSupportOpenGLES20) {
                        byte[] lastYuvFrame = null;
                        // Only the copy happens under the lock, so imageUpdated waits briefly and
                        // the slower color conversion runs on the private copy.
                        synchronized (m_snapshotLock) {
                            if (mLastYuvFrame != null) {
                                lastYuvFrame = new byte[mLastYuvFrame.length];
                                System.arraycopy(mLastYuvFrame, 0, lastYuvFrame, 0, mLastYuvFrame.length);
                            }
                        }
                        if (lastYuvFrame != null) {
                            int[] argb32 = new int[mVideoWidth * mVideoHeight];
                            MediaWrapper.Yuv420PToArgb(mVideoWidth, mVideoHeight, lastYuvFrame, lastYuvFrame.length, argb32);
                            Bitmap bm = Bitmap.createBitmap(argb32, mVideoWidth,
                                    mVideoHeight, Bitmap.Config.ARGB_8888);
                            takeSnapshot(bm);
                        }
                    } else {
                        BitmapDrawable drawable = (BitmapDrawable) m_imgView
                                .getDrawable();
                        takeSnapshot(drawable.getBitmap());
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Accepts a click only if more than 2000 ms passed since the last accepted one. The toast
     * names the state being entered, and the button is disabled until recRun, posted to run on a
     * later loop turn, re-enables it.
     */
    private View.OnClickListener onRecOnOffClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {

                Long currentTime = System.currentTimeMillis();
                LogUtils.println("time since last valid click: " + (currentTime - lastRecordTime));

                if (lastRecordTime == 0 || currentTime - lastRecordTime > 2000) {
                    lastRecordTime = currentTime;
                    if (m_isRecording) {
                        Toast.makeText(getApplicationContext(), R.string.recording_is_off, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.recording_is_on, Toast.LENGTH_SHORT).show();
                    }
                    m_recOnOffBtn.setEnabled(false);
                    recHandler.post(recRun);
                }
            } catch (Exception ex) {
            }
        }
    };

    /**
     * VIDEO goes to BOTH only when the mic is enabled; with a mic present but disabled it shows a
     * toast instead. AUDIO stays as is, and BOTH drops audio back to VIDEO and marks the audio
     * connection off.
     */
    private View.OnClickListener onAudioOnOffClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if (m_avState == AV_VIDEO) {
                    if (m_isMicEnabled) {
                        // open audio (leave video open)
                        startAudio(true);
                        m_avState = AV_BOTH;
                    } else if (m_hasMic) {
                        Toast.makeText(getApplicationContext(), R.string.AudioIsOffAlertMessage, Toast.LENGTH_SHORT).show();
                    }
                } else if (m_avState == AV_AUDIO) {
                    // if current mode is audio only, don't do anything
                } else if (m_avState == AV_BOTH) {
                    // close audio (leave video open)
                    startAudio(false);
                    m_avState = AV_VIDEO;
                    mAudioInfoValueTextView.setText(R.string.camera_setting_info_connection_off);
                }
                // update the image buttons on the button panel
                updateMenuGui();
            } catch (Exception ex) {
            }
        }
    };


    /**
     * Opens or closes the pan/tilt panel; a panel in GONE state matches neither branch and stays
     * as it is.
     */
    private View.OnClickListener onPTPanelOnOffClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // toggle the pan/tilt panel
            if (View.INVISIBLE == m_PTPanelLayout.getVisibility()) {
                openPTPanel(true);
            } else if (m_PTPanelLayout.getVisibility() == View.VISIBLE) {
                openPTPanel(false);
            }
        }
    };

    /**
     * Press-and-hold talkback. On down, in video-only mode it only shows a toast, choosing the
     * text by whether the mic is enabled. Otherwise it starts a TalkbackManager for the device and
     * disables and dims the other controls. On up it stops talkback, restores the controls and
     * clears the talk flag 500 ms later.
     */
    private View.OnTouchListener onTalkbackTouched = new View.OnTouchListener() {
        @Override
        @SuppressLint({"NewApi", "ClickableViewAccessibility"})
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // if current mode is video only
                if (m_avState == AV_VIDEO) {
                    int messageStrId = R.string.AudioIsOffAlertMessage;
                    if (m_isMicEnabled)
                        messageStrId = R.string.open_audio_before_talkback;
                    Toast.makeText(getApplicationContext(), messageStrId, Toast.LENGTH_SHORT)
                            .show();
                } else if (!m_isTalkbackRecord && mDevice != null) {
                    m_isTalkbackRecord = true;
                    if (m_talkbackMng != null) {
                        m_talkbackMng = null;
                    }
                    m_talkbackMng = new TalkbackManager(mDevice.getDeviceAlias());
                    m_talkbackMng.start();
                    m_bambinoBtn.setEnabled(false);
                    m_bambinoBtn.setClickable(false);
                    m_videoOffOnBtn.setEnabled(false);
                    m_videoOffOnBtn.setClickable(false);
                    m_snapshotBtn.setEnabled(false);
                    m_snapshotBtn.setClickable(false);
                    m_recOnOffBtn.setEnabled(false);
                    m_recOnOffBtn.setClickable(false);
                    m_audioOnOffBtn.setEnabled(false);
                    m_audioOnOffBtn.setClickable(false);
                    mInfoButton.setEnabled(false);
                    mInfoButton.setClickable(false);

                    openPTPanel(false);
                    m_ptPanelBtn.setEnabled(false);
                    m_ptPanelBtn.setClickable(false);
                    m_ptPanelBtn.setTextColor(getResources().getColor(R.color.renriza_white_alpha_80));
                    // ImageView.setImageAlpha is missing on older platform levels; the
                    // NoSuchMethodError path falls back to the int setAlpha and leaves the info
                    // button's alpha unchanged.
                    try {
                        m_bambinoBtn.setImageAlpha(128);
                        m_videoOffOnBtn.setImageAlpha(128);
                        m_snapshotBtn.setImageAlpha(128);
                        m_recOnOffBtn.setImageAlpha(128);
                        m_audioOnOffBtn.setImageAlpha(128);
                        mInfoButton.setAlpha(0.5f);
                    } catch (NoSuchMethodError ex) {
                        m_bambinoBtn.setAlpha(128);
                        m_videoOffOnBtn.setAlpha(128);
                        m_snapshotBtn.setAlpha(128);
                        m_recOnOffBtn.setAlpha(128);
                        m_audioOnOffBtn.setAlpha(128);
                    }

                    m_holdToTalkTextView.setVisibility(LinearLayout.VISIBLE);
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                if (m_isTalkbackRecord) {
                    // clear the talkback flag after a short delay
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            m_isTalkbackRecord = false;
                        }
                    }, 500);

                    m_holdToTalkTextView.setVisibility(LinearLayout.INVISIBLE);

                    if (m_talkbackMng != null) {
                        m_talkbackMng.stop();
                    }
                    m_bambinoBtn.setEnabled(true);
                    m_bambinoBtn.setClickable(true);
                    m_videoOffOnBtn.setEnabled(true);
                    m_videoOffOnBtn.setClickable(true);
                    m_snapshotBtn.setEnabled(true);
                    m_snapshotBtn.setClickable(true);
                    m_recOnOffBtn.setEnabled(true);
                    m_recOnOffBtn.setClickable(true);
                    m_audioOnOffBtn.setEnabled(true);
                    m_audioOnOffBtn.setClickable(true);
                    mInfoButton.setEnabled(true);
                    mInfoButton.setClickable(true);

                    m_ptPanelBtn.setEnabled(true);
                    m_ptPanelBtn.setClickable(true);
                    m_ptPanelBtn.setTextColor(Color.WHITE);
                    try {
                        m_bambinoBtn.setImageAlpha(255);
                        m_videoOffOnBtn.setImageAlpha(255);
                        m_snapshotBtn.setImageAlpha(255);
                        m_recOnOffBtn.setImageAlpha(255);
                        m_audioOnOffBtn.setImageAlpha(255);
                        mInfoButton.setAlpha(1.0f);
                    } catch (NoSuchMethodError ex) {
                        m_bambinoBtn.setAlpha(255);
                        m_videoOffOnBtn.setAlpha(255);
                        m_snapshotBtn.setAlpha(255);
                        m_recOnOffBtn.setAlpha(255);
                        m_audioOnOffBtn.setAlpha(255);
                    }
                }
            }
            // event is not consumed
            return false;
        }
    };

    /**
     * The manager's timeout is in seconds, since startVideo set it as minutes times 60;
     * promptVideoTimeout turns it back into minutes for the message.
     */
    @Override
    public void onVideoStartSucceeded() {
        LogUtils.println("onVideoStartSucceeded ------ ");
        int timeout = videoManager.getVideoTimeout();
        promptVideoTimeout(timeout);
    }

    /**
     * The dialog is shown through runOnUiThread because this callback may arrive off the UI
     * thread; its OK button finishes the activity.
     */
    @Override
    public void onVideoStartFailed() {
        LogUtils.println("onVideoStartFailed ------ ");
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(AndroidRenrizaVideoActivity.this);
        dialogBuilder.setMessage(R.string.conn_cannot_be_established);

        dialogBuilder.setPositiveButton(R.string.ok_button_title, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                AndroidRenrizaVideoActivity.this.finish();
            }
        });
        AndroidRenrizaVideoActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialogBuilder.create().show();
            }
        });
    }

    @Override
    @SuppressLint({"DefaultLocale", "ShowToast"})
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        // reqGlEsVersion keeps the major version in the upper 16 bits, so 0x20000 or more means
        // OpenGL ES 2.0 or later, which picks the GL layout and renderer.
        m_isSupportOpenGLES20 = configurationInfo.reqGlEsVersion >= 0x20000;
        // Without an alias, or with one that DevicesManager doesn't know, the activity finishes
        // before any view is bound, and every later step depends on mDevice being set here.
        String curDeviceAlias = getIntent().getExtras().getString("deviceAlias");
        if (curDeviceAlias == null) {
            LogUtils.println("ERROR: deviceAlias is NULL !!!!!!!!!!!");
            finish();
        } else {
            mDevice = DevicesManager.getInstance().getDeviceByAlias(curDeviceAlias);
            if (mDevice == null) {
                LogUtils.println("ERROR: Can't find VideoDeviceInfo for alias:" + curDeviceAlias);
                finish();
            } else {
                try {
                    LogUtils.println("Video onCreate ----:" + (savedInstanceState == null ? "null" : savedInstanceState.toString()));

                    if (m_isSupportOpenGLES20) {
                        setContentView(R.layout.video_opengl);
                        mGLView = (GLSurfaceView) findViewById(R.id.OpenGLView);
                        if (mGLView != null) {
                            mGLView.setEGLContextClientVersion(2);
                            mGLRender = new MyGLRenderer();
                            // The renderer calls back into transctPTZ on this activity to apply
                            // the digital pan/zoom offset.
                            mGLRender.setmCallback(this);
                            mGLView.setRenderer(mGLRender);
                        }
                    } else
                        setContentView(R.layout.video);
                    m_mediaScanner.setMediaScanListener(this);

                    m_btnPanel = findViewById(R.id.BtnPanel);
                    mPTZToast = new PTZToast(this);
                    // Created here so onStop can cancel it.
                    zoomRatioToast = Toast.makeText(this, "", Toast.LENGTH_LONG);
                    zoomRatioToast.setGravity(Gravity.TOP | Gravity.LEFT, 20, 20);

                    m_imgView = (ImageView) findViewById(R.id.VideoImageView);
                    m_PTPanelLayout = (RelativeLayout) findViewById(R.id.PTPanelLayout);
                    m_topPTBtn = (Button) findViewById(R.id.TopPTBtn);
                    m_topPTBtn.setTypeface(MyStaticObject.getRenrizaFonts());
                    m_topPTBtn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            performPTBottonClick(PTZActionType.PTZ_ACTION_UP);

                        }
                    });
                    m_leftPTBtn = (Button) findViewById(R.id.LeftPTBtn);
                    m_leftPTBtn.setTypeface(MyStaticObject.getRenrizaFonts());
                    m_leftPTBtn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            performPTBottonClick(PTZActionType.PTZ_ACTION_LEFT);
                        }
                    });
                    m_bottomPTBtn = (Button) findViewById(R.id.BottomPTBtn);
                    m_bottomPTBtn.setTypeface(MyStaticObject.getRenrizaFonts());
                    m_bottomPTBtn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            performPTBottonClick(PTZActionType.PTZ_ACTION_DOWN);
                        }
                    });
                    m_rightPTBtn = (Button) findViewById(R.id.RightPTBtn);
                    m_rightPTBtn.setTypeface(MyStaticObject.getRenrizaFonts());
                    m_rightPTBtn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            performPTBottonClick(PTZActionType.PTZ_ACTION_RIGHT);
                        }
                    });
                    m_ptPanelBtn = (Button) findViewById(R.id.PTPanelButton);
                    m_ptPanelBtn.setTypeface(MyStaticObject.getRenrizaFonts());
                    m_ptPanelBtn.setOnClickListener(onPTPanelOnOffClicked);

                    mAudioOnlyImgView = (ImageView) findViewById(R.id.AudioModeImageView);

                    mVideoInfoValueTextView = (TextView) findViewById(R.id.camera_setting_video_info_value_text_view);
                    mAudioInfoValueTextView = (TextView) findViewById(R.id.camera_setting_audio_info_value_text_view);
                    mFPSInfoValueTextView = (TextView) findViewById(R.id.camera_setting_FPS_info_value_text_view);
                    mQualityInfoValueTextView = (TextView) findViewById(R.id.camera_setting_quality_info_value_text_view);
                    mSizeInfoValueTextView = (TextView) findViewById(R.id.camera_setting_size_info_value_text_view);
                    mAdvancedInfoLayout = (LinearLayout) findViewById(R.id.camera_setting_advanced_info_layout);
                    mVideoInfoValueTextView.setText(R.string.camera_setting_info_connection_off);
                    mAudioInfoValueTextView.setText(R.string.camera_setting_info_connection_off);
                    mDebugText1 = (TextView) findViewById(R.id.DebugText1);
                    mDebugText2 = (TextView) findViewById(R.id.DebugText2);
                    mDebugText3 = (TextView) findViewById(R.id.DebugText3);
                    mDebugText4 = (TextView) findViewById(R.id.DebugText4);
                    mDebugText5 = (TextView) findViewById(R.id.DebugText5);
                    mDebugText6 = (TextView) findViewById(R.id.DebugText6);
                    mDebugText7 = (TextView) findViewById(R.id.DebugText7);
                    mDebugText8 = (TextView) findViewById(R.id.DebugText8);
                    mDebugText9 = (TextView) findViewById(R.id.DebugText9);
                    mDebugText10 = (TextView) findViewById(R.id.DebugText10);

                    // Kept in a field because takeSnapshot, startRecording and stopRecording read
                    // the sound-effects setting from it.
                    prefs = PreferenceManager.getDefaultSharedPreferences(this);
                    showHiddenSettings = prefs.getBoolean("show_hidden_setting", false);

                    // The hidden-settings preference shows or hides the advanced info panel and
                    // all ten debug lines together, and encodedVideoDataUpdated feeds the debug
                    // lines only when it is on.
                    if (showHiddenSettings) {
                        mAdvancedInfoLayout.setVisibility(View.VISIBLE);
                        mDebugText1.setVisibility(View.VISIBLE);
                        mDebugText2.setVisibility(View.VISIBLE);
                        mDebugText3.setVisibility(View.VISIBLE);
                        mDebugText4.setVisibility(View.VISIBLE);
                        mDebugText5.setVisibility(View.VISIBLE);
                        mDebugText6.setVisibility(View.VISIBLE);
                        mDebugText7.setVisibility(View.VISIBLE);
                        mDebugText8.setVisibility(View.VISIBLE);
                        mDebugText9.setVisibility(View.VISIBLE);
                        mDebugText10.setVisibility(View.VISIBLE);
                    } else {
                        mAdvancedInfoLayout.setVisibility(View.GONE);
                        mDebugText1.setVisibility(View.GONE);
                        mDebugText2.setVisibility(View.GONE);
                        mDebugText3.setVisibility(View.GONE);
                        mDebugText4.setVisibility(View.GONE);
                        mDebugText5.setVisibility(View.GONE);
                        mDebugText6.setVisibility(View.GONE);
                        mDebugText7.setVisibility(View.GONE);
                        mDebugText8.setVisibility(View.GONE);
                        mDebugText9.setVisibility(View.GONE);
                        mDebugText10.setVisibility(View.GONE);
                    }

                    // The static flag and offsets in DigitalPTZUtil start from a clean state, and
                    // the instance shares the renderer's vertex array, which onTouchEvent reads to
                    // bound drags.
                    DigitalPTZUtil.isDigitalPTZ = false;
                    mDigitalPTZ = new DigitalPTZUtil();
                    mDigitalPTZ.setCoordVertices(MyGLRenderer.getCoordVertices());

                    DisplayMetrics metrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    mHeight = metrics.heightPixels;
                    mWidth = metrics.widthPixels;

                    m_ptzType = mDevice.getPTZType();
                    Log.i("ptz", String.valueOf(m_ptzType));
                    DeviceStatus deviceStatus = mDevice.getStatus();
                    // The pan/tilt button appears only for an online device with camera-side PTZ
                    // and a type other than PTZ_2; in the supported PTZ_2 case the layout's own
                    // visibility is kept.
                    if (deviceStatus.isOnline() && isCamSidePtzSupported()) {
                        if (m_ptzType != Device.PTZType.PTZ_2)
                            m_ptPanelBtn.setVisibility(View.VISIBLE);
                    } else {
                        m_ptPanelBtn.setVisibility(View.GONE);
                    }

                    m_recView = (ImageView) findViewById(R.id.RecImageView);
                    m_recTimeTextView = (TextView) findViewById(R.id.RecTimerTextView);

                    mInfoButton = (TextView) findViewById(R.id.camera_view_info);
                    mInfoButton.setOnClickListener(onInfoClicked);

                    m_titleTextView = (TextView) findViewById(R.id.VideoTitleTextView);
                    m_bambinoBtn = (ImageButton) findViewById(R.id.BambinoBtn);

                    slideMultiCamToggle = (SlideCameraToggle) findViewById(R.id.SlideMultiCameraToggle);

                    m_videoOffOnBtn = (ImageButton) findViewById(R.id.VideoOffOnButton);
                    m_videoOffOnBtn.setOnClickListener(onVideoOffOnClicked);
                    m_snapshotBtn = (ImageButton) findViewById(R.id.SnapshotButton);
                    m_snapshotBtn.setOnClickListener(onSnapshotClicked);
                    m_recOnOffBtn = (ImageButton) findViewById(R.id.RecordOnOffButton);
                    m_recOnOffBtn.setOnClickListener(onRecOnOffClicked);
                    m_audioOnOffBtn = (ImageButton) findViewById(R.id.AudioOnOffButton);
                    m_audioOnOffBtn.setOnClickListener(onAudioOnOffClicked);
                    m_talkbackBtn = (ImageButton) findViewById(R.id.TalkbackButton);
                    m_talkbackBtn.setOnTouchListener(onTalkbackTouched);

                    m_holdToTalkTextView = (TextView) findViewById(R.id.HoldToTalkTextView);
                    m_holdToTalkTextView.setText(R.string.hold_to_talk);
                    m_holdToTalkTextView.setVisibility(LinearLayout.INVISIBLE);

                    // Talkback needs the viewer to own the device and the device to report a
                    // speaker that supports talkback; m_isTalkbackEnabled lets updateMenuGui keep
                    // the button hidden otherwise.
                    boolean isOwner = DevicesManager.getInstance().isDeviceMine(mDevice);
                    if (isOwner &&
                            mDevice.getCapabilities().getSpeakerCapabilities() != null &&
                            mDevice.getCapabilities().getSpeakerCapabilities().isTalkbackSupported()) {
                        m_isTalkbackEnabled = true;
                        m_talkbackBtn.setVisibility(View.VISIBLE);
                    } else {
                        m_talkbackBtn.setVisibility(View.GONE);
                    }

                    m_recView.setVisibility(ImageView.INVISIBLE);
                    m_recTimeTextView.setVisibility(LinearLayout.INVISIBLE);
                    m_hasPromptVGAModeToUser = false;

                    // The lower-cased partner id is the first folder of the brand image asset
                    // path.
                    String partnerId = mDevice.getHardware().getPartnerId();
                    partnerId = partnerId.toLowerCase();

                    getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    String brandImageLoction;
                    // Density picks the folder: 480 dpi or more gives xxhdpi, 320 or more xhdpi,
                    // 240 or more hdpi, and anything lower mdpi, so a 420 dpi screen loads from
                    // the xhdpi folder.
                    if (metrics.densityDpi >= 480) {
                        brandImageLoction = partnerId + "/xxhdpi/" + mBrandImage;
                    } else if (metrics.densityDpi >= 320) {
                        brandImageLoction = partnerId + "/xhdpi/" + mBrandImage;
                    } else if (metrics.densityDpi >= 240) {
                        brandImageLoction = partnerId + "/hdpi/" + mBrandImage;
                    } else {
                        brandImageLoction = partnerId + "/mdpi/" + mBrandImage;
                    }

                    LogUtils.println("AndroidRenrizaVideoActivity: onCreate: brandImageLoction = " + brandImageLoction);

                    ImageView videoBrandImage = (ImageView) findViewById(R.id.VideoBrandImage);
                    try {
                        // If no asset matches, the IOException is ignored and the brand view keeps
                        // whatever the layout gave it.
                        InputStream is = getAssets().open(brandImageLoction);
                        Bitmap brandBitmap = BitmapFactory.decodeStream(is);
                        videoBrandImage.setImageBitmap(brandBitmap);
                        is.close();
                    } catch (IOException e) {
                        // cannot find matched image
                    }

                    // The loading dialog stays up until the first frame in imageUpdated requests
                    // its dismissal, and the keep-screen-on flag holds the display awake during
                    // viewing.
                    showLoadingDialog();
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Clears any bitmaps left in the buffer so an old frame isn't drawn on return.
        if (m_bmVector != null) {
            m_bmVector.eraseAll();
        }
        updateMenuGui();
        checkIsOwner();
        LogUtils.println("Video onStart -----");
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyStaticObject.setAppInForeground(true);
        // Session events such as a remote logout reach loggedOut only while this activity is in
        // front; onPause removes the listener.
        if (ContactManager.getInstance() != null)
            ContactManager.getInstance().setSessionListener(this);
        try {
            if (m_isSupportOpenGLES20)
                mGLView.onResume();
            // A missing or logged-out session finishes the activity, although the rest of this
            // method still runs.
            if (AuthenticationManager.getInstance() == null || !AuthenticationManager.getInstance().isLoggedIn()) {
                LogUtils.println("Video onResume Going to quit process due to !loggedIn");
                finish();
            }

            m_isPaused = false;
            m_hasPromptVGAModeToUser = false;
            m_bmVector.eraseAll();
            if (mDevice != null) {
                // m_hasMic is true when the device reports mic capabilities, and the enabled flag
                // is refreshed only then; otherwise it keeps the false value onPause left.
                m_hasMic = mDevice.getCapabilities().getMicCapabilities() == null ? false : true;
                if (m_hasMic) {
                    m_isMicEnabled = mDevice.getSettings().getMicSettings().isEnabled();
                }
            }
            // Each resume opens a new video connection, since onPause stopped the previous one.
            startVideo(true);
            updateMenuGui();
            checkIsOwner();
            if (m_showOverlay) {
                m_btnPanel.postDelayed(m_secondRunnable, 1000);
            }
            // onCreate already shows a dialog before the first resume, so a second one is only
            // created when none is showing.
            if (m_runningDlg == null) {
                showLoadingDialog();
            }

            LogUtils.println("Video onResume -----");
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * Tears down in order: recording and its timers, then audio, then video, then the dialog. It
     * then clears the views and buffers and finishes, so leaving the foreground ends this viewing.
     */
    @Override
    protected void onPause() {
        super.onPause();
        MyStaticObject.setAppInForeground(false);
        if (ContactManager.getInstance() != null)
            ContactManager.getInstance().setSessionListener(null);
        try {
            if (m_isRecording) {
                stopRecording();
            }
            startRecordTimer(false);
            // Setting paused first makes frame and audio callbacks still in flight drop their data
            // while the streams stop.
            m_isPaused = true;
            m_hasMic = false;
            m_isMicEnabled = false;
            if (m_avState == AV_AUDIO || m_avState == AV_BOTH) {
                startAudio(false);
            }
            startVideo(false);
            if (m_runningDlg != null) {
                try {
                    m_runningDlg.dismiss();
                    m_runningDlg = null;
                } catch (Exception ex) {
                    m_runningDlg = null;
                }
            }
            m_imgView = null;
            m_bmVector = null;
            m_audioPlayer = null;
            mAudioOnlyImgView = null;
            if (m_isSupportOpenGLES20)
                mGLView.onPause();
            LogUtils.println("Video onPause -----");
        } catch (Exception ex) {
        }
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        m_isPaused = true;
        // Resets the shared zoom index and static digital PTZ state so the next viewing starts
        // unzoomed.
        MyStaticObject.setZoomRateIndex(0);
        DigitalPTZUtil.resetPTZ();
        zoomRatioToast.cancel();
        mPTZToast.cancel();
        LogUtils.println("Video onStop -----");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtils.println("Video onDestroy -----");
    }

    /**
     * Maps the connection type code to a label: 0 is server, 8 P2P RTP, 9 P2P RTP with AES, 2 P2P
     * local, and any other value shows off. It runs on the UI thread because the callback may not.
     */
    @Override
    public void videoConnTypeUpdated(int connectionType) {
        final int connType = connectionType;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int resId = R.string.camera_setting_info_connection_off;
                if (connType == 0) {
                    resId = R.string.camera_setting_info_connection_server;
                } else if (connType == 8) {
                    resId = R.string.camera_setting_info_connection_p2p_rtp;
                } else if (connType == 9) {
                    resId = R.string.camera_setting_info_connection_p2p_rtpaes;
                } else if (connType == 2) {
                    resId = R.string.camera_setting_info_connection_p2p_local;
                }
                mVideoInfoValueTextView.setText(resId);
            }
        });
    }

    /**
     * The flag is stored whatever the source, but the menu is refreshed only when the source id
     * matches this device's alias, ignoring case.
     */
    @Override
    public void hasMicEnabled(String srcId, boolean hasMic) {
        try {
            m_isMicEnabled = hasMic;
            String s = mDevice == null ? null : mDevice.getDeviceAlias();
            if (s != null && s.equalsIgnoreCase(srcId)) {
                updateMenuGui();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * On the connection's viewing timeout it stops audio and video, drops the dialog, and queues
     * the timeout toast through the handler, since it may run off the UI thread, before finishing.
     */
    @Override
    public void timeout() {
        try {
            LogUtils.println("timeout");
            if (m_avState == AV_AUDIO || m_avState == AV_BOTH) {
                startAudio(false);
            }
            startVideo(false);
            if (m_runningDlg != null) {
                try {
                    m_runningDlg.dismiss();
                    m_runningDlg = null;
                } catch (Exception ex) {
                    m_runningDlg = null;
                }
            }
            mSmallUIHandler.sendMessage(mSmallUIHandler.obtainMessage(SMALLUI_LONG_TOAST_S, getString(R.string.video_timeout_message)));
            m_isPaused = true;
            finish();
        } catch (Exception ex) {
        }
    }

    @Override
    public void notReceivingForTooLong(long ms) {
        // nothing has been received for too long: bad connection
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), R.string.bad_conn, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    @SuppressLint("NewApi")
    public void videoSizeUpdated(int width, int height) {

        // Fits the video inside the screen keeping its aspect ratio. With a 1920x1080 screen
        // (1.78) and 640x480 video (1.33) the screen is wider, so the height stays 1080 and the
        // width becomes 1440. A 1080x1920 screen gives width 1080 and height 810. Zero dimensions
        // fall back to 4:3.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        Point size = new Point();

        //if height == 0 or width == 0, the video aspect ratio always 4:3
        float videoAspectRatio = (height != 0 && width != 0) ? (float) width / height : 4f / 3f;

        int screenWidth;
        int screenHeight;
        // Display.getSize is missing on older platform levels; the NoSuchMethodError path reads
        // the older width and height getters.
        try {
            display.getSize(size);
            screenWidth = size.x;
            screenHeight = size.y;
        } catch (NoSuchMethodError e) {
            screenWidth = display.getWidth();
            screenHeight = display.getHeight();
        }
        float screenAspectRatio = (float) screenWidth / screenHeight;

        if (screenAspectRatio > videoAspectRatio) {
            m_scaleH = screenHeight;
            m_scaleW = (int) (m_scaleH * videoAspectRatio);
        } else if (screenAspectRatio < videoAspectRatio) {
            m_scaleW = screenWidth;
            m_scaleH = (int) (m_scaleW / videoAspectRatio);
        } else {
            m_scaleH = screenHeight;
            m_scaleW = screenWidth;
        }

        // Stored for the info label and for converting GL-mode snapshots, which have no bitmap of
        // their own.
        mVideoWidth = width;
        mVideoHeight = height;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSizeInfoValueTextView.setText(mVideoWidth + "X" + mVideoHeight);
                if (m_imgView != null) {
                    ViewGroup.LayoutParams params = m_imgView.getLayoutParams();
                    params.width = m_scaleW;
                    params.height = m_scaleH;
                    m_imgView.setLayoutParams(params);
                }
                if (m_isSupportOpenGLES20 && mGLView != null) {
                    ViewGroup.LayoutParams params = mGLView.getLayoutParams();
                    params.width = m_scaleW;
                    params.height = m_scaleH;
                    mGLView.setLayoutParams(params);
                }
                if (mAudioOnlyImgView != null) {
                    ViewGroup.LayoutParams params = mAudioOnlyImgView.getLayoutParams();
                    params.width = m_scaleW;
                    params.height = m_scaleH;
                    mAudioOnlyImgView.setLayoutParams(params);
                }
            }
        });
    }

    @Override
    public void vbrFPSUpdated(double fps) {
        m_curFps = fps;
        updateFpsInfoString();
    }

    @Override
    public void vbrQualityUpdated(final int quality) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (quality >= 0) {
                    mQualityInfoValueTextView.setText(Integer.toString(quality));
                } else {
                    mQualityInfoValueTextView.setText("");
                }
            }
        });
    }

    @Override
    public void vbrRealFPSChanged(double receivedFps, double cameraGenFps) {
        m_receivedFps = receivedFps;
        m_cameraGenFps = cameraGenFps;
        updateFpsInfoString();
    }

    /**
     * Builds the FPS label: with current 15.4, received 14.6 and camera 15.0 it reads "15(15/15)";
     * with no received rate only "15"; and with no current rate it is empty.
     */
    private void updateFpsInfoString() {
        String str = "";
        if (m_curFps > 0) {
            if (m_receivedFps > 0) {
                str = String.format(Locale.getDefault(), "%.0f(%.0f/%.0f)", m_curFps, m_receivedFps, m_cameraGenFps);
            } else {
                str = String.format(Locale.getDefault(), "%.0f", m_curFps);
            }
        }
        final String infoStr = str;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mFPSInfoValueTextView.setText(infoStr);
            }
        });
    }

    @Override
    public void audioConnTypeUpdated(int connectionType) {
        final int connType = connectionType;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A callback arriving after startAudio(false) cleared the manager leaves the audio
                // label alone.
                if (mAudioConnectionManager != null) {
                    int resId = R.string.camera_setting_info_connection_off;
                    if (connType == 0) {
                        resId = R.string.camera_setting_info_connection_server;
                    } else if (connType == 8) {
                        resId = R.string.camera_setting_info_connection_p2p_rtp;
                    } else if (connType == 9) {
                        resId = R.string.camera_setting_info_connection_p2p_rtpaes;
                    } else if (connType == 2) {
                        resId = R.string.camera_setting_info_connection_p2p_local;
                    }
                    mAudioInfoValueTextView.setText(resId);
                }
            }
        });
    }

    /**
     * Drops audio while paused or with audio closed. While recording it hands the byte buffer to
     * the recorder, and it rebuilds the player when the 8K flag of the stream changes, so a switch
     * in sample rate gets a matching player.
     */
    @Override
    public void audioUpdated(short[] sbuffer, byte[] bbuffer, int len, boolean is8K) {
        try {
            // if current activity is not paused
            if (!m_isPaused && m_isAudioOpen) {
                if (m_isRecording) {
                    m_videoRecorder.recordAudio(bbuffer, 0, len);
                }
                if (m_audioPlayer == null || (m_audioPlayer != null && m_audioPlayer.is8K() != is8K)) {
                    m_audioPlayer = null;
                    m_audioPlayer = new AudioPlayer(is8K);
                }
                // don't play received audio while talking back
                if (!m_isTalkbackRecord) {
                    m_audioPlayer.write(sbuffer, bbuffer, len);
                }
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * The multi-camera toggle is handled only for devices whose view modes report exactly two
     * cameras: it is hidden while recording and otherwise bound to the device and shown. For other
     * devices its visibility is left unchanged.
     */
    private void updateToggleButton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mDevice.getCapabilities().getCamCapabilities().getViewModes() != null &&
                            mDevice.getCapabilities().getCamCapabilities().getViewModes().getCams() == 2) {
                        if (m_isRecording) {
                            slideMultiCamToggle.setVisibility(View.GONE);
                        } else {
                            slideMultiCamToggle.setDevice(mDevice);
                            slideMultiCamToggle.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Rebuilds button state from m_isMicEnabled, m_hasMic, m_avState, m_isRecording and
     * m_isTalkbackEnabled. With the mic off, the video, audio and talkback buttons are hidden;
     * otherwise each one's icon, enabled state and visibility follows the A/V state. Recording
     * controls and the snapshot button are updated in both cases.
     */
    private void updateMenuGui() {
        try {
            if (!m_isMicEnabled) {
                m_videoOffOnBtn.setVisibility(View.GONE);
                m_audioOnOffBtn.setVisibility(View.GONE);
                m_talkbackBtn.setVisibility(View.GONE);
            } else {
                if (m_audioOnOffBtn != null) {
                    m_audioOnOffBtn.setEnabled(m_hasMic);
                    // The icon shows the action a tap would take, so video-only shows audio-off
                    // and both shows audio-on; in audio-only mode the audio button is hidden,
                    // since that state is left through the video button.
                    if (m_avState == AV_VIDEO) {
                        m_audioOnOffBtn.setImageResource(R.drawable.btnaudiooff);
                        m_audioOnOffBtn.setVisibility(m_hasMic ? View.VISIBLE : View.GONE);
                    } else if (m_avState == AV_AUDIO) {
                        m_audioOnOffBtn.setEnabled(false);
                        m_audioOnOffBtn.setVisibility(View.GONE);
                    } else if (m_avState == AV_BOTH) {
                        m_audioOnOffBtn.setImageResource(R.drawable.btnaudioon);
                        m_audioOnOffBtn.setVisibility(m_hasMic ? View.VISIBLE : View.GONE);
                    }
                }
                if (m_videoOffOnBtn != null) {
                    if (m_hasMic) {
                        m_videoOffOnBtn.setEnabled(true);
                        if (m_avState == AV_VIDEO) {
                            m_videoOffOnBtn.setImageResource(R.drawable.btnvideooff);
                        } else if (m_avState == AV_AUDIO) {
                            m_videoOffOnBtn.setImageResource(R.drawable.btnvideoon);
                        } else if (m_avState == AV_BOTH) {
                            m_videoOffOnBtn.setImageResource(R.drawable.btnvideooff);
                        }
                    }
                    // Whatever icon was chosen, availability of the video toggle follows m_hasMic
                    // alone.
                    m_videoOffOnBtn.setEnabled(m_hasMic);
                    m_videoOffOnBtn.setVisibility(m_hasMic ? View.VISIBLE : View.GONE);
                }

                if (m_talkbackBtn != null) {
                    // Talkback needs a video stream running, so it is disabled and hidden in
                    // audio-only mode.
                    m_talkbackBtn.setEnabled(m_avState != AV_AUDIO);
                    if (m_isTalkbackEnabled) {
                        m_talkbackBtn.setVisibility(m_avState != AV_AUDIO ? View.VISIBLE : View.GONE);
                    } else {
                        m_talkbackBtn.setVisibility(View.GONE);
                    }
                }
            }
            if (m_recOnOffBtn != null) {
                if (m_isRecording) {
                    m_recOnOffBtn.setImageResource(R.drawable.btnrecordoff);
                    m_recView.setVisibility(ImageView.VISIBLE);
                    m_recTimeTextView.setVisibility(LinearLayout.VISIBLE);
                } else {
                    m_recOnOffBtn.setImageResource(R.drawable.btnrecordon);
                    m_recView.setVisibility(ImageView.GONE);
                    m_recTimeTextView.setVisibility(LinearLayout.GONE);
                }
                updateToggleButton();
            }
            if (m_snapshotBtn != null) {
                m_snapshotBtn.setEnabled(m_avState != AV_AUDIO);
                m_snapshotBtn.setVisibility(m_avState == AV_AUDIO ? View.GONE : View.VISIBLE);
            }
        } catch (Exception ex) {
        }
    }


    private void startVideo(boolean flag) {
        try {
            if (flag) {
                // A fresh manager per start, whose timeout is minutes from getVideoTimeout times
                // 60, so the default 5 becomes 300 s on mobile data and 0 otherwise.
                videoManager = new VideoConnectionManager();
                videoManager.setVideoTimeout(getVideoTimeout() * 60);
                // The media connection preference forces a transport: "1" server relay, "2" P2P
                // TCP, "3" RTP; any other value lets the manager choose.
                String mediaConnectionType = PreferenceManager.getDefaultSharedPreferences(this).getString("settings_media_connection_type", "0");
                if ("1".equals(mediaConnectionType)) {
                    videoManager.startVideo(mDevice, MediaConnectionManager.MediaConnType.SERVER_RELAY, this, this);
                } else if ("2".equals(mediaConnectionType)) {
                    videoManager.startVideo(mDevice, MediaConnectionManager.MediaConnType.P2P_TCP, this, this);
                } else if ("3".equals(mediaConnectionType)) {
                    videoManager.startVideo(mDevice, MediaConnectionManager.MediaConnType.RTP, this, this);
                } else {
                    videoManager.startVideo(mDevice, this, this);
                }
            } else {
                // Stopping runs on its own thread so the caller isn't blocked. It captures the
                // current manager and clears the field only if it is still that one; if video is
                // restarted before the stop finishes, the new manager is kept.
                final VideoConnectionManager stoppingManager = videoManager;
                Thread t = (new Thread(new Runnable() {
                    public void run() {
                        if (stoppingManager != null) {
                            stoppingManager.stopVideo();
                            if (videoManager == stoppingManager) {
                                videoManager = null;
                            }
                        }
                    }
                }, "StopCurrentViewingThread"));
                t.start();
                LogUtils.println("VideoAct::stopCurrentViewing");

            }
        } catch (Exception ee) {
        }
    }


    /**
     * On mobile data, returns the minutes from the timeout preference, "5" by default; on other
     * networks it returns 0.
     */
    private int getVideoTimeout() {
        if (isOnMobileData()) {
            String timeoutStr =
                    PreferenceManager.getDefaultSharedPreferences(this).getString("settings_mobile_data_timeout", "5");
            return Integer.parseInt(timeoutStr);
        }
        return 0;
    }


    /**
     * True only when an active network exists and its type is mobile; no active network gives
     * false.
     */
    private boolean isOnMobileData() {
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if(networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE){
            return true;
        }
        return false;
    }

    /**
     * Also hides the info layout, and clearing the tap time stops m_secondRunnable's 10 s
     * countdown.
     */
    private void hideBtnPanel() {
        LinearLayout infoLayout = (LinearLayout) findViewById(R.id.camera_view_info_layout);
        infoLayout.setVisibility(View.INVISIBLE);

        m_lastTapTime = 0;
        m_btnPanel.setVisibility(View.INVISIBLE);
    }

    /**
     * Double tap resets zoom. With camera-side PTZ and no client-size zoom it sends a camera
     * reset, which also hides the button panel; otherwise it resets the zoom index and the shared
     * digital PTZ state.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // zoom to 100%
            boolean clientSizeZoomSupported = isClientSizeZoomSupported();
            if (!clientSizeZoomSupported && isCamSidePtzSupported()
                    && performCameraSidePtz(PTZActionType.PTZ_ACTION_RESET)) {
                // Camera-side PTZ is true in this branch, which makes client-side PTZ false, so
                // the reset toast here depends on the type not being PT_ONLY.
                if (!isClientSidePtzSupported() && m_ptzType != Device.PTZType.PT_ONLY) {
                    mPTZToast.makeToast(getApplicationContext(), PTZActionType.PTZ_ACTION_RESET, 0, 0).show();
                }
            } else {
                if (isClientSidePtzSupported() || clientSizeZoomSupported) {
                    // reset the zoom ratio
                    MyStaticObject.setZoomRateIndex(0);
                    DigitalPTZUtil.resetPTZ();
                }
                // Only non-H264 video draws through the image view, so only that path needs
                // DigitalPTZUtil's image-view reset.
                if ((isClientSidePtzSupported() || clientSizeZoomSupported)
                        && m_videoType != Device.Codec.H264.getValue()) {
                    mDigitalPTZ.reset();
                }
                mode = NONE;
            }

            return true;
        }
    }

    /**
     * Pinch handling: camera-side zoom sends one step per pinch when it ends, while digital zoom
     * changes the zoom float on every scale event.
     */
    private class ScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        float startScaleFactor = (float) 1.0;

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            boolean clientSizeZoomSupported = isClientSizeZoomSupported();
            // if camera supports camera-side ptz and the client-side zoom is not used
            if (isCamSidePtzSupported() && !clientSizeZoomSupported) {
                // zoom in if the scale factor is larger than 1
                if (detector.getScaleFactor() > 1.0f) {
                    if (performCameraSidePtz(PTZActionType.PTZ_ACTION_ZOOM_IN)) {
                        mPTZToast.makeToast(getApplicationContext(), PTZActionType.PTZ_ACTION_ZOOM_IN, 0, 0).show();
                    }
                }
                // zoom out if the scale factor is smaller than 1
                else {
                    if (performCameraSidePtz(PTZActionType.PTZ_ACTION_ZOOM_OUT)) {
                        mPTZToast.makeToast(getApplicationContext(), PTZActionType.PTZ_ACTION_ZOOM_OUT, 0, 0).show();
                    }
                }
            }
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            startScaleFactor = 1.0f;
            return super.onScaleBegin(detector);
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            boolean clientSizeZoomSupported = isClientSizeZoomSupported();
            // Digital zoom applies to client-side PTZ on H264 video or to client-size zoom. Growth
            // counts 1.5 times and shrink 2.5 times the change from the previous factor, clamped
            // to 1.0 to 8.0. From 2.0, a first event of 1.1 gives 2.15, while one of 0.96 gives
            // 1.9.
            if ((isClientSidePtzSupported() && m_videoType == Device.Codec.H264.getValue()) || clientSizeZoomSupported) {
                float temp, temp2;
                float f = detector.getScaleFactor();
                if (f > startScaleFactor) {
                    temp = f - startScaleFactor;
                    temp2 = temp * 1.5f;
                    if (DigitalPTZUtil.zoomFloat + temp2 > 8.0f) {
                        DigitalPTZUtil.zoomFloat = 8.0f;
                        setZoomTextView(8.0f);
                    } else {
                        DigitalPTZUtil.zoomFloat += temp2;
                        setZoomTextView(DigitalPTZUtil.zoomFloat);
                    }
                } else {
                    temp = startScaleFactor - f;
                    temp2 = temp * 2.5f;
                    if (DigitalPTZUtil.zoomFloat - temp2 < 1.0f) {
                        DigitalPTZUtil.zoomFloat = 1.0f;
                        setZoomTextView(1.0f);
                    } else {
                        DigitalPTZUtil.zoomFloat -= temp2;
                        setZoomTextView(DigitalPTZUtil.zoomFloat);
                    }
                }
                // Each event is measured against the previous event's factor, which onScaleBegin
                // resets to 1.0.
                startScaleFactor = f;
            }
            return super.onScale(detector);
        }
    }

    private Toast zoomRatioToast;

    /**
     * The "#.0" pattern keeps one decimal, so 2.5 becomes "2.5X".
     */
    public void setZoomTextView(float ratio) {
        DecimalFormat df = new DecimalFormat("#.0");
        String ratioStr = df.format(ratio) + "X";
        mPTZToast.setZoomRatio(getApplicationContext(), ratioStr);
        mPTZToast.show();
    }

    private boolean performCameraSidePtz(PTZActionType type) {
        return performCameraSidePtz(type, true);
    }

    /**
     * Checks that the device has view modes and a view state, that the current camera index lies
     * within 1..numCams and within the state list, and that its mode is not FIXED_VIEW; any
     * failure returns false. It then changes that camera's state in place and sends the whole view
     * state through DevicesManager. With cam 2 of 2, index 1 of the list is edited.
     */
    private boolean performCameraSidePtz(PTZActionType type, boolean autoHide) {
        // Only zoom leaves the button panel up; pan, tilt and reset hide it when autoHide is set.
        if (type != PTZActionType.PTZ_ACTION_ZOOM_IN && type != PTZActionType.PTZ_ACTION_ZOOM_OUT && autoHide) {
            hideBtnPanel();
        }
        try {
            String deviceId = mDevice.getDeviceId();
            Device deviceClone = DevicesManager.getInstance().getDeviceById(deviceId);
            ViewModes viewModes = deviceClone.getCapabilities().getCamCapabilities().getViewModes();
            if (viewModes == null) {
                return false;
            }
            int numCams = viewModes.getCams();
            ViewState viewState = deviceClone.getSettings().getCamSettings().getViewState();
            if (viewState == null)
                return false;
            int cam = viewState.getCam();
            if (!(cam > 0 && cam <= numCams)) {
                return false;
            }
            List<ViewStateForCam> camViewStateList = viewState.getCamStateList();
            if (camViewStateList == null || cam > camViewStateList.size())
                return false;
            ViewStateForCam camViewState = camViewStateList.get(cam - 1);
            if (numCams <= 0 || ViewModes.ViewModeType.FIXED_VIEW == camViewState.getMode()) {
                return false;
            }
            switch (type) {
                case PTZ_ACTION_LEFT:
                    camViewState.panLeft();
                    DevicesManager.getInstance().updateViewState(deviceId, viewState, this);
                    break;
                case PTZ_ACTION_RIGHT:
                    camViewState.panRight();
                    DevicesManager.getInstance().updateViewState(deviceId, viewState, this);
                    break;
                case PTZ_ACTION_UP:
                    camViewState.tiltUp();
                    DevicesManager.getInstance().updateViewState(deviceId, viewState, this);
                    break;
                case PTZ_ACTION_DOWN:
                    camViewState.tiltDown();
                    DevicesManager.getInstance().updateViewState(deviceId, viewState, this);
                    break;
                case PTZ_ACTION_ZOOM_IN:
                    camViewState.zoomIn();
                    DevicesManager.getInstance().updateViewState(deviceId, viewState, this);
                    break;
                case PTZ_ACTION_ZOOM_OUT:
                    camViewState.zoomout();
                    DevicesManager.getInstance().updateViewState(deviceId, viewState, this);
                    break;
                // Reset centers pan and tilt and restores the zoom to the field of view of the
                // mode definition whose type matches the camera's current mode.
                case PTZ_ACTION_RESET:
                    camViewState.setPan(0);
                    camViewState.setTilt(0);
                    List<ViewMode> viewModeList = viewModes.getCamModeDefinitionList();
                    if (viewModeList != null) {
                        for (ViewMode viewMode : viewModeList) {
                            ViewModes.ViewModeType viewModeType = viewMode.getType();
                            if (viewModeType == camViewState.getMode()) {
                                LogUtils.println("======== view mode type : " + viewModeType + ";  fov: " + viewMode.getFieldOfView());
                                camViewState.setZoom(viewMode.getFieldOfView());
                            }
                        }
                    }
                    DevicesManager.getInstance().updateViewState(deviceId, viewState, this);
                    break;
                default:
                    break;
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return true;
    }


    /**
     * The panel fills the space between title bar and bottom bar: with mHeight 1080, a 120 px
     * title and a 150 px bottom bar it gets height 810 and top margin 120, matching the image
     * view's width.
     */
    private void openPTPanel(Boolean openPanel) {
        if (openPanel) {

            LinearLayout titleBar = (LinearLayout) findViewById(R.id.LinearLayoutVideoTitleEmptyBg);
            LinearLayout bottomBar = (LinearLayout) findViewById(R.id.LinearLayoutBottomBar);
            FrameLayout.LayoutParams rl = (FrameLayout.LayoutParams) m_PTPanelLayout.getLayoutParams();
            rl.height = mHeight - titleBar.getHeight() - bottomBar.getHeight();
            rl.width = m_imgView.getWidth();
            rl.topMargin = titleBar.getHeight();
            m_PTPanelLayout.requestLayout();
            m_PTPanelLayout.setVisibility(View.VISIBLE);

        } else {
            m_PTPanelLayout.setVisibility(View.INVISIBLE);

        }
    }

    private void performPTBottonClick(PTZActionType type) {
        // autoHide is false so the button panel stays up for repeated arrow presses.
        performCameraSidePtz(type, false);
    }

    private LinearLayout mAdvancedInfoLayout;

    /**
     * Handles drag and pinch itself and then forwards the event to a detector. Down records the
     * start point, folds any pending move fix into the static offsets and enters DRAG. Move pans
     * digitally when client-side PTZ applies. A second pointer enters ZOOM. On up, a tap shows or
     * hides the button panel.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {

        int tempX = -1;
        int tempY = -1;
        tempX = (int) e.getX();
        tempY = (int) e.getY();
        int touchCount = e.getPointerCount();
        switch (e.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                startX = tempX;
                startY = tempY;
                // Folding the pending fix into the offset at each new touch lets the drag continue
                // from the corrected position.
                if (DigitalPTZUtil.moveXFix != 0) {
                    DigitalPTZUtil.moveX += DigitalPTZUtil.moveXFix;
                    DigitalPTZUtil.moveXFix = 0;
                }
                if (DigitalPTZUtil.moveYFix != 0) {
                    DigitalPTZUtil.moveY += DigitalPTZUtil.moveYFix;
                    DigitalPTZUtil.moveYFix = 0;
                }
                mode = DRAG;
                break;
            case MotionEvent.ACTION_UP:
                if (mode == DRAG) {
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Raw finger distances are converted relative to screen size by DigitalPTZUtil,
                // and a 5 px dead zone per axis ignores jitter.
                int absFilingX = Math.abs(startX - tempX);
                int absFilingY = Math.abs(startY - tempY);
                float moveX = DigitalPTZUtil.getDigitalMoveSize(absFilingX, mWidth);
                float moveY = DigitalPTZUtil.getDigitalMoveSize(absFilingY, mHeight);
                float[] vertices = mDigitalPTZ.getCoordVertices();
                if (mode != ZOOM && isClientSidePtzSupported()) {
                    // move to the right
                    if (startX - tempX > 5) {
                        // Each step is accepted only if it keeps the checked entry of the vertex
                        // array within 0.001 to 0.999.
                        if (vertices[2] + moveX < 0.999f) {
                            DigitalPTZUtil.moveX += moveX;
                        }
                    }
                    // move to the left
                    else if (startX - tempX < -5) {
                        if (vertices[0] - moveX > 0.001f) {
                            DigitalPTZUtil.moveX -= moveX;
                        }
                    }

                    // move up
                    if (startY - tempY > 5) {
                        if (vertices[1] + moveY < 0.999f) {
                            DigitalPTZUtil.moveY += moveY;
                        }
                    }
                    // move down
                    else if (startY - tempY < -5) {
                        if (vertices[5] - moveY > 0.001f) {
                            DigitalPTZUtil.moveY -= moveY;
                        }

                    }
                }
                // For non-H264 video the image-view helper does the work: a two-finger pinch
                // scales and updates the ratio text, and a one-finger drag moves when client-side
                // PTZ applies.
                if (m_videoType != Device.Codec.H264.getValue()) {
                    if (mode == ZOOM && touchCount >= 2) {
                        mDigitalPTZ.transctScale(e);
                        setZoomTextView(mDigitalPTZ.getScaleRatio());
                    } else if (mode != ZOOM && isClientSidePtzSupported()) {
                        mDigitalPTZ.transctMove(startX, startY, tempX, tempY);
                    }
                }
                // The next move is measured from this event, so each step uses only the distance
                // since the last one.
                startX = tempX;
                startY = tempY;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (touchCount >= 2) {
                    mDigitalPTZ.getPrevDistance(e);
                }
                mode = ZOOM;
                break;
            default:
                break;
        }
        // In ZOOM the scale detector gets the event; otherwise the gesture detector gets it for
        // double taps, and mode returns to DRAG on the next first-finger down.
        if (mScaleGestureDetector != null && mode == ZOOM)
            mScaleGestureDetector.onTouchEvent(e);
        if (mGestureDetector != null && mode != ZOOM)
            mGestureDetector.onTouchEvent(e);
        // A tap on a visible panel hides it and ends handling; otherwise the panel is shown and
        // the tap time starts the 10 s auto-hide.
        if (m_showOverlay && e.getAction() == MotionEvent.ACTION_UP) {
            // if the button panel is not null
            if (m_btnPanel != null) {
                // if the visibility of the button panel is visible
                if (m_btnPanel.getVisibility() == View.VISIBLE) {
                    // hide m_btnPanel
                    hideBtnPanel();
                    return true;
                }
                // show m_btnPanel
                m_btnPanel.setVisibility(View.VISIBLE);
            }
            // update the last tap time
            m_lastTapTime = SystemClock.elapsedRealtime();
        }
        return true;
    }

    /**
     * For an owned device it refreshes the PTZ type and turns the overlay on when a valid type has
     * no client-side PTZ. In both branches the bambino button ends up invisible. The title shows
     * the device's display name.
     */
    private void checkIsOwner() {
        try {
            if (mDevice != null && mDevice.isMyDevice()) {
                m_ptzType = mDevice.getPTZType();
                if (m_ptzType != Device.PTZType.INVALID && !isClientSidePtzSupported()) {
                    m_showOverlay = true;
                }
                m_bambinoBtn.setVisibility(View.INVISIBLE);
            } else {
                m_bambinoBtn.setVisibility(View.INVISIBLE);
            }
            if (mDevice != null) {
                m_titleTextView.setText(mDevice.getSettings().getDisplayName());
            }
        } catch (Exception ex) {
        }
    }

    private void startAudio(boolean flag) {
        try {
            if (flag) {
                // Uses the same transport preference mapping as startVideo, with a fresh
                // AudioConnectionManager per start.
                String mediaConnectionType = PreferenceManager.getDefaultSharedPreferences(this).getString("settings_media_connection_type", "0");
                LogUtils.println("audio: connection type=" + mediaConnectionType);

                mAudioConnectionManager = new AudioConnectionManager();
                if ("1".equals(mediaConnectionType)) {
                    mAudioConnectionManager.startAudio(mDevice, MediaConnectionManager.MediaConnType.SERVER_RELAY, null, this);
                } else if ("2".equals(mediaConnectionType)) {
                    mAudioConnectionManager.startAudio(mDevice, MediaConnectionManager.MediaConnType.P2P_TCP, null, this);
                } else if ("3".equals(mediaConnectionType)) {
                    mAudioConnectionManager.startAudio(mDevice, MediaConnectionManager.MediaConnType.RTP, null, this);
                } else {
                    mAudioConnectionManager.startAudio(mDevice, null, this);
                }
                m_isAudioOpen = true;
                Toast.makeText(getApplicationContext(), R.string.audio_initiated, Toast.LENGTH_SHORT).show();
            } else {
                // Closing the gate first makes audioUpdated drop in-flight buffers before the
                // player is stopped and released.
                m_isAudioOpen = false;
                if (mAudioConnectionManager != null) {
                    mAudioConnectionManager.stopAudio();
                    mAudioConnectionManager = null;
                }
                if (m_audioPlayer != null) {
                    m_audioPlayer.stop();
                }
                m_audioPlayer = null;
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * Writes the bitmap as a quality-100 JPEG. With external storage mounted, the file goes in a
     * folder named after the app, named from the current time in yyyy-MM-dd-HH-mm-ss form, and the
     * media scan reports back through scanCompleted. Otherwise an entry is inserted in the
     * MediaStore image table and the toast is queued directly.
     */
    private void takeSnapshot(Bitmap bm) {
        OutputStream outStream = null;
        //MEDIA_MOUNTED: media storage is available and we can read and write the media
        String state = Environment.getExternalStorageState();
        inAppSoundAlert = prefs.getBoolean("settings_sound_effects", false);
        if (state.equals(Environment.MEDIA_MOUNTED)) {				//save file to sdcard
            String sdroot = Environment.getExternalStorageDirectory().getAbsolutePath();
            String path = sdroot + "/" + getString(R.string.app_name);
            File dir = new File(path);
            // If the folder neither exists nor can be made, nothing is saved and no message is
            // shown.
            if (dir.exists() || dir.mkdirs()) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
                String dstr = sdf.format(new Date());

                String filename = path + "/" + dstr + ".jpg";
                try {
                    outStream = new FileOutputStream(filename);
                } catch (FileNotFoundException e) {
                    LogUtils.println("Exception while writing image");
                    e.printStackTrace();
                }
                bm.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                try {
                    outStream.close();
                    m_mediaScanner.scanMediaByName(filename, R.string.snapshot_save);
                    if (inAppSoundAlert) {
                        m_soundPlayer.play(this, Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/2131099651"), false, AudioManager.STREAM_MUSIC);
                    }
                } catch (IOException e) {
                    LogUtils.println("Exception while writing image");
                    e.printStackTrace();
                }
            }
        } else {			//save picture to media store
            // A fixed bucket id and name group the app's MediaStore snapshots together.
            final int UNIQUE_BUCKET_ID = 111;
            String disp = mDevice.getSettings().getDisplayName();
            // Copy the details to a content value object
            ContentValues values = new ContentValues(7);
            values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, disp);
            values.put(MediaStore.Images.ImageColumns.TITLE, disp);
            values.put(MediaStore.Images.ImageColumns.DESCRIPTION, getString(R.string.app_name) + " snapshot -" + disp);
            values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, getString(R.string.app_name) + " snapshot");
            values.put(MediaStore.Images.ImageColumns.BUCKET_ID, UNIQUE_BUCKET_ID);
            values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
            values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
            Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            try {
                outStream = getContentResolver().openOutputStream(uri);
            } catch (FileNotFoundException e) {
                LogUtils.println("Exception while writing image");
                e.printStackTrace();
            }
            bm.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
            try {
                outStream.close();
                mSmallUIHandler.sendMessage(mSmallUIHandler.obtainMessage(SMALLUI_SHORT_TOAST, R.string.snapshot_save, 0));
                if (inAppSoundAlert) {
                    m_soundPlayer.play(this, Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/2131099651"), false, AudioManager.STREAM_MUSIC);
                }
            } catch (IOException e) {
                LogUtils.println("Exception while writing image");
                e.printStackTrace();
            }
        }
    }

    @Override
    public void loggedIn() {
    }

    /**
     * Status 1 is the case named below; the handler shows the toast and finishes on its own
     * thread.
     */
    @Override
    public void loggedOut(int status, String message) {

        // logged out because of a login from another machine
        if (status == 1) {
            mSmallUIHandler.sendMessage(mSmallUIHandler.obtainMessage(SMALLUI_GOT_KICKOUT));
        }
    }

    /**
     * Only on mobile data: a positive timeout, such as 300 s, warns of a 5-minute limit unless
     * alertMobileData is off, and 0 warns of no limit unless alertMobileDataNoTimeout is off. "Do
     * not show again" clears alertMobileData, and for the zero case the no-timeout flag too.
     */
    private void promptVideoTimeout(final int timeout) {
        if (isOnMobileData()) {
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            boolean alertMobileData = preferences.getBoolean("alertMobileData", true);
            boolean alertMobileDataNoTimeout = preferences.getBoolean("alertMobileDataNoTimeout", true);
            int min = timeout / 60;
            String msg = null;
            if (timeout > 0 && alertMobileData) {
                msg = String.format(getString(R.string.video_timeout_on_message), min);
            } else if (timeout == 0 && alertMobileDataNoTimeout) {
                msg = getString(R.string.mobile_data_no_limit_message);
            }
            if (msg != null) {
                final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(AndroidRenrizaVideoActivity.this);
                dialogBuilder.setMessage(msg);
                dialogBuilder.setPositiveButton(R.string.ok_button_title, null);
                dialogBuilder.setNeutralButton(R.string.do_not_show_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences.Editor prefEditor = preferences.edit();
                        prefEditor.putBoolean("alertMobileData", false);
                        if (timeout == 0) {
                            prefEditor.putBoolean("alertMobileDataNoTimeout", false);
                        }
                        prefEditor.commit();
                    }
                });
                AndroidRenrizaVideoActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialogBuilder.create().show();
                    }
                });
            }
        }
    }

    /**
     * Called at most once per resume, for the first frame at least 640 pixels wide; its body is
     * empty.
     */
    private void promptVGAMode() {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Needs the VideoConnectionManager registered for this device id and sizes the recorder from
     * its current resolution and codec; audio-only mode records without video and video-only
     * without audio. It returns false if no manager exists or the recorder fails to start; on
     * success it dims the other controls, starts the clock and two-minute limit, and plays the
     * sound.
     */
    @SuppressLint({"NewApi", "ResourceAsColor"})
    private boolean startRecording() {
        inAppSoundAlert = prefs.getBoolean("settings_sound_effects", false);

        try {
            VideoConnectionManager videoMgr = VideoConnectionManager.getVideoManagerByDeviceId(mDevice.getDeviceId());
            if (videoMgr == null) {
                return false;
            }
            boolean isVideoOnly = m_avState == AV_VIDEO;
            boolean isAudioOnly = m_avState == AV_AUDIO;
            m_videoRecorder = new VideoRecorder(this, isVideoOnly, isAudioOnly, videoMgr.getCurrentVideoWidth(), videoMgr.getCurrentVideoHeight());
            if (!m_videoRecorder.startRecording(getString(R.string.app_name), videoMgr.getCurrentVideoCodec())) {
                LogUtils.println("m_videoRecorder.startRecording failed");
                return false;
            }

            m_recOnOffBtn.setImageResource(R.drawable.btnrecordoff);
            m_recView.setVisibility(ImageView.VISIBLE);
            m_recTimeTextView.setVisibility(LinearLayout.VISIBLE);

            m_bambinoBtn.setEnabled(false);
            m_bambinoBtn.setClickable(false);
            m_videoOffOnBtn.setEnabled(false);
            m_videoOffOnBtn.setClickable(false);
            m_snapshotBtn.setEnabled(false);
            m_snapshotBtn.setClickable(false);
            m_audioOnOffBtn.setEnabled(false);
            m_audioOnOffBtn.setClickable(false);
            m_talkbackBtn.setEnabled(false);
            m_talkbackBtn.setClickable(false);
            mInfoButton.setEnabled(false);
            mInfoButton.setClickable(false);

            try {
                m_bambinoBtn.setImageAlpha(128);
                m_videoOffOnBtn.setImageAlpha(128);
                m_snapshotBtn.setImageAlpha(128);
                m_audioOnOffBtn.setImageAlpha(128);
                m_talkbackBtn.setImageAlpha(128);
                mInfoButton.setAlpha(0.5f);
            } catch (NoSuchMethodError ex) {
                m_bambinoBtn.setAlpha(128);
                m_videoOffOnBtn.setAlpha(128);
                m_snapshotBtn.setAlpha(128);
                m_audioOnOffBtn.setAlpha(128);
                m_talkbackBtn.setAlpha(128);
            }

            startRecordTimer(true);
            if (inAppSoundAlert) {
                m_soundPlayer.play(this, Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/2131099649"), false, AudioManager.STREAM_MUSIC);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Clears the recording flags before stopping the recorder so the media callbacks stop writing
     * to it. It then stops the timers, restores the record icon and the other controls, and plays
     * the sound when enabled.
     */
    @SuppressLint({"NewApi", "ResourceAsColor"})
    private void stopRecording() {
        try {
            inAppSoundAlert = prefs.getBoolean("settings_sound_effects", false);
            m_isRecording = false;
            m_gotKeyFrameForRecording = false;
            if (m_videoRecorder != null) {
                m_videoRecorder.stopRecording();
            }
            startRecordTimer(false);
            m_recOnOffBtn.setImageResource(R.drawable.btnrecordon);
            m_recView.setVisibility(ImageView.GONE);
            m_recTimeTextView.setVisibility(LinearLayout.GONE);

            m_bambinoBtn.setEnabled(true);
            m_bambinoBtn.setClickable(true);
            m_videoOffOnBtn.setEnabled(true);
            m_videoOffOnBtn.setClickable(true);
            m_snapshotBtn.setEnabled(true);
            m_snapshotBtn.setClickable(true);
            m_audioOnOffBtn.setEnabled(true);
            m_audioOnOffBtn.setClickable(true);
            m_talkbackBtn.setEnabled(true);
            m_talkbackBtn.setClickable(true);
            mInfoButton.setEnabled(true);
            mInfoButton.setClickable(true);
            try {
                m_bambinoBtn.setImageAlpha(255);
                m_videoOffOnBtn.setImageAlpha(255);
                m_snapshotBtn.setImageAlpha(255);
                m_audioOnOffBtn.setImageAlpha(255);
                m_talkbackBtn.setImageAlpha(255);
                mInfoButton.setAlpha(1.0f);
            } catch (NoSuchMethodError ex) {
                m_bambinoBtn.setAlpha(255);
                m_videoOffOnBtn.setAlpha(255);
                m_snapshotBtn.setAlpha(255);
                m_audioOnOffBtn.setAlpha(255);
                m_talkbackBtn.setAlpha(255);
            }

            if (inAppSoundAlert) {
                m_soundPlayer.play(this, Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/2131099649"), false, AudioManager.STREAM_MUSIC);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * start or stop the on sec timeout task that update the recording time
     * to display on the text view.
     *
     * @param on - {@code true} to start the timer, {@code false} to stop.
     */
    private void startRecordTimer(boolean on) {
        try {
            // if the on sec timer should be on
            if (on) {
                // remove the timeout task from the message queue
                m_recHandler.removeCallbacks(m_recTimeoutTask);
                // after 2 minutes, the callback function will be run
                // to stop current recording automatically
                m_recHandler.postDelayed(m_recTimeoutTask, 1000 * 60 * 2);
                // set count to be 0
                m_oneSecCount = 0;
                // update the text view to be display the recording time
                m_recTimeTextView.setText("0:00");
                // start the on sec timeout task
                m_oneSecHandler.removeCallbacks(m_oneSecTimeoutTask);
                m_oneSecHandler.postDelayed(m_oneSecTimeoutTask, 1000);
            } else {
                // stop the one on sec timeout task by removing the callback
                m_oneSecHandler.removeCallbacks(m_oneSecTimeoutTask);
                // remove the 2-minute-timeout task
                m_recHandler.removeCallbacks(m_recTimeoutTask);
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void imageUpdated(final int[] bgra, final int bgraSize, final byte[] yuv, final int yuvSize,
                             final int wi, final int hi, final int type, final int mediaFormat, int rawBufferSize) {

        // Every frame that arrives while the dialog reference is set asks for a dismissal; the
        // handler clears the reference, which ends the requests.
        try {
            if (m_runningDlg != null) {
                updateToggleButton();
                mSmallUIHandler.sendMessage(mSmallUIHandler.obtainMessage(SMALLUI_DISMISS_DLG));
            }
            // if current activity is not paused and current mode is not audio only
            if (!m_isPaused && m_avState != AV_AUDIO) {
                // The first frame at least 640 pixels wide after each resume triggers
                // promptVGAMode once.
                if (wi >= 640 && !m_hasPromptVGAModeToUser) {
                    m_hasPromptVGAModeToUser = true;
                    promptVGAMode();
                }
                Bitmap bm = null;
                // Type 1 frames carry the bgra array and become a bitmap directly; while
                // recording, the raw bgra data goes to the recorder.
                if (type == 1) {
                    bm = Bitmap.createBitmap(bgra, wi, hi, Bitmap.Config.ARGB_8888);
                    if (m_isRecording) {
                        m_videoRecorder.recordVideo(false, bgra, bgraSize, null, 0, wi, hi);
                    }
                } else if (type == 3) {
                    // In GL mode the YUV frame is copied for snapshots and bm stays null, so it is
                    // drawn by the renderer below; without GL it is converted to an ARGB bitmap
                    // for the image view.
                    if (m_isSupportOpenGLES20) {
                        synchronized (m_snapshotLock) {
                            if (mLastYuvFrame == null || mLastYuvFrame.length != yuvSize) {
                                mLastYuvFrame = new byte[yuvSize];
                            }
                            System.arraycopy(yuv, 0, mLastYuvFrame, 0, yuvSize);
                        }
                    } else {
                        int[] argb32 = new int[wi * hi];
                        MediaWrapper.Yuv420PToArgb(wi, hi, yuv, yuvSize, argb32);
                        bm = Bitmap.createBitmap(argb32, wi, hi, Bitmap.Config.ARGB_8888);
                    }
                    // H264 is recorded from the encoded frames in encodedVideoDataUpdated, so only
                    // other codecs are recorded from decoded YUV here.
                    if (m_isRecording && mediaFormat != Device.Codec.H264.getValue()) {
                        m_videoRecorder.recordVideo(true, null, 0, yuv, yuvSize, wi, hi);
                    }
                }
                // A bitmap goes through the buffer to the UI thread; otherwise, in GL mode, the
                // YUV data goes to the renderer, and a frame matching neither is not drawn.
                if (bm != null) {
                    m_bmVector.put(bm);
                    runOnUiThread(m_runnable);
                } else if (m_isSupportOpenGLES20) {
                    mGLRender.setYuvData(yuv, yuvSize, wi, hi);
                }
                if (m_videoType != mediaFormat) {
                    m_videoType = mediaFormat;
                }
                // set up the gesture detectors once the video type is known
                if ((m_videoType != Device.Codec.UNKNOWN.getValue()) && mScaleGestureDetector == null && mGestureDetector == null) {
                    mSmallUIHandler.sendMessage(mSmallUIHandler.obtainMessage(SMALLUI_GOT_VIDEOTYPE));
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * The dialog can be cancelled with back but not by touching outside. Cancelling sets result 0
     * and finishes the activity. Dismissing it, which happens after the first frame, hides the
     * brand image.
     */
    private void showLoadingDialog() {
        LogUtils.println("==== in showLoadingDialog");
        m_runningDlg = ProgressDialog.show(this, "", getString(R.string.loading), true, true);
        if (m_runningDlg != null) {
            m_runningDlg.setCanceledOnTouchOutside(false);
            final AndroidRenrizaVideoActivity activity = this;
            m_runningDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    ((Activity) activity).setResult(0);
                    ((Activity) activity).finish();
                }
            });
            final ImageView videoBrandImage = (ImageView) findViewById(R.id.VideoBrandImage);
            // hide the brand image once loading is done
            m_runningDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    videoBrandImage.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Read and cleared by SmallUIHandler when it dismisses the dialog.
     */
    public ProgressDialog getRunningDialog() {
        return m_runningDlg;
    }

    /**
     * Reapplies the no-outside-touch rule to any dialog set through here.
     */
    public void setRunningDialog(ProgressDialog runningDialog) {
        m_runningDlg = runningDialog;
        if (m_runningDlg != null) {
            m_runningDlg.setCanceledOnTouchOutside(false);
        }
    }

    /**
     * Lets SmallUIHandler stop the media callbacks before finishing the activity.
     */
    public void setPaused(boolean paused) {
        m_isPaused = paused;
    }

    /**
     * Shows the string resource passed to scanMediaByName: snapshot_save for snapshots and
     * record_save for recordings.
     */
    @Override
    public void scanCompleted(String path, final int stringResourceID) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(getApplicationContext(), stringResourceID, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Called when a recording file is ready; scanning it makes it visible to other apps and leads
     * to the saved toast through scanCompleted.
     */
    @Override
    public void scanMedia(String path) {
        m_mediaScanner.scanMediaByName(path, R.string.record_save);
    }

    /**
     * Pan, tilt and zoom changes sent by performCameraSidePtz report back here and in the failure
     * callback, both of which only log.
     */
    @Override
    public void onViewStateUpdateSucceeded(final String deviceId) {
        LogUtils.println("===== onViewStateUpdateSucceeded: " + deviceId);
    }

    @Override
    public void onViewStateUpdateFailed(final int httpStatus, ErrorResponse error) {
        LogUtils.println("===== onViewStateUpdateFailed: " + httpStatus);
    }

    /**
     * Renderer callback that applies the shared DigitalPTZUtil offset to this activity's helper.
     */
    @Override
    public void transctPTZ() {
        mDigitalPTZ.transctPTZ(DigitalPTZUtil.getOffset());
    }

    /**
     * Obtain if current device uses camera-side PTZ.
     */
    private boolean isCamSidePtzSupported() {

        // if current device exists and is my device
        if (mDevice != null && mDevice.isMyDevice()) {
            // obtain current device
            mDevice = DevicesManager.getInstance().getDeviceById(mDevice.getDeviceId());
            // mDevice has just been replaced by the manager's current copy; if that lookup
            // returned null, mDevice is now null and the method returns false.
            if (mDevice != null) {
                // obtain the view modes of current device
                ViewModes viewModes = mDevice.getCapabilities().getCamCapabilities().getViewModes();
                // obtain the view state of current device
                ViewState viewState = mDevice.getSettings().getCamSettings().getViewState();
                // if view modes exists and view state also exists
                if (viewModes != null && viewState != null) {
                    // obtain the number of cameras
                    int numCams = viewModes.getCams();
                    // obtain the current camera id
                    int cam = viewState.getCam();

                    // if number of cameras is greater than 0
                    // and current camera id is between 1 and number of cameras
                    if (numCams > 0 && cam >= 1 && cam <= numCams) {
                        // obtain camera-specific view state
                        List<ViewStateForCam> camViewStateList = viewState.getCamStateList();
                        // if camera-specific view state exists
                        // and current camera's corresponding view state exists
                        if (camViewStateList != null && cam <= camViewStateList.size()) {
                            // obtain current camera's view state
                            ViewStateForCam camState = camViewStateList.get(cam - 1);
                            // if current camera's view state is not null
                            // and current camera-specific view state is not fixed view
                            // and current camera-specific view state is not unknown
                            if (camState != null
                                    && camState.getMode() != ViewModes.ViewModeType.FIXED_VIEW
                                    && camState.getMode() != ViewModes.ViewModeType.UNKNOWN) {
                                // For example numCams 2, cam 2 and a list of two states reads
                                // index 1, and any mode other than FIXED_VIEW or UNKNOWN counts as
                                // camera-side PTZ.
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Obtain if current device uses client-side PTZ.
     */
    private boolean isClientSidePtzSupported() {
        // if current device exists
        // and current device is my device
        // and current device doesn't support camera-side PTZ
        if (mDevice != null
                && mDevice.isMyDevice()
                && !isCamSidePtzSupported()) {
            // Client-side PTZ is the owned-device fallback when camera-side PTZ is missing; the
            // call above also refreshes mDevice.
            return true;
        }
        return false;
    }

    // whether the client-side zoom is used for this camera
    private boolean isClientSizeZoomSupported() {
        // && binds tighter than ||, so this is true for capability type 6, or for type 5 when the
        // hardware platform starts with the given prefix; any exception from missing capabilities
        // yields false.
        try {
            int ptzType = mDevice.getCapabilities().getCamCapabilities().getPtzType();
            if (ptzType == 6 ||
                    ptzType == 5 && mDevice.getHardware().getPlatform() != null && mDevice.getHardware().getPlatform().startsWith("Compro")) {
                return true;
            }
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Shifts the log one place toward index 0, dropping the oldest line, and adds a timestamp with
     * the frame size at index 9. After three calls only indices 7 to 9 hold text, and DebugText1
     * to DebugText10 show indices 0 to 9 in order.
     */
    private void setDebugText(int size) {

        SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
        Date current = new Date();

        String[] tempStrArray = {mDebugArray[1], mDebugArray[2], mDebugArray[3], mDebugArray[4],
                mDebugArray[5], mDebugArray[6], mDebugArray[7], mDebugArray[8], mDebugArray[9],
                sdFormat.format(current) + "; Size=" + size};

        System.arraycopy(tempStrArray, 0, mDebugArray, 0, 10);

        mDebugText10.setText(mDebugArray[9]);
        mDebugText9.setText(mDebugArray[8]);
        mDebugText8.setText(mDebugArray[7]);
        mDebugText7.setText(mDebugArray[6]);
        mDebugText6.setText(mDebugArray[5]);
        mDebugText5.setText(mDebugArray[4]);
        mDebugText4.setText(mDebugArray[3]);
        mDebugText3.setText(mDebugArray[2]);
        mDebugText2.setText(mDebugArray[1]);
        mDebugText1.setText(mDebugArray[0]);
    }

    /**
     * Pan/tilt panel buttons bound in onCreate; the four arrows call performPTBottonClick and the
     * panel button toggles the panel.
     */
    private Button m_ptPanelBtn;
    private Button m_bottomPTBtn;
    private Button m_rightPTBtn;
    private Button m_leftPTBtn;
    private Button m_topPTBtn;

    private RelativeLayout m_PTPanelLayout;
    private SharedPreferences prefs;
    /**
     * Non-null only while audio is running; audioConnTypeUpdated checks it before updating the
     * audio label.
     */
    private AudioConnectionManager mAudioConnectionManager;
    private TextView mFPSInfoValueTextView;
    private TextView mQualityInfoValueTextView;
    private TextView mSizeInfoValueTextView;
    private TextView mVideoInfoValueTextView;
    private TextView mAudioInfoValueTextView;
    private TextView mDebugText1;
    private TextView mDebugText2;
    private TextView mDebugText3;
    private TextView mDebugText4;
    private TextView mDebugText5;
    private TextView mDebugText6;
    private TextView mDebugText7;
    private TextView mDebugText8;
    private TextView mDebugText9;
    private TextView mDebugText10;

    private TextView mInfoButton;

    /**
     * Created in onCreate; it handles the image-view pan and zoom for non-H264 video and takes the
     * renderer's offset in transctPTZ.
     */
    private DigitalPTZUtil mDigitalPTZ;

    private ImageView m_recView;
    /**
     * Buttons disabled and dimmed during recording and talkback, then restored by stopRecording
     * and the talkback release.
     */
    private ImageButton m_bambinoBtn;
    private ImageButton m_videoOffOnBtn;
    private ImageButton m_snapshotBtn;
    private ImageButton m_recOnOffBtn;
    private ImageButton m_audioOnOffBtn;
    private ImageButton m_talkbackBtn;
    private SlideCameraToggle slideMultiCamToggle;

    /**
     * Receives encoded frames before decoding. With hidden settings on, it posts the frame size to
     * the debug log. H264 frames are written to the recorder only from the first key frame seen
     * after recording starts, so earlier frames are skipped; other codecs are recorded in
     * imageUpdated instead.
     */
    @Override
    public void encodedVideoDataUpdated(VideoFrameData frame) {

        if (showHiddenSettings) {
            debugSize = frame.getDataSize();
            debugHandler.post(mDebugUpdate);
        }

        if (frame.getVideoFormat() == Device.Codec.H264.getValue()) {
            if (m_isRecording && !m_gotKeyFrameForRecording && frame.isKeyFrame()) {
                m_gotKeyFrameForRecording = true;
            }
            if (m_isRecording && m_gotKeyFrameForRecording) {

                m_videoRecorder.recordH264Video(frame.getVideoFrameData(), 0, frame.getDataSize());
            }
        }
    }
}
