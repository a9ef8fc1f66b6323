package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The "mic" part of the device settings, also read whole from the MIC_S= JSON of the device info.
 */
public class MicSettings implements Cloneable {

	@Expose
	@SerializedName("enabled")
	private Boolean enabled;

	@Override
	protected MicSettings clone() {
		MicSettings clone = null;
		try {
			clone = (MicSettings) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return clone;
	}

	public boolean isEnabled() {
		return enabled == null ? false : enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
