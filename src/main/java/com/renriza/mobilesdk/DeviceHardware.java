/*
 * Holds a camera's hardware and firmware details as a Gson model, where each field maps to the
 * JSON key in its annotation. Public getters serve readers. Package-private setters let code in
 * this package fill the fields without JSON parsing.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The "hw" part of a device: what the camera is and which firmware it runs.
 */
public class DeviceHardware {

	/**
	 * The raw "brand:model" string the camera reports.
	 */
	@Expose
	@SerializedName("camInfo")
	private String camInfo;

	@Expose
	@SerializedName("model")
	private String model;

	@Expose
	@SerializedName("partnerId")
	private String partnerId;

	/**
	 * This field has no setter in this class, so only deserialization fills it.
	 */
	@Expose
	@SerializedName("platform")
	private String platform;

	@Expose
	@SerializedName("firmwareVersion")
	private String firmwareVersion;

	@Expose
	@SerializedName("firmwareInfo")
	private FirmwareInfo firmwareInfo;

	/**
	 * The type is boxed so a missing key stays null rather than 0.0. setLatitude takes a
	 * primitive, so it can set a value but cannot clear it back to null; the same holds for
	 * longitude.
	 */
	@Expose
	@SerializedName("latitude")
	private Double latitude;

	@Expose
	@SerializedName("longitude")
	private Double longitude;

	/**
	 * The value is stored as reported; no getter here splits it into brand and model.
	 */
	void setCamInfo(String camInfo) {
		this.camInfo = camInfo;
	}

	public String getModel() {
		return model;
	}

	void setModel(String model) {
		this.model = model;
	}

	public String getPartnerId() {
		return partnerId;
	}

	/**
	 * Stores the partner id that getPartnerId returns.
	 */
	void setPartner(String partnerId) {
		this.partnerId = partnerId;
	}

	public String getPlatform() {
		return platform;
	}

	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}

	public FirmwareInfo getFirmwareInfo() {
		return firmwareInfo;
	}

	void setFirmwareInfo(FirmwareInfo firmwareInfo) {
		this.firmwareInfo = firmwareInfo;
	}

	void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	void setLongitude(double longitude) {
		this.longitude = longitude;
	}
}
