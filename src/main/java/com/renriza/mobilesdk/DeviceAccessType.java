package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * What a privacy or user access entry lets its holder do with a camera.
 */
public enum DeviceAccessType {
	@Expose
	@SerializedName("view")
	VIEW,

	@Expose
	@SerializedName("full")
	FULL
}
