package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One sound a camera can play through its speaker (/devices/{id}/audio/tracks). The id is what
 * /audio/player/do/play takes as trackId.
 */
public class AudioTrack {

	@Expose
	@SerializedName("id")
	private String id;

	@Expose
	@SerializedName("name")
	private String name;
}
