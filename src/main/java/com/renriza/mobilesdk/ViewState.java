/*
 * Holds a viewport mode, a selected camera index and a list of per-camera pan, tilt and zoom
 * states, all serialized by Gson under short names. clone copies the list and each non-null
 * ViewStateForCam in it, so edits to the clone's camera states leave the original untouched; null
 * entries are dropped from the copy. Reading the list clears pan, tilt and zoom on entries whose
 * mode is null or step-relative.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ViewState implements Cloneable {

	@Expose
	@SerializedName(value="mode")
	private ViewModes.ViewPortMode mode;
	
	
	@Expose
	@SerializedName(value="cam")
	private Integer cam;
	
	@Expose
	@SerializedName(value="camStateList")
	private List<ViewStateForCam> camStateList;

	
		
	@Override
	protected ViewState clone() {
		ViewState viewState = null;
		try {
			viewState = (ViewState) super.clone();
			if (camStateList != null) {
				viewState.camStateList = new ArrayList<ViewStateForCam>();
				for (int i = 0; i < camStateList.size(); i++) {
					ViewStateForCam viewStateForCam = null;
					if ((viewStateForCam = camStateList.get(i)) != null) {
						viewState.camStateList.add(viewStateForCam.clone());
					}
				}
			}
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		// Returns null if super.clone throws.
		return viewState;
	}
	
	
	public ViewModes.ViewPortMode getMode() {
		return mode;
	}

	public void setMode(ViewModes.ViewPortMode mode) {
		if (this.mode == null || !this.mode.equals(mode)) {
			this.mode = mode;
		}
	}

	public int getCam() {
		// An unset camera reads as 0.
		return cam == null?0:cam;
	}

	public void setCam(int cam) {
		if (this.cam == null || !this.cam.equals(cam)) {
			this.cam = cam;
		}
	}

	/**
	 * This getter changes state: after one read, the affected entries hold null values, and their
	 * getters then return 0.
	 */
	public List<ViewStateForCam> getCamStateList() {
		if (camStateList != null) {
			for(ViewStateForCam viewstate : camStateList) {
				if(viewstate != null) {
					if(viewstate.getMode() == null || ViewModes.ViewModeType.ROTATE_PTZ_STEP_RELATIVE== viewstate.getMode() || ViewModes.ViewModeType.CROP_PTZ_STEP_RELATIVE == viewstate.getMode()) {
						viewstate.reset();
					}
				}
			}
		}		
		return camStateList;
	}

	void setCamStateList(List<ViewStateForCam> camStateList) {
		this.camStateList = camStateList;
	}
	
}
