package com.renriza.im;

import android.os.Handler;
import android.os.Looper;

import com.sysalor.cxs.util.ByteBuffer;
import com.renriza.mobilesdk.AudioConnectionManager;
import com.renriza.mobilesdk.AuthenticationManager;
import com.renriza.mobilesdk.Device;
import com.renriza.mobilesdk.DeviceInfo;
import com.renriza.mobilesdk.DevicesManager;
import com.renriza.mobilesdk.LogUtils;
import com.renriza.mobilesdk.VideoConnectionManager;
import com.renriza.util.MyStaticObject;

import java.util.StringTokenizer;

/**
 * Dispatches everything the server pushes on the main connection. ContactManager creates one per
 * instance, and it registers itself with the current ConnectionManager.
 * <p>
 * Text commands arrive as "name|field|field|…|". The second field is always present (the client
 * drops commands with fewer than two fields); for device commands it is the device alias. Fields
 * are taken by position with empty ones kept, so a field may be empty but may not hold "|".
 * Pushes handled on separate threads may overtake one another, so a mid and the accept that needs
 * it should come in one multi-part (501) push, mid first.
 * <p>
 * Binary items (actions 410/503/2003/506 and binary parts of 501) are motion images, laid out as
 * ContactManager.setMotionImageBuffer reads them: two ignored bytes, the strings sender, receiver,
 * file name and type (each an int32 LE byte count and UTF-8 bytes), an int32 LE image length, then
 * exactly that many image bytes.
 */
public class CommandHandler implements CommandListener {

	/** "device-status|<device alias>|<status>|": the status number as in the status column of the login lists. */
	public static final String CMD_DEVICE_STATUS = "device-status";

	/** "device-info|<device alias>|<KEY=value+KEY=value+…>|": the device's info entries (DEVICEID=, CAM=, MODEL=, …). */
	public static final String CMD_DEVICE_INFO = "device-info";

	/** "has-mic|<device alias>|<1 or 0>|": whether the camera's microphone is on. */
	public static final String CMD_HAS_MIC = "has-mic";

	/** "dvr-trial-success|<device alias>|": the device's cloud recording trial has started. */
	public static final String CMD_DVR_TRIAL_SUCCESS = "dvr-trial-success";

	/**
	 * "videomid|system(-1)|<mid>|<server options>|<device alias>|": the relay meeting for
	 * the device's video. CXSConnection builds this text from a pushed action 438 with To = mid,
	 * Options = server options (relay: passed back in 508; RTP: "ip:port") and Data = device alias;
	 * the same text may also come as a text part of a 501 push.
	 */
	public static final String CMD_VIDEO_MID = "videomid";

	/** "audiomid|system(-1)|<mid>|<server options>|<device alias>|": as videomid, for audio, sent as text. */
	public static final String CMD_AUDIO_MID = "audiomid";

	/** "accept-video-send|<device alias>|": the device accepts require-video-send. */
	public static final String CMD_ACCEPT_VIDEO_SEND = "accept-video-send";

	/** "accept-audio-send|<device alias>|<token>|": the device accepts require-audio-send (token as sent there). */
	public static final String CMD_ACCEPT_AUDIO_SEND = "accept-audio-send";

	/** "kick-out|system|": the account has logged in from another machine; this client logs out. */
	public static final String CMD_KICK_OUT = "kick-out";

	private final boolean[] paused = new boolean[MyStaticObject.ACT_TOTAL];

	CommandHandler() {
		if (ConnectionManager.getInstance() != null) {
			ConnectionManager.getInstance().setCommandListener(this);
		}
	}

	/**
	 * Records whether the screen with the given MyStaticObject.ACT_* index is paused.
	 */
	void setLifeCycle(boolean isPause, int index) {
		if (index >= 0 && index < paused.length) {
			paused[index] = isPause;
		}
	}

	@Override
	public void parseCmdData(String action, String content, StringTokenizer rest, String raw) {
		String[] fields = raw.split("\\|", -1);
		ContactManager contacts = ContactManager.getInstance();
		try {
			if (CMD_DEVICE_STATUS.equals(action)) {
				DeviceInfo dev = (DeviceInfo) DevicesManager.getInstance().getOriginalDeviceByAlias(content);
				if (dev != null) {
					dev.setStatus(Integer.parseInt(fields[2].trim()));
					contacts.onDeviceStatusChange(content);
				}
			}
			else if (CMD_DEVICE_INFO.equals(action)) {
				contacts.updateDeviceInfo(content, fields[2], false);
			}
			else if (CMD_HAS_MIC.equals(action)) {
				contacts.handleHasMic(content, "1".equals(fields[2].trim()));
			}
			else if (CMD_DVR_TRIAL_SUCCESS.equals(action)) {
				contacts.handleDvrTrialSuccess(content);
			}
			else if (CMD_VIDEO_MID.equals(action) || CMD_AUDIO_MID.equals(action)) {
				MediaConnectionManager manager = getMediaManager(fields[4].trim(), CMD_VIDEO_MID.equals(action));
				if (manager != null) {
					manager.handleAVMid(fields[2].trim(), fields[3]);
				}
			}
			else if (CMD_ACCEPT_VIDEO_SEND.equals(action) || CMD_ACCEPT_AUDIO_SEND.equals(action)) {
				MediaConnectionManager manager = getMediaManager(content, CMD_ACCEPT_VIDEO_SEND.equals(action));
				if (manager != null) {
					manager.handleAcceptAVReceive();
				}
			}
			else if (CMD_KICK_OUT.equals(action)) {
				// logout joins the connection threads and tells the UI, so it runs on the main thread
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						SessionListener session = ContactManager.getInstance().sessionListener;
						if (session != null) {
							session.loggedOut(1, null);
						}
						if (AuthenticationManager.getInstance() != null) {
							AuthenticationManager.getInstance().logout(null, AuthenticationManager.LogoutReason.KICK_OUT);
						}
					}
				});
			}
			else {
				LogUtils.println("CommandHandler: unhandled command " + action);
			}
		}
		catch (Exception e) {
			LogUtils.println("CommandHandler: bad command " + raw + " (" + e + ")");
		}
	}

	@Override
	public void parseBinaryData(ByteBuffer data) {
		if (ContactManager.getInstance() != null) {
			ContactManager.getInstance().setMotionImageBuffer(data);
		}
	}

	private static MediaConnectionManager getMediaManager(String deviceAlias, boolean video) {
		Device dev = DevicesManager.getInstance().getDeviceByAlias(deviceAlias);
		if (dev == null || dev.getDeviceId() == null) {
			return null;
		}
		if (video) {
			return VideoConnectionManager.getVideoManagerByDeviceId(dev.getDeviceId());
		}
		return AudioConnectionManager.getAudioConnectionManagerByDeviceId(dev.getDeviceId());
	}
}
