package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The "spk" part of the device settings, also read whole from the SPK_S= JSON of the device info.
 */
public class SpeakerSettings implements Cloneable {

	@Expose
	@SerializedName("volume")
	private Integer volume;

	@Override
	protected SpeakerSettings clone() {
		SpeakerSettings clone = null;
		try {
			clone = (SpeakerSettings) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return clone;
	}

	/**
	 * Called after Gson has filled the object from SPK_S=. Every field maps straight from its JSON
	 * key, so there is nothing left to derive.
	 */
	void afterDeserialize() {
	}

	/**
	 * Returns 0 while no volume is known.
	 */
	public int getVolume() {
		return volume == null ? 0 : volume;
	}

	public void setVolume(int volume) {
		this.volume = volume;
	}
}
