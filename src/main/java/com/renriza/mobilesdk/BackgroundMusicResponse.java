/*
 * Gson reply holding the background music tracks listed in the JSON "items" array.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The reply of GET /highlights/bgMusic.
 */
public class BackgroundMusicResponse {

	@Expose
	@SerializedName("items")
	private List<BackgroundMusic> items;

	/**
	 * Null when the reply had no "items" field.
	 */
	public List<BackgroundMusic> getBackgroundMusic() {
		return items;
	}
}
