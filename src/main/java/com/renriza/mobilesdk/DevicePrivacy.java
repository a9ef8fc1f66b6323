/*
 * Gson model of one privacy entry. Public setters fill the device, level, access type and status.
 * Getters read back the id and level.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One privacy entry of a camera (/devices/{id}/privacy). The server gives the id.
 */
public class DevicePrivacy {

	/**
	 * This field has no setter, so it stays null on an entry made with new.
	 */
	@Expose
	@SerializedName("id")
	private String id;

	@Expose
	@SerializedName("deviceId")
	private String deviceId;

	/**
	 * Gson maps the level by its SerializedName wire value; an unknown string parses to null.
	 */
	@Expose
	@SerializedName("privacyLevel")
	private DevicePrivacyLevel privacyLevel;

	@Expose
	@SerializedName("accessType")
	private DeviceAccessType accessType;

	/**
	 * "Active" for an entry in force.
	 */
	@Expose
	@SerializedName("status")
	private String status;

	public String getId() {
		return id;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public DevicePrivacyLevel getPrivacyLevel() {
		return privacyLevel;
	}

	public void setPrivacyLevel(DevicePrivacyLevel privacyLevel) {
		this.privacyLevel = privacyLevel;
	}

	public void setAccessType(DeviceAccessType accessType) {
		this.accessType = accessType;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
