package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Which motion notifications a camera's service can send: email, push, and the push filters
 * (any motion, objects or people, people only).
 */
public class NotificationCapabilities {

	public enum Filter {
		@Expose
		@SerializedName("basicMotion")
		BASIC_MOTION,

		@Expose
		@SerializedName("objectsOrPeople")
		OBJECTS_OR_PEOPLE,

		@Expose
		@SerializedName("peopleOnly")
		PEOPLE_ONLY
	}

	@Expose
	@SerializedName("filterList")
	private List<Filter> filterList;

	@Expose
	@SerializedName("email")
	private Boolean email;

	@Expose
	@SerializedName("push")
	private Boolean push;

	public List<Filter> getFilterList() {
		return filterList;
	}

	public boolean isEmailNotificationSupported() {
		return email == null ? false : email;
	}

	void setEmailNotificationSupported(boolean email) {
		this.email = email;
	}

	public boolean isPushNotificationSupported() {
		return push == null ? false : push;
	}

	void setPushNotificationSupported(boolean push) {
		this.push = push;
	}
}
