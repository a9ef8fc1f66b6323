/*
 * Groups per-feature capability objects under the JSON keys cam, event, mic, spk, wifiExtend,
 * doorbell and lightList, which Gson fills when the device description is parsed. Any group
 * missing from the JSON stays null, so each getter can return null.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DeviceCapabilities {

	@Expose
	@SerializedName("cam")
	private CamCapabilities camCapabilities;

	@Expose
	@SerializedName("event")
	private EventCapabilities eventCapabilities;

	@Expose
	@SerializedName("mic")
	private MicCapabilities micCapabilities;

	@Expose
	@SerializedName("spk")
	private SpeakerCapabilities speakerCapabilities;

	@Expose
	@SerializedName("wifiExtend")
	private WifiExtenderCapabilities wifiExtendCapabilities;

	@Expose
	@SerializedName("doorbell")
	private DoorbellCapabilities doorbellCapabilities;

	/**
	 * Holds one entry per light, and the getter and setter pass this list by reference.
	 */
	@Expose
	@SerializedName("lightList")
	private List<LightCapabilities> lightCapabilities;

	public CamCapabilities getCamCapabilities() {
		return camCapabilities;
	}

	/**
	 * Package-private like the other setters, so only code in this package replaces a group.
	 */
	void setCamCapabilities(CamCapabilities camCapabilities) {
		this.camCapabilities = camCapabilities;
	}

	/**
	 * Event capabilities have no setter here, so within this class they are set only by
	 * deserialization.
	 */
	public EventCapabilities getEventCapabilities() {
		return eventCapabilities;
	}

	public MicCapabilities getMicCapabilities() {
		return micCapabilities;
	}

	void setMicCapabilities(MicCapabilities micCapabilities) {
		this.micCapabilities = micCapabilities;
	}

	public SpeakerCapabilities getSpeakerCapabilities() {
		return speakerCapabilities;
	}

	void setSpeakerCapabilities(SpeakerCapabilities speakerCapabilities) {
		this.speakerCapabilities = speakerCapabilities;
	}

	public WifiExtenderCapabilities getWifiExtendCapabilities() {
		return wifiExtendCapabilities;
	}

	void setWifiExtendCapabilities(WifiExtenderCapabilities wifiExtendCapabilities) {
		this.wifiExtendCapabilities = wifiExtendCapabilities;
	}

	public DoorbellCapabilities getDoorbellCapabilities() {
		return doorbellCapabilities;
	}

	void setDoorbellCapabilities(DoorbellCapabilities doorbellCapabilities) {
		this.doorbellCapabilities = doorbellCapabilities;
	}

	public List<LightCapabilities> getLightCapabilities() {
		return lightCapabilities;
	}

	void setLightCapabilities(List<LightCapabilities> lightCapabilities) {
		this.lightCapabilities = lightCapabilities;
	}
}
