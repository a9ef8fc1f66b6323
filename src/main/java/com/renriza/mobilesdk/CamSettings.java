package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Camera settings, the "cam" part of the device settings. Every JSON field is boxed and starts
 * null, so ObjectDiffer sends only the values that changed. Rotation and IR mode are kept as the
 * integer codes of Device.Rotation and Device.IRMode, the same codes CamCapabilities lists.
 */
public class CamSettings implements Cloneable {

	@Expose
	@SerializedName("videoAutoAdjust")
	private Boolean videoAutoAdjust;

	@Expose
	@SerializedName("fps")
	private Double fps;

	@Expose
	@SerializedName("quality")
	private Integer quality;

	/**
	 * The id of the selected entry of CamCapabilities' resList.
	 */
	@Expose
	@SerializedName("res")
	private String resolutionId;

	@Expose
	@SerializedName("rotation")
	private Integer rotation;

	@Expose
	@SerializedName("irMode")
	private Integer irMode;

	@Expose
	@SerializedName("motion")
	private Boolean motionEnabled;

	@Expose
	@SerializedName("motionSens")
	private Integer motionSensitivity;

	@Expose
	@SerializedName("motionZoneMask")
	private String motionZoneMask;

	@Expose
	@SerializedName("viewState")
	private ViewState viewState;

	@Expose
	@SerializedName("motionService")
	private DeviceServiceSettings motionService;

	// Not part of the JSON: the key travels as DeviceSettings' "p2pAes".
	private String aesKey;

	/**
	 * The view state and the motion service settings get their own copies, so edits made on a
	 * cloned device do not reach the cached one and still show up in the diff.
	 */
	@Override
	protected CamSettings clone() {
		CamSettings clone = null;
		try {
			clone = (CamSettings) super.clone();
			if (viewState != null) {
				clone.viewState = viewState.clone();
			}
			if (motionService != null) {
				clone.motionService = motionService.clone();
			}
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return clone;
	}

	public boolean isVideoAutoAdjustEnabled() {
		return videoAutoAdjust == null ? false : videoAutoAdjust;
	}

	public void setVideoAutoAdjust(boolean videoAutoAdjust) {
		this.videoAutoAdjust = videoAutoAdjust;
	}

	public Double getFps() {
		return fps;
	}

	public void setFps(double fps) {
		this.fps = fps;
	}

	public Integer getQuality() {
		return quality;
	}

	public void setQuality(int quality) {
		this.quality = quality;
	}

	public String getResolutionId() {
		return resolutionId;
	}

	public void setResolution(Resolution resolution) {
		this.resolutionId = resolution == null ? null : resolution.getId();
	}

	void setResolution(String resolutionId) {
		this.resolutionId = resolutionId;
	}

	/**
	 * Null while no rotation is known.
	 */
	public Device.Rotation getRotation() {
		return rotation == null ? null : Device.Rotation.fromValue(rotation);
	}

	public void setRotation(Device.Rotation rotation) {
		this.rotation = rotation == null ? null : rotation.getValue();
	}

	/**
	 * Null while no IR mode is known.
	 */
	public Device.IRMode getIrMode() {
		return irMode == null ? null : Device.IRMode.fromValue(irMode);
	}

	public void setIrMode(Device.IRMode irMode) {
		this.irMode = irMode == null ? null : irMode.getValue();
	}

	public boolean isMotionEnabled() {
		return motionEnabled == null ? false : motionEnabled;
	}

	public void setMotionEnabled(boolean motionEnabled) {
		this.motionEnabled = motionEnabled;
	}

	public Integer getMotionSensitivity() {
		return motionSensitivity;
	}

	public void setMotionSensitivity(int motionSensitivity) {
		this.motionSensitivity = motionSensitivity;
	}

	public String getMotionZoneMask() {
		return motionZoneMask;
	}

	public void setMotionZoneMask(String motionZoneMask) {
		this.motionZoneMask = motionZoneMask;
	}

	public ViewState getViewState() {
		return viewState;
	}

	void setViewState(ViewState viewState) {
		this.viewState = viewState;
	}

	public DeviceServiceSettings getMotionServiceSettings() {
		return motionService;
	}

	void setMotionServiceSettings(DeviceServiceSettings motionService) {
		this.motionService = motionService;
	}

	void setAesKey(String aesKey) {
		this.aesKey = aesKey;
	}
}
