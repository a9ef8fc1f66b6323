/*
 * Maps each ViewModeName constant to one view mode field that Gson fills from the JSON key of that
 * mode, so callers fetch a mode by enum instead of by field. A mode absent from the JSON comes
 * back as null.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CamModes {
	public enum ViewModeName {
		ROTATE_PTZ_STEP_REL,
		CROP_PTZ_STEP_REL,
		ROTATE_PTZ_SIDE,
		ROTATE_PTZ_CEIL,
		ROTATE_PTZ_FLOOR,
		CROP_PTZ,
		FIXED_VIEW
	}

	@Expose
	@SerializedName("rotatePtzStepRel")
	private ViewMode rotatePtzStepRel;

	@Expose
	@SerializedName("cropPtzStepRel")
	private ViewMode cropPtzStepRel;

	@Expose
	@SerializedName("rotatePtzSide")
	private ViewMode rotatePtzSide;

	@Expose
	@SerializedName("rotatePtzCeil")
	private ViewMode rotatePtzCeil;

	@Expose
	@SerializedName("rotatePtzFloor")
	private ViewMode rotatePtzFloor;

	@Expose
	@SerializedName("cropPtz")
	private ViewMode cropPtz;

	@Expose
	@SerializedName("fixedView")
	private ViewMode fixedView;

	/**
	 * A null modeName throws NullPointerException at the switch. The final return null is reached
	 * by no current constant and is there because the switch has no default.
	 */
	public ViewMode getViewMode(ViewModeName modeName) {
		switch(modeName) {
			case ROTATE_PTZ_STEP_REL:
				return rotatePtzStepRel;

			case CROP_PTZ_STEP_REL:
				return cropPtzStepRel;

			case ROTATE_PTZ_SIDE:
				return rotatePtzSide;

			case ROTATE_PTZ_CEIL:
				return rotatePtzCeil;

			case ROTATE_PTZ_FLOOR:
				return rotatePtzFloor;

			case CROP_PTZ:
				return cropPtz;

			case FIXED_VIEW:
				return fixedView;
		}

		return null;
	}
}
