/*
 * Holds one camera's view mode and its pan, tilt and zoom, and turns direction commands into new
 * values according to the mode. In the two step-relative modes a command stores a unit direction,
 * -1 or 1. In CROP_PTZ and ROTATE_PTZ_SIDE it moves the current value by 10. Other modes and a
 * null mode leave the values unchanged. Unset values are null, are serialized under p, t and z,
 * read as 0 through the getters, and are cleared together by reset.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ViewStateForCam implements Cloneable{
	
	@Expose
	@SerializedName(value="mode")
	private ViewModes.ViewModeType mode;

	@Expose
	@SerializedName(value="p")
	private Double pan;
	
	@Expose
	@SerializedName(value="t")
	private Double tilt;
	
	@Expose
	@SerializedName(value="z")
	private Double zoom;
	

	@Override
	protected ViewStateForCam clone() {
		// A shallow copy is enough here, because the fields are an enum and immutable Double
		// wrappers.
		ViewStateForCam viewStateForCam = null;
		try {
			viewStateForCam = (ViewStateForCam) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		// Returns null if super.clone throws.
		return viewStateForCam;
	}

	public ViewModes.ViewModeType getMode() {
		return mode;
	}
	
	void setMode(ViewModes.ViewModeType mode) {
		this.mode = mode;
	}

	public double getPan() {
		return pan==null?0:pan;
	}

	public void setPan(double pan) {
		if (this.pan == null || this.pan != pan) {
			this.pan = pan;
		}
	}

	public double getTilt() {
		return tilt==null?0:tilt;
	}

	public void setTilt(double tilt) {
		if (this.tilt == null || this.tilt != tilt) {
			this.tilt = tilt;
		}
	}

	public double getZoom() {
		return zoom==null?0:zoom;
	}

	public void setZoom(Double zoom) {
		if (this.zoom == null || this.zoom != zoom) {
			this.zoom = zoom;
		}
	}
	
	public void panLeft() {
		if(mode == null) {
			return;
		}
		// An unset pan counts as 0, so the first absolute pan left gives -10.
		double cPan = (pan == null)?0:pan;
		switch (mode) {
		case CROP_PTZ_STEP_RELATIVE:
		case ROTATE_PTZ_STEP_RELATIVE:
			// Step mode stores only the direction, not a position, so calling again leaves pan at
			// -1.
			setPan(-1d);
			break;
		case CROP_PTZ:
		case ROTATE_PTZ_SIDE:	
			setPan(cPan - 10d);		
			break;
		default:
			break;
		}
	}
	
	public void panRight() {
		if(mode == null) {
			return;
		}
		double cPan = (pan == null)?0:pan;
		switch (mode) {
		case CROP_PTZ_STEP_RELATIVE:
		case ROTATE_PTZ_STEP_RELATIVE:
			// In absolute mode a pan of -10 becomes 0 here.
			setPan(1d);
			break;
		case CROP_PTZ:
		case ROTATE_PTZ_SIDE:
			setPan(cPan + 10d);		
			break;
		default:
			break;
		}							
	}
	
	public void tiltUp() {
		if(mode == null) {
			return;
		}
		// Up is negative: in absolute mode a tilt of 5 becomes -5.
		double cTilt = (tilt == null)?0:tilt;
		switch (mode) {
		case CROP_PTZ_STEP_RELATIVE:
		case ROTATE_PTZ_STEP_RELATIVE:
			setTilt(-1d);
			break;
		case CROP_PTZ:
		case ROTATE_PTZ_SIDE:
			setTilt(cTilt - 10d);		
			break;
		default:
			break;
		}	
	}
	
	public void tiltDown() {
		if(mode == null) {
			return;
		}
		double cTilt = (tilt == null)?0:tilt;
		switch (mode) {
		case CROP_PTZ_STEP_RELATIVE:
		case ROTATE_PTZ_STEP_RELATIVE:
			// Down stores +1 in step mode; in absolute mode it adds 10.
			setTilt(1d);
			break;
		case CROP_PTZ:
		case ROTATE_PTZ_SIDE:
			setTilt(cTilt + 10d);		
			break;
		default:
			break;
		}						
	}
	
	public void zoomIn() {
		if(mode == null) {
			return;
		}
		// In absolute mode zoomIn lowers the stored value, so 30 becomes 20; in step mode it
		// stores +1.
		double cZoom = (zoom == null)?0:zoom;
		switch (mode) {
		case CROP_PTZ_STEP_RELATIVE:
		case ROTATE_PTZ_STEP_RELATIVE:
			setZoom(1d);
			break;
		case CROP_PTZ:
		case ROTATE_PTZ_SIDE:	
			setZoom(cZoom - 10d);		
			break;
		default:
			break;
		}							
	}
	
	public void zoomout() {
		if(mode == null) {
			return;
		}
		// The mirror of zoomIn: in step mode it stores -1, and in absolute mode 20 becomes 30.
		double cZoom = (zoom == null)?0:zoom;
		switch (mode) {
		case CROP_PTZ_STEP_RELATIVE:
		case ROTATE_PTZ_STEP_RELATIVE:
			setZoom(-1d);
			break;
		case CROP_PTZ:
		case ROTATE_PTZ_SIDE:	
			setZoom(cZoom + 10d);		
			break;
		default:
			break;
		}						
	}
	
	/**
	 * The mode is kept; only the three values go back to unset, so they read as 0 and are null in
	 * the serialized form.
	 */
	void reset() {
		pan  = null;
		tilt  = null;
		zoom = null;
	}
	
}
