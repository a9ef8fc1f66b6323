package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A person the face recognition service knows (/faces/identities): a label and whether a
 * recognised face sends a push notification, {"id":..,"label":..,"notification":{"push":..}}.
 */
public class FaceIdentity {

	public static class Notification {
		@Expose
		@SerializedName("push")
		private Boolean push;
	}

	@Expose
	@SerializedName("id")
	private String id;

	@Expose
	@SerializedName("label")
	private String label;

	@Expose
	@SerializedName("notification")
	private Notification notification;

	public String getId() {
		return id;
	}
}
