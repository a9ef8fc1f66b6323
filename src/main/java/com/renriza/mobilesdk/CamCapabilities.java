/*
 * Holds a camera's capabilities as read from JSON by Gson, with each field mapped to its
 * serialized key. Public getters turn absent boxed values into 0 or false, so callers cannot tell
 * a missing field from a zero. The motion zone mask sizes and the lists are the exception and can
 * return null. Package-private setters and the rotation adders let code in this package fill in or
 * amend an instance. getRotationList and the resolution lookups read back what the JSON or those
 * setters stored.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class CamCapabilities {

	/**
	 * The serialized names on the constants let Gson map the JSON strings "video" and "image" to
	 * these constants, and getValue returns the same string.
	 */
	public enum RecordingType {
		@Expose
		@SerializedName("video")
		VIDEO("video"),

		@Expose
		@SerializedName("image")
		IMAGE("image");

		private final String value;

		RecordingType(String value) {
			this.value = value;
		}

		public String getValue() { return value; }
	}

	@Expose
	@SerializedName("videoAutoAdjust")
	private Boolean videoAutoAdjust;

	@Expose
	@SerializedName("fpsList")
	private List<Double> fpsList;

	@Expose
	@SerializedName("fpsMin")
	private Double fpsMin;

	@Expose
	@SerializedName("fpsMax")
	private Double fpsMax;

	@Expose
	@SerializedName("qualityMin")
	private Integer qualityMin;

	@Expose
	@SerializedName("qualityMax")
	private Integer qualityMax;

	@Expose
	@SerializedName("p2pDirect")
	private Boolean p2pDirect;

	//Not part of the JSON; set through the package-private setters
	private boolean fpsAutoAdjustable = false;
	/**
	 * These flags start false and change only through their setters, and unlike the boxed fields
	 * they have no null state.
	 */
	private boolean qualityAutoAdjustable = false;
	private boolean resolutionAutoAdjustable = false;

	@Expose
	@SerializedName("rtp")
	private Boolean rtp;

	@Expose
	@SerializedName("motion")
	private Boolean motion;

	@Expose
	@SerializedName("motionSensMin")
	private Integer motionSensitivityMin;

	@Expose
	@SerializedName("motionSensMax")
	private Integer motionSensitivityMax;

	@Expose
	@SerializedName("ir")
	private Boolean ir;

	@Expose
	@SerializedName("rotations")
	private List<Integer> rotations;

	@Expose
	@SerializedName("ptzType")
	private Integer ptzType;

	@Expose
	@SerializedName("viewModes")
	private ViewModes viewModes;

	@Expose
	@SerializedName("recordingType")
	private RecordingType recordingType;

	@Expose
	@SerializedName("resList")
	private List<Resolution> resolutionList;

	@Expose
	@SerializedName("codecList")
	private List<String> codecList;

	@Expose
	@SerializedName("motionService")
	private DeviceServiceCapabilitiesSimple motionService;

	@Expose
	@SerializedName("motionZoneMaskWidth")
	private Integer motionZoneMaskWidth;

	@Expose
	@SerializedName("motionZoneMaskHeight")
	private Integer motionZoneMaskHeight;

	public boolean isVideoAutoAdjustSupported() {
		return videoAutoAdjust == null ? false : videoAutoAdjust;
	}

	void setVideoAutoAdjust(boolean videoAutoAdjust) {
		this.videoAutoAdjust = videoAutoAdjust;
	}

	public List<Double> getFpsList() {
		return fpsList;
	}

	public double getFpsMin() {
		return fpsMin == null ? 0 : fpsMin;
	}

	void setFpsMin(double fpsMin) {
		this.fpsMin = fpsMin;
	}

	public double getFpsMax() {
		return fpsMax == null ? 0 : fpsMax;
	}

	void setFpsMax(double fpsMax) {
		this.fpsMax = fpsMax;
	}

	public int getQualityMin() {
		return qualityMin == null ? 0 : qualityMin;
	}

	void setQualityMin(int qualityMin) {
		this.qualityMin = qualityMin;
	}

	public int getQualityMax() {
		return qualityMax == null ? 0 : qualityMax;
	}

	void setQualityMax(int qualityMax) {
		this.qualityMax = qualityMax;
	}

	public boolean isFpsAutoAdjustable() {
		return fpsAutoAdjustable;
	}

	void setFpsAutoAdjustable(boolean fpsAutoAdjustable) {
		this.fpsAutoAdjustable = fpsAutoAdjustable;
	}

	public boolean isQualityAutoAdjustable() {
		return qualityAutoAdjustable;
	}

	void setQualityAutoAdjustable(boolean qualityAutoAdjustable) {
		this.qualityAutoAdjustable = qualityAutoAdjustable;
	}

	public boolean isResolutionAutoAdjustable() {
		return resolutionAutoAdjustable;
	}

	void setResolutionAutoAdjustable(boolean resolutionAutoAdjustable) {
		this.resolutionAutoAdjustable = resolutionAutoAdjustable;
	}

	public boolean isMotionSupported() {
		return motion == null ? false : motion;
	}

	void setMotionSupported(boolean motionSupported) {
		this.motion = motionSupported;
	}

	public int getMotionSensitivityMin() {
		return motionSensitivityMin == null ? 0 : motionSensitivityMin;
	}

	void setMotionSensitivityMin(int motionSensitivityMin) {
		this.motionSensitivityMin = motionSensitivityMin;
	}

	public int getMotionSensitivityMax() {
		return motionSensitivityMax == null ? 0 : motionSensitivityMax;
	}

	void setMotionSensitivityMax(int motionSensitivityMax) {
		this.motionSensitivityMax = motionSensitivityMax;
	}

	public boolean isIrAvailable() {
		return ir == null ? false : ir;
	}

	void setIrAvailable(boolean irAvailable) {
		this.ir = irAvailable;
	}

	/**
	 * Builds a fresh list on each call, so changes to the returned list never reach the stored
	 * integers. Each stored code goes through Rotation.fromValue, so a code such as 9 comes back
	 * as REGULAR. When no rotations are stored it returns null rather than an empty list.
	 */
	public List<Device.Rotation> getRotationList() {
		if (rotations != null) {
			List<Device.Rotation> rotationList = new ArrayList<Device.Rotation>();
			for (Integer rot : rotations) {
				rotationList.add(Device.Rotation.fromValue(rot));
			}
			return rotationList;
		}
		else {
			return null;
		}
	}

	/**
	 * Stores the rotation's integer code and creates the list on first use. contains compares
	 * boxed Integers by value, so adding MIRROR twice leaves a single entry 2.
	 */
	void addRotation(Device.Rotation rotation) {
		if (rotations == null) {
			rotations = new ArrayList<Integer>();
		}

		int rot = rotation.getValue();
		if (!rotations.contains(rot)) {
			rotations.add(rot);
		}
	}

	/**
	 * Null or empty input leaves the stored list untouched, so a null list stays null. Otherwise
	 * each rotation goes through addRotation and its duplicate check.
	 */
	void addRotations(List<Device.Rotation> rotationList) {
		if (rotationList != null && rotationList.size() != 0) {
			if (rotations == null) {
				rotations = new ArrayList<>();
			}

			for (Device.Rotation rotation : rotationList) {
				addRotation(rotation);
			}
		}
	}

	/**
	 * Stores the caller's list itself and does no duplicate filtering, so later addRotation calls
	 * append to that same list.
	 */
	void setRotations(List<Integer> rotations) {
		this.rotations = rotations;
	}

	public int getPtzType() {
		return ptzType == null ? 0 : ptzType;
	}

	void setPtzType(int ptzType) {
		this.ptzType = ptzType;
	}

	public boolean isRtpSupported() {
		return rtp == null ? false : rtp;
	}

	void setRtpSupported(boolean rtpSupported) {
		this.rtp = rtpSupported;
	}

	public ViewModes getViewModes() {
		return viewModes;
	}

	void setViewModes(ViewModes viewModes) {
		this.viewModes = viewModes;
	}

	public RecordingType getRecordingType() {
		return recordingType;
	}

	public List<Resolution> getResolutionList() {
		return resolutionList;
	}

	void setResolutionList(List<Resolution> resList) {
		this.resolutionList = resList;
	}

	/**
	 * Returns the first resolution whose width matches, so with two entries of width 1280 the
	 * earlier one wins. It returns null when there is no list or no match.
	 */
	public Resolution getResolutionByWidth(int width) {
		if (resolutionList != null) {
			for (int i = 0; i < resolutionList.size(); i++) {
				if (resolutionList.get(i).getWidth() == width) {
					return resolutionList.get(i);
				}
			}
		}
		else {
			return null;
		}

		return null;
	}

	/**
	 * A null or empty id and a missing list all return null before any search. Otherwise the first
	 * entry whose getId equals resId is returned.
	 */
	public Resolution getResolutionById(String resId) {
		if (resId != null && resId.length() != 0 && resolutionList != null) {
			for (int i = 0; i < resolutionList.size(); i++) {
				if (resId.equals(resolutionList.get(i).getId())) {
					return resolutionList.get(i);
				}
			}
		}
		else {
			return null;
		}

		return null;
	}

	/**
	 * Finds the index of the first entry equal to res by Resolution.equals, in the same order as
	 * getResolutionList. It gives -1 for null input, a missing list or no match.
	 */
	public int getResolutionPosition(Resolution res) {
		if (res != null && resolutionList != null) {
			for (int i = 0; i < resolutionList.size(); i++) {
				if (res.equals(resolutionList.get(i))) {
					return i;
				}
			}
		}

		return -1;
	}

	public List<String> getCodecList() {
		return codecList;
	}

	public DeviceServiceCapabilitiesSimple getMotionServiceCapabilities() {
		return motionService;
	}

	void setMotionServiceCapabilities(DeviceServiceCapabilitiesSimple motionService) {
		this.motionService = motionService;
	}

	/**
	 * Unlike the other numeric getters, this returns the boxed value, so an absent key yields null
	 * rather than 0.
	 */
	public Integer getMotionZoneMaskWidth() {
		return motionZoneMaskWidth;
	}

	void setMotionZoneMaskWidth(int zoneMaskWidth) {
		this.motionZoneMaskWidth = zoneMaskWidth;
	}

	/**
	 * Like the width getter, this may return null when the key is absent.
	 */
	public Integer getMotionZoneMaskHeight() {
		return motionZoneMaskHeight;
	}

	void setMotionZoneMaskHeight(int zoneMaskHeight) {
		this.motionZoneMaskHeight = zoneMaskHeight;
	}

	public boolean isP2PDirectSupported() {
		return p2pDirect == null ? false : p2pDirect;
	}

	void setP2PDirectSupported(boolean p2pDirectSupported) {
		this.p2pDirect = p2pDirectSupported;
	}
}
