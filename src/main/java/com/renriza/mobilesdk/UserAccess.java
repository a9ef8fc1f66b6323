package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One user access entry of a camera (/devices/{id}/userAccess). The server gives the id.
 */
public class UserAccess {

	@Expose
	@SerializedName("id")
	private String id;

	@Expose
	@SerializedName("deviceId")
	private String deviceId;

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

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public DeviceAccessType getAccessType() {
		return accessType;
	}

	public void setAccessType(DeviceAccessType accessType) {
		this.accessType = accessType;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
