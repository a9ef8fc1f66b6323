package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The "spk" part of the capabilities. The device info string reports talkback as ATB=, which
 * setAtbSupported stores as the flag isTalkbackSupported reads.
 */
public class SpeakerCapabilities {

	@Expose
	@SerializedName("volumeMin")
	private Integer volumeMin;

	@Expose
	@SerializedName("volumeMax")
	private Integer volumeMax;

	@Expose
	@SerializedName("talkback")
	private Boolean talkback;

	public int getVolumeMin() {
		return volumeMin == null ? 0 : volumeMin;
	}

	void setVolumeMin(int volumeMin) {
		this.volumeMin = volumeMin;
	}

	public int getVolumeMax() {
		return volumeMax == null ? 0 : volumeMax;
	}

	void setVolumeMax(int volumeMax) {
		this.volumeMax = volumeMax;
	}

	public boolean isTalkbackSupported() {
		return talkback == null ? false : talkback;
	}

	void setAtbSupported(boolean talkback) {
		this.talkback = talkback;
	}
}
