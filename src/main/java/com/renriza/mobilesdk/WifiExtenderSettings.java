package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The "wifiExtend" part of the device settings: whether the camera repeats the Wi-Fi network.
 */
public class WifiExtenderSettings implements Cloneable {

	@Expose
	@SerializedName("enabled")
	private Boolean enabled;

	@Override
	protected WifiExtenderSettings clone() {
		WifiExtenderSettings clone = null;
		try {
			clone = (WifiExtenderSettings) super.clone();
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
