package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The "doorbell" part of the capabilities, read from the DOORBELL_C= JSON of the device info,
 * e.g. {"ID":"1"}.
 */
public class DoorbellCapabilities {

	@Expose
	@SerializedName("ID")
	private String id;
}
