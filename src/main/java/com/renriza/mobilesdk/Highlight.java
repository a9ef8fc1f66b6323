package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A request to build a highlight reel from a camera's recent recordings
 * (POST /highlights/do/generate): which detections to keep or leave out, the background music by
 * name, how much to speed up, and how long the source window and the reel are.
 */
public class Highlight {

	/**
	 * The wire names are also the names the highlight service status lists in opt1/opt2.
	 */
	public enum Detection {
		@Expose
		@SerializedName("catCount")
		CAT_COUNT("catCount"),

		@Expose
		@SerializedName("dogCount")
		DOG_COUNT("dogCount"),

		@Expose
		@SerializedName("peopleCount")
		PEOPLE_COUNT("peopleCount");

		private final String value;

		Detection(String value) {
			this.value = value;
		}

		public String getValue() { return value; }

		/**
		 * Returns null for a name that is not listed.
		 */
		public static Detection fromValue(String value) {
			for (Detection d : Detection.values()) {
				if (d.getValue().equals(value)) {
					return d;
				}
			}

			return null;
		}
	}

	@Expose
	@SerializedName("deviceId")
	private String deviceId;

	@Expose
	@SerializedName("bgMusic")
	private String bgMusic;

	@Expose
	@SerializedName("requiredDetections")
	private Detection[] requiredDetections;

	@Expose
	@SerializedName("excludedDetections")
	private Detection[] excludedDetections;

	@Expose
	@SerializedName("baselineSpeedup")
	private Integer baselineSpeedup;

	@Expose
	@SerializedName("secondarySpeedup")
	private Integer secondarySpeedup;

	@Expose
	@SerializedName("sourceDurationHours")
	private Integer sourceDurationHours;

	@Expose
	@SerializedName("targetDurationSec")
	private Integer targetDurationSec;

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	/**
	 * @param bgMusic the name of a BackgroundMusic, or null for none
	 */
	public void setBgMusic(String bgMusic) {
		this.bgMusic = bgMusic;
	}

	public void setRequiredDtections(Detection[] requiredDetections) {
		this.requiredDetections = requiredDetections;
	}

	public void setExcludedDetections(Detection[] excludedDetections) {
		this.excludedDetections = excludedDetections;
	}

	public void setBaselineSpeedup(int baselineSpeedup) {
		this.baselineSpeedup = baselineSpeedup;
	}

	public void setSecondarySpeedup(int secondarySpeedup) {
		this.secondarySpeedup = secondarySpeedup;
	}

	public void setSourceDurationHours(int sourceDurationHours) {
		this.sourceDurationHours = sourceDurationHours;
	}

	public void setTargetDuraitonSec(int targetDurationSec) {
		this.targetDurationSec = targetDurationSec;
	}
}
