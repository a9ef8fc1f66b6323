package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The highlight reel screen's remembered choices for a camera: the background music name, or
 * null for none.
 */
public class HighlightUiSettings {

	@Expose
	@SerializedName("music")
	private String music;

	public String getMusic() {
		return music;
	}

	public void setMusic(String music) {
		this.music = music;
	}
}
