package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The camera's network addresses, used to set up a direct P2P connection. The device info string
 * fills them under its own short names (MAC=, UIP=, UPORT=, WIFI_STRENGTH=), so those setters
 * write the same fields the longer getters read.
 */
public class DeviceNetworkEth {

	@Expose
	@SerializedName("mac")
	private String macAddress;

	@Expose
	@SerializedName("localIp")
	private String localIp;

	@Expose
	@SerializedName("localPort")
	private Integer localPort;

	@Expose
	@SerializedName("globalIp")
	private String globalIp;

	@Expose
	@SerializedName("upnpIp")
	private String upnpIp;

	@Expose
	@SerializedName("upnpPort")
	private Integer upnpPort;

	@Expose
	@SerializedName("apSsid")
	private String apSsid;

	/**
	 * Wi-Fi signal strength in percent; null for a wired camera or when not reported.
	 */
	@Expose
	@SerializedName("strength")
	private Integer strength;

	public String getMacAddress() {
		return macAddress;
	}

	void setMac(String macAddress) {
		this.macAddress = macAddress;
	}

	public String getLocalIp() {
		return localIp;
	}

	void setLocalIp(String localIp) {
		this.localIp = localIp;
	}

	/**
	 * Returns 0 when no port is known, as does getUpnpPort.
	 */
	public int getLocalPort() {
		return localPort == null ? 0 : localPort;
	}

	void setLocalPort(int localPort) {
		this.localPort = localPort;
	}

	public String getGlobalIp() {
		return globalIp;
	}

	void setGlobalIp(String globalIp) {
		this.globalIp = globalIp;
	}

	public String getUpnpIp() {
		return upnpIp;
	}

	void setUip(String upnpIp) {
		this.upnpIp = upnpIp;
	}

	public int getUpnpPort() {
		return upnpPort == null ? 0 : upnpPort;
	}

	void setUport(int upnpPort) {
		this.upnpPort = upnpPort;
	}

	void setApSsid(String apSsid) {
		this.apSsid = apSsid;
	}

	public Integer getStrength() {
		return strength;
	}

	void setWifiStrength(int strength) {
		this.strength = strength;
	}
}
