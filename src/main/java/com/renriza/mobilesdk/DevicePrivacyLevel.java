package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Who may see a camera under a privacy entry.
 */
public enum DevicePrivacyLevel {
	@Expose
	@SerializedName("private")
	PRIVATE,

	@Expose
	@SerializedName("friends")
	FRIENDS,

	@Expose
	@SerializedName("public")
	PUBLIC
}
