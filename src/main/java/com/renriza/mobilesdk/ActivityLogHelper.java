package com.renriza.mobilesdk;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import com.google.gson.JsonObject;
import com.renriza.im.ServerManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ActivityLogHelper implements ActivityLogManager.LogPostListener {

	private static final String TAG = ActivityLogHelper.class.getSimpleName();
	
	private static final ActivityLogHelper INSTANCE = new ActivityLogHelper();
	
	private String deviceAlias; // the device alias for which activity logs are being sent
	private boolean videoLogStarted = false;
	private boolean audioLogStarted = false;
	private boolean firstFrameReceived = false;
	private boolean firstKeyFrameReceived = false;
	private boolean firstKeyFrameDecoded = false;
	private String lastVideoConnectionType;
	private String lastAudioConnectionType;
	
	private JsonObject videoLogDescription = new JsonObject();
	private JsonObject audioLogDescription = new JsonObject();
	private int videoItemCount = 0;
	private int audioItemCount = 0;
	private long videoStartTime = 0;
	private long audioStartTime = 0;
	
	private Handler videoHandler;
	private Handler audioHandler;
	
	public static ActivityLogHelper getInstance() {
		return INSTANCE;
	}
	
	/**
	 * Default constructor
	 */
	public ActivityLogHelper() {
		// Both handlers share one worker thread, so the video and audio timeout tasks run one
		// after another, never on the caller's thread.
		HandlerThread workerThread = new HandlerThread("ActivityLogThread");
		workerThread.start();
		videoHandler = new Handler(workerThread.getLooper());
		audioHandler = new Handler(workerThread.getLooper());
	}
	
	/**
	 * Sets the device alias for which video log is being recorded
	 * 
	 * @param deviceAlias
	 */
	public void setDeviceAlias(String deviceAlias) {
		this.deviceAlias = deviceAlias;
	}
	
	/**
	 * Indicates the start of live video log recording
	 */
	public synchronized void startVideoLog() {
		videoLogStarted = true;
		// The timeout is in seconds, scaled to milliseconds. resetVideoLog() removes it, so it
		// only fires if the session was not reset first.
		videoHandler.postDelayed(videoTimeoutTask, ServerManager.getMediaConnectionLogTimeout() * 1000);
	}
	
	/**
	 * Returns whether the video log is started
	 * 
	 * @return
	 */
	public boolean isVideoLogStarted() {
		return videoLogStarted;
	}
	
	/**
	 * Indicates the start of live audio log recording
	 */
	public synchronized void startAudioLog() {
		audioLogStarted = true;
		audioHandler.postDelayed(audioTimeoutTask, ServerManager.getMediaConnectionLogTimeout() * 1000);
	}
	
	/**
	 * Returns whether the audio log is started
	 * 
	 * @return
	 */
	public boolean isAudioLogStarted() {
		return audioLogStarted;
	}
	
	/**
	 * Returns whether the first frame has been received over the video stream connection
	 * 
	 * @return
	 */
	public boolean gotFirstFrame() {
		return firstFrameReceived;
	}
	
	/**
	 * To be called when the first frame over the video stream connection is received
	 */
	public synchronized void setGotFirstFrame() {
		// if this is video live streaming, log the state
		if (videoLogStarted) {
			firstFrameReceived = true;
			Bundle data = new Bundle();
			data.putString("cn", (videoTypeText() + " GD").trim());
			addVideoConnectionLogDescriptionItem(System.currentTimeMillis(), data);
		}
	}
	
	/**
	 * Returns whether the first key-frame data has been received over the video stream connection
	 * 
	 * @return
	 */
	public boolean gotFirstKeyFrame() {
		return firstKeyFrameReceived;
	}
	
	/**
	 * To be called when the first key-frame data is received over the video stream connection
	 */
	public synchronized void setGotFirstKeyFrame() {
		// if this is video live streaming, log the state
		if (videoLogStarted) {
			firstKeyFrameReceived = true;
			Bundle data = new Bundle();
			data.putString("cn", (videoTypeText() + " KF").trim());
			addVideoConnectionLogDescriptionItem(System.currentTimeMillis(), data);
		}
	}
	
	/**
	 * Returns true if first video key frame has been decoded, false otherwise
	 * 
	 * @return
	 */
	public boolean decodedFirstKeyFrame() {
		return firstKeyFrameDecoded;
	}
	
	/**
	 * To be called when the first video key frame data is successfully decoded
	 */
	public synchronized void setDecodedFirstKeyFrame() {
		if (videoLogStarted) {
			firstKeyFrameDecoded = true;
			Bundle data = new Bundle();
			data.putString("cn", (videoTypeText() + " DS").trim());
			addVideoConnectionLogDescriptionItem(System.currentTimeMillis(), data);
		}
	}
	
	/**
	 * Returns the last video connection type so far
	 * 
	 * @return
	 */
	public String getLastVideoConnectionType() {
		return lastVideoConnectionType;
	}
	
	private String videoTypeText() {
		String type = getLastVideoConnectionType();
		return type == null ? "" : type;
	}
	
	/**
	 * Sets the current video connection type in live video logging
	 * 
	 * @param connectionType
	 */
	public void setLastVideoConnectionType(String connectionType) {
		lastVideoConnectionType = connectionType;
	}
	
	/**
	 * Returns the last audio connection type so far
	 * 
	 * @return
	 */
	public String getLastAudioConnectionType() {
		return lastAudioConnectionType;
	}
	
	private String audioTypeText() {
		String type = getLastAudioConnectionType();
		return type == null ? "" : type;
	}
	
	/**
	 * Sets the current audio connection type in live audio logging
	 * 
	 * @param connectionType
	 */
	public void setLastAudioConnectionType(String connectionType) {
		lastAudioConnectionType = connectionType;
	}
	
	/**
	 * Appends a new item to the video stream connection log description
	 * 
	 * @param millis
	 * @param data
	 */
	public synchronized void addVideoConnectionLogDescriptionItem(long millis, Bundle data) {
		// Items are ignored unless a log is started. After a reset, a new startVideoLog() is
		// needed to record again.
		if (!videoLogStarted) {
			return;
		}
		videoItemCount++;
		JsonObject item = new JsonObject();
		// Only the first item carries the "tm" wall-clock stamp. Later items are timed relative to
		// it.
		if (videoItemCount == 1) {
			// first item, set the time stamp
			String dtstr = new SimpleDateFormat("yyyyMMddHHmmssZ", Locale.US).format(new Date(millis));
			videoStartTime = millis;
			item.addProperty("tm", dtstr);
		}
		// Key is index_elapsedMs, unique through the index. The fourth item at 2750 ms after the
		// first becomes "3_2750".
		String sec = String.valueOf(videoItemCount - 1) + "_" + String.valueOf(millis - videoStartTime);
		for (String key : data.keySet()) {
			item.addProperty(key, data.getString(key));
		}
		videoLogDescription.add(sec, item);
	}
	
	/**
	 * Appends a new item to the audio stream connection log description
	 * 
	 * @param millis
	 * @param data
	 */
	public synchronized void addAudioConnectionLogDescriptionItem(long millis, Bundle data) {
		if (!audioLogStarted) {
			return;
		}
		audioItemCount++;
		JsonObject item = new JsonObject();
		if (audioItemCount == 1) {
			// first item, set the time stamp
			String dtstr = new SimpleDateFormat("yyyyMMddHHmmssZ", Locale.US).format(new Date(millis));
			audioStartTime = millis;
			item.addProperty("tm", dtstr);
		}
		// Audio elapsed time is in seconds as a double, unlike video. The third item 1500 ms in
		// becomes "2_1.5".
		String sec = String.valueOf(audioItemCount - 1) + "_" + String.valueOf((millis - audioStartTime) / 1000.0);
		for (String key : data.keySet()) {
			item.addProperty(key, data.getString(key));
		}
		audioLogDescription.add(sec, item);
	}
	
	/**
	 * Posts a media connection log to indicate the fact that a media connection is lost
	 * 
	 * @param deviceAlias
	 * @param description
	 */
	public void postMediaConnectionLog(String deviceAlias, JsonObject description) {
		if (description == null || description.isJsonNull()) {
			return;
		}
		String descStr = description.toString();
		// A log with no items serializes as "{}" and is not posted, so flushing an empty log sends
		// nothing.
		if (descStr == null || descStr.isEmpty() || "{}".equals(descStr)) {
			return;
		}
		LogItem item = new LogItem();
		String alias = null;
		// With no current user the NullPointerException is caught and the log is sent with a null
		// user alias.
		try {
			alias = AuthenticationManager.getInstance().getCurrentUser().getAlias();
		} catch (NullPointerException err) {
			err.printStackTrace();
		}
		item.setUserAlias(alias);
		item.setDeviceAlias(deviceAlias);
		item.setLogType(LogItem.LogType.ISSUE);
		item.setCategory("live_stream");
		item.setAction("media_connection");
		item.setCode("action_result_failed");
		if (description != null) {
			item.setDescr(descStr);
		}
		if (SdkConfig.getAppContext() != null) {
			ApplicationInfo appInfo = SdkConfig.getAppContext().getApplicationInfo();
			if (appInfo != null) {
				item.setClientAppId(appInfo.packageName);
				PackageManager packageMgr = SdkConfig.getAppContext().getPackageManager();
				if (packageMgr != null) {
					item.setClientAppName((String)appInfo.loadLabel(packageMgr));
					try {
						item.setClientAppVersion(packageMgr.getPackageInfo(appInfo.packageName, 0).versionName);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
		}
		ActivityLogManager.sendLog(item, this);
	}
	
	/**
	 * Resets video logging data prior to recording a new live video connection session data
	 */
	public synchronized void resetVideoLog() {
		videoLogStarted = false;
		firstFrameReceived = false;
		firstKeyFrameReceived = false;
		firstKeyFrameDecoded = false;
		videoLogDescription = new JsonObject();
		videoItemCount = 0;
		videoStartTime = 0;
		// Clears the pending timeout so it cannot later flush a fresh session's log.
		videoHandler.removeCallbacks(videoTimeoutTask);
	}
	
	/**
	 * Flushes the video connection log description possibly to indicate a failure or
	 * to complete the live video recording where it starts and stops during a user session
	 */
	public synchronized void flushVideoLog() {
		// Posts before resetting, because reset replaces the description object being sent.
		postMediaConnectionLog(deviceAlias, videoLogDescription);
		resetVideoLog();
	}
	
	/**
	 * Resets audio logging data prior to recording a new live audio connection session data
	 */
	public synchronized void resetAudioLog() {
		audioLogStarted = false;
		audioLogDescription = new JsonObject();
		audioItemCount = 0;
		audioStartTime = 0;
		audioHandler.removeCallbacks(audioTimeoutTask);
	}
	
	/**
	 * Flushes the audio connection log description possibly to indicate a failure or
	 * to complete the live audio recording where it starts and stops during a user session
	 */
	public synchronized void flushAudioLog() {
		postMediaConnectionLog(deviceAlias, audioLogDescription);
		resetAudioLog();
	}

	@Override
	public void onLogPostSucceeded() {
		/* Nothing to do here */
	}

	@Override
	public void onLogPostFailed(int errorCode, ErrorResponse response) {
		try {
			LogUtils.println(TAG, "onLogPostFailed. errorCode=" + errorCode);
			if (response != null && response.getErrors() != null) {
				// Only the first error is logged. Any exception here is swallowed so a failed post
				// never propagates.
				LogUtils.println(TAG, "response: " + response.getErrors().get(0));
			}
		} catch (Exception err) {
			// Do nothing with this exception
		}
	}
	
	Runnable videoTimeoutTask = new Runnable() {
		@Override
		public void run() {
			synchronized (ActivityLogHelper.this) {
			// if haven't got first frame after the timeout, then log it as failed
			Bundle data = new Bundle();
			String codeType = null;
			// Reports the earliest stage not reached: no data, then no key frame, then no decode.
			// If all three were reached, the log is flushed with no extra item.
			if (!firstFrameReceived) {
				codeType = " ND"; // no data received.
			} else if (!firstKeyFrameReceived) {
				codeType = " NK"; // no first key frame received
			} else {
				if (!firstKeyFrameDecoded) {
					codeType = " DF"; // decode first frame failure
				}
			}
			
			if (codeType != null) {
				data.putString("cn", (videoTypeText() + codeType).trim());
				addVideoConnectionLogDescriptionItem(System.currentTimeMillis(), data);
			}
			flushVideoLog();
			}
		}
	};
	
	Runnable audioTimeoutTask = new Runnable() {
		@Override
		public void run() {
			synchronized (ActivityLogHelper.this) {
			// no audio data within the timeout, log it as failed
			Bundle data = new Bundle();
			data.putString("cn", (audioTypeText() + " ND").trim());
			addAudioConnectionLogDescriptionItem(System.currentTimeMillis(), data);
			flushAudioLog();
			}
		}
	};
}
