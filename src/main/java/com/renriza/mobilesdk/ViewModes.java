package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The view modes of a camera ("viewModes" in the cam capabilities, or the VMODES= JSON of the
 * device info): how many image sensors it has, how they can be shown and which pan/tilt/zoom
 * mode each one supports. camModeGroups names, per sensor, the modes of camModeDefs it offers.
 */
public class ViewModes {

	public enum ViewPortMode {
		@Expose
		@SerializedName("singleCam")
		SINGLE_CAM
	}

	/**
	 * The wire names are those of CamModes' keys. fromString gives UNKNOWN for any other name.
	 */
	public enum ViewModeType {
		@Expose
		@SerializedName("rotatePtzStepRel")
		ROTATE_PTZ_STEP_RELATIVE("rotatePtzStepRel"),

		@Expose
		@SerializedName("cropPtzStepRel")
		CROP_PTZ_STEP_RELATIVE("cropPtzStepRel"),

		@Expose
		@SerializedName("rotatePtzSide")
		ROTATE_PTZ_SIDE("rotatePtzSide"),

		@Expose
		@SerializedName("rotatePtzCeil")
		ROTATE_PTZ_CEIL("rotatePtzCeil"),

		@Expose
		@SerializedName("rotatePtzFloor")
		ROTATE_PTZ_FLOOR("rotatePtzFloor"),

		@Expose
		@SerializedName("cropPtz")
		CROP_PTZ("cropPtz"),

		@Expose
		@SerializedName("fixedView")
		FIXED_VIEW("fixedView"),

		@Expose
		@SerializedName("unknown")
		UNKNOWN("unknown");

		private final String value;

		ViewModeType(String value) {
			this.value = value;
		}

		public String getValue() { return value; }

		public static ViewModeType fromString(String value) {
			for (ViewModeType t : ViewModeType.values()) {
				if (t.getValue().equals(value)) {
					return t;
				}
			}

			return UNKNOWN;
		}
	}

	@Expose
	@SerializedName("viewPortModes")
	private List<ViewPortMode> viewPortModes;

	/**
	 * The number of image sensors.
	 */
	@Expose
	@SerializedName("cams")
	private Integer cams;

	@Expose
	@SerializedName("camModeGroups")
	private List<List<String>> camModeGroups;

	@Expose
	@SerializedName("camModeDefs")
	private List<ViewMode> camModeDefinitionList;

	void setViewPortModes(List<ViewPortMode> viewPortModes) {
		this.viewPortModes = viewPortModes;
	}

	/**
	 * Returns 0 when the count is not known.
	 */
	public int getCams() {
		return cams == null ? 0 : cams;
	}

	/**
	 * Stores the count that getCams returns.
	 */
	void setCamCount(int cams) {
		this.cams = cams;
	}

	void setCamModeGroups(List<List<String>> camModeGroups) {
		this.camModeGroups = camModeGroups;
	}

	public List<ViewMode> getCamModeDefinitionList() {
		return camModeDefinitionList;
	}

	void setCamModeDefinitionList(List<ViewMode> camModeDefinitionList) {
		this.camModeDefinitionList = camModeDefinitionList;
	}
}
