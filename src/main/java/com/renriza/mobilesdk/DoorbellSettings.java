package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The "doorbell" part of the device settings, read from the DOORBELL_S= JSON of the device info,
 * e.g. {"Voice":"1"}.
 */
public class DoorbellSettings implements Cloneable {

	@Expose
	@SerializedName("Voice")
	private String voice;

	@Override
	protected DoorbellSettings clone() {
		DoorbellSettings clone = null;
		try {
			clone = (DoorbellSettings) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return clone;
	}
}
