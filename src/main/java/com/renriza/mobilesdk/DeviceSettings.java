/*
 * Holds a device's editable settings as read from JSON. The per-feature sub-settings use the same
 * keys as DeviceCapabilities, plus timeZone, p2pAes and sharing. Getters return the stored objects
 * themselves, so edits through them change this instance. clone produces a copy whose sub-settings
 * and light list are separate objects. Display name and time zone accept only non-null values,
 * while the other setters assign as given.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class DeviceSettings implements Cloneable {
	@Expose
	@SerializedName("displayName")
	private String displayName;

	@Expose
	@SerializedName("timeZone")
	private String timezone;

	@Expose
	@SerializedName("p2pAes")
	private String aesKey;

	@Expose
	@SerializedName("cam")
	private CamSettings camSettings;

	@Expose
	@SerializedName("mic")
	private MicSettings micSettings;

	@Expose
	@SerializedName("spk")
	private SpeakerSettings speakerSettings;

	@Expose
	@SerializedName("wifiExtend")
	private WifiExtenderSettings wifiExtenderSettings;

	@Expose
	@SerializedName("doorbell")
	private DoorbellSettings doorbellSettings;

	@Expose
	@SerializedName("lightList")
	private List<LightSettings> lightsSettings;

	@Expose
	@SerializedName("sharing")
	private Sharing sharing;

	//Deep copy
	@Override
	protected DeviceSettings clone() {
		DeviceSettings target = null;
		try {
			// super.clone copies every field by reference, which suits the String fields. The
			// blocks below then replace each non-null sub-object with its own clone().
			target = (DeviceSettings) super.clone();

			//Perform a manual "Deep Copy" of the reference members.
			if (target != null) {
				if (camSettings != null) {
					target.camSettings = camSettings.clone();
				}

				if (micSettings != null) {
					target.micSettings = micSettings.clone();
				}

				if (speakerSettings != null) {
					target.speakerSettings = speakerSettings.clone();
				}

				if (wifiExtenderSettings != null) {
					target.wifiExtenderSettings = wifiExtenderSettings.clone();
				}

				if (doorbellSettings != null) {
					target.doorbellSettings = doorbellSettings.clone();
				}

				if (sharing != null) {
					target.sharing = sharing.clone();
				}

				// A new list is built with a clone of each element, so adding to or removing from
				// either list leaves the other alone.
				if (lightsSettings != null) {
					target.lightsSettings = new ArrayList<>();
					for (LightSettings ls : lightsSettings) {
						LightSettings temp = ls.clone();
						target.lightsSettings.add(temp);
					}
				}
			}
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}

		return target;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		// Null or an unchanged name leaves the field as it is, so a display name once set cannot
		// be cleared through this method.
		if (displayName != null && !displayName.equals(this.displayName)) {
			this.displayName = displayName;
		}
	}

	public String getTimezone() {
		return timezone;
	}

	public void setTimezone(String timezone) {
		// Same rule as setDisplayName: null is ignored, so the time zone cannot be reset to null
		// here.
		if (timezone != null && !timezone.equals(this.timezone)) {
			this.timezone = timezone;
		}
	}

	public String getAesKey() {
		return aesKey;
	}

	void setAesKey(String aesKey) {
		this.aesKey = aesKey;
	}

	public CamSettings getCamSettings() {
		return camSettings;
	}

	void setCamSettings(CamSettings camSettings) {
		this.camSettings = camSettings;
	}

	public DoorbellSettings getDoorbellSettings() {
		return doorbellSettings;
	}

	void setDoorbellSettings(DoorbellSettings doorbellSettings) {
		this.doorbellSettings = doorbellSettings;
	}

	public List<LightSettings> getLightsSettings() {
		return lightsSettings;
	}

	void setLightsSettings(List<LightSettings> lightsSettings) {
		this.lightsSettings = lightsSettings;
	}

	public MicSettings getMicSettings() {
		return micSettings;
	}

	void setMicSettings(MicSettings micSettings) {
		this.micSettings = micSettings;
	}

	public SpeakerSettings getSpeakerSettings() {
		return speakerSettings;
	}

	void setSpeakerSettings(SpeakerSettings speakerSettings) {
		this.speakerSettings = speakerSettings;
	}

	public WifiExtenderSettings getWifiExtenderSettings() {
		return wifiExtenderSettings;
	}

	void setWifiExtenderSettings(WifiExtenderSettings wifiExtenderSettings) {
		this.wifiExtenderSettings = wifiExtenderSettings;
	}

	public Sharing getSharing() {
		return sharing;
	}

	public void setSharing(Sharing sharing) {
		this.sharing = sharing;
	}
}
