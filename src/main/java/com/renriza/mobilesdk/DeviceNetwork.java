/*
 * Wraps the camera's Ethernet addresses under the "eth" key; the field is null when that key is
 * absent and no setter ran.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The "net" part of a device.
 */
public class DeviceNetwork {

	@Expose
	@SerializedName("eth")
	private DeviceNetworkEth ethernet;

	public DeviceNetworkEth getEthernet() {
		return ethernet;
	}

	void setEthernet(DeviceNetworkEth ethernet) {
		this.ethernet = ethernet;
	}
}
