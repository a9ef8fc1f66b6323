package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The "ownership" part of a device. DeviceInfo compares the owner id with the current user's id
 * to tell the user's own cameras from shared ones.
 */
public class DeviceOwnership {

	@Expose
	@SerializedName("ownerId")
	private String ownerId;

	public String getOwnerId() {
		return ownerId;
	}
}
