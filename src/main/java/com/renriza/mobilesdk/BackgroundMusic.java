package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One background music track for highlight reels; the name is what Highlight.setBgMusic takes.
 */
public class BackgroundMusic {

	@Expose
	@SerializedName("name")
	private String name;

	@Expose
	@SerializedName("previewUrl")
	private String previewUrl;

	public String getName() {
		return name;
	}

	public String getPreviewUrl() {
		return previewUrl;
	}
}
