/*
 * Declares what the SDK exposes about a device: identity, ownership and sharing, firmware state,
 * and accessors for its status, settings, capabilities, network and hardware objects. Most nested
 * enums pair each constant with an integer code. IRMode and Rotation also look codes up by
 * scanning their constants.
 */
package com.renriza.mobilesdk;

import java.util.List;

public interface Device {
	/**
	 * getValue supplies the integer code; for example, H264 gives 3, which the decoder benchmark
	 * passes to OpenVideoDecoder.
	 */
	enum Codec {
		UNKNOWN(-1),
		MPEG4(1),
		MJPEG(2),
		H264(3);

		private final int value;

		Codec(int value) {
			this.value = value;
		}

		public int getValue() { return value; }
	}

	enum IRMode {
		NONE(-1),
		OFF(0),
		ON(1),
		AUTO(2);

		private final int value;

		IRMode(int value) {
			this.value = value;
		}

		public int getValue() { return value; }

		/**
		 * Returns the first constant with a matching code; the codes are distinct, so the scan
		 * matches at most one.
		 */
		public static IRMode fromValue(int value) {
			for (IRMode m : IRMode.values()) {
				if (m.getValue() == value) {
					return m;
				}
			}

			//If we didn't find a valid enum, return NONE
			return NONE;
		}
	}

	enum MicStatus {
		OFF(0),
		ON(1);

		private final int value;

		MicStatus(int value) {
			this.value = value;
		}

		public int getValue() { return value; }
	}

	enum PTZType {
		INVALID(0),
		PTZ_1(1),
		PTZ_2(2),
		PTZ_3(3),
		PTZ_4(4),
		PTZ(5),
		PT_ONLY(6),
		MICRO_STEP(7),
		MICRO_STEP_ROI(8);

		private final int value;

		PTZType(int value) {
			this.value = value;
		}

		public int getValue() { return value; }
	}

	enum Rotation {
		REGULAR(1),
		MIRROR(2),
		UPSIDE_DOWN_MIRROR(3),
		UPSIDE_DOWN(4);

		private final int value;

		Rotation(int value) {
			this.value = value;
		}

		public int getValue() { return value; }

		/**
		 * CamCapabilities.getRotationList relies on this to turn stored integer codes back into
		 * constants.
		 */
		public static Rotation fromValue(int value) {
			for (Rotation m : Rotation.values()) {
				if (m.getValue() == value) {
					return m;
				}
			}

			//If we didn't find a valid enum, return REGULAR
			return REGULAR;
		}
	}

	/**
	 * Unlike the enums above, these constants carry no integer code.
	 */
	enum FirmwareStatusType {
		FIRMWARE_STATUS_UNKNOWN,
		FIRMWARE_STATUS_UP_TO_DATE,
		FIRMWARE_STATUS_OUT_OF_DATE
	}

	//Device properties
	String getDeviceId();
	String getBrandName();
	String getModelName();
	String getDeviceAlias();
	boolean isDevicePrivate();
	void setDevicePrivate(boolean devicePrivate);

	//Share with users
	void share(String deviceAdminCredential);
	void unshare(String deviceAdminCredential);

	boolean isMyDevice();

	boolean isFriendDevice();

	boolean isAutoDonk();

	boolean isAPCam();

	boolean isBambino();

	List<DevicePrivacy> getDevicePrivacyList();
	List<UserAccess> getUserAccessList();
	List<UserInvitation> getUserInvitationList();

	boolean isNewFirmwareAvailable();
	FirmwareStatusType getFirmwareStatus();
	String getNewFirmwareVersion();

	//Device status
	DeviceStatus getStatus();

	//Device settings
	DeviceSettings getSettings();

	//Device capabilities
	DeviceCapabilities getCapabilities();

	//Device network details
	DeviceNetwork getNetwork();

	//Device hardware details
	DeviceHardware getHardware();

	PTZType getPTZType();

	DeviceOwnership getDeviceOwnership();

	boolean isDeviceInfoParsed();

	/**
	 * Takes no argument, so through this interface the parsed flag can only be set, never cleared.
	 */
	void setDeviceInfoParsed();

	List<AudioTrack> getAudioTrackList();
}
