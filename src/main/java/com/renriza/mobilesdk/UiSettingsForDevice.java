package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Settings the app keeps on the server for a camera's screens (/uiSettings/devices/{id}).
 */
public class UiSettingsForDevice {

	@Expose
	@SerializedName("highlightUiSettings")
	private HighlightUiSettings highlightUiSettings;

	public HighlightUiSettings getHighlightUiSettings() {
		return highlightUiSettings;
	}

	public void setHighlightUiSettings(HighlightUiSettings highlightUiSettings) {
		this.highlightUiSettings = highlightUiSettings;
	}
}
