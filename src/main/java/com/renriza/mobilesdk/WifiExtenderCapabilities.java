package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The "wifiExtend" part of the capabilities: the SSID the extender offers. The device info string
 * reports it as APSSID=, which setApSsid stores as the value getSSID reads.
 */
public class WifiExtenderCapabilities {

	@Expose
	@SerializedName("ssid")
	private String ssid;

	public String getSSID() {
		return ssid;
	}

	void setApSsid(String ssid) {
		this.ssid = ssid;
	}
}
