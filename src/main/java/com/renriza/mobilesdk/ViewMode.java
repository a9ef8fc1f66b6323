/*
 * Carries one PTZ mode, filled either by Gson from the exposed JSON fields or field by field
 * through the package-private setters; only the type and the field of view are read outside the
 * package.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One pan/tilt/zoom mode a camera offers: its limits, the preset pan positions and the field of
 * view that a PTZ reset returns the zoom to.
 */
public class ViewMode {

	@Expose
	@SerializedName("name")
	private String name;

	@Expose
	@SerializedName("type")
	private ViewModes.ViewModeType type;

	/**
	 * The limits and fieldOfView are boxed, so a key missing from the JSON stays null rather than
	 * reading as zero.
	 */
	@Expose
	@SerializedName("positionMin")
	private Double positionMin;

	@Expose
	@SerializedName("positionMax")
	private Double positionMax;

	@Expose
	@SerializedName("panMin")
	private Double panMin;

	@Expose
	@SerializedName("panMax")
	private Double panMax;

	@Expose
	@SerializedName("tiltMin")
	private Double tiltMin;

	@Expose
	@SerializedName("tiltMax")
	private Double tiltMax;

	@Expose
	@SerializedName("panPositions")
	private List<Double> panPositions;

	@Expose
	@SerializedName("fieldOfView")
	private Double fieldOfView;

	void setName(String name) {
		this.name = name;
	}

	/**
	 * Null when neither Gson nor setType has given a type.
	 */
	public ViewModes.ViewModeType getType() {
		return type;
	}

	void setType(ViewModes.ViewModeType type) {
		this.type = type;
	}

	void setPositionMin(double positionMin) {
		this.positionMin = positionMin;
	}

	void setPositionMax(double positionMax) {
		this.positionMax = positionMax;
	}

	void setPanMin(double panMin) {
		this.panMin = panMin;
	}

	void setPanMax(double panMax) {
		this.panMax = panMax;
	}

	void setTiltMin(double tiltMin) {
		this.tiltMin = tiltMin;
	}

	void setTiltMax(double tiltMax) {
		this.tiltMax = tiltMax;
	}

	/**
	 * Keeps the list it is given rather than a copy, so later changes to that list show here.
	 */
	void setPanPositions(List<Double> panPositions) {
		this.panPositions = panPositions;
	}

	/**
	 * Null when the camera reports none.
	 */
	public Double getFieldOfView() {
		return fieldOfView;
	}
}
