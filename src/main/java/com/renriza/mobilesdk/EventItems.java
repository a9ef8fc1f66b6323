package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The reply of GET /events: {"items":[Event, ...]}.
 */
public class EventItems {

	@Expose
	@SerializedName("items")
	private List<Event> items;
}
