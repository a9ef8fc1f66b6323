package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The "mic" part of the capabilities. Its presence alone tells that the camera has a microphone.
 * "mics" lists [index, name] pairs, e.g. {"mics":[[0,"mic0"]]}.
 */
public class MicCapabilities {

	@Expose
	@SerializedName("mics")
	private List<List<Object>> mics;
}
