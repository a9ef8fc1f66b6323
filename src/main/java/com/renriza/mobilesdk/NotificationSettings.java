/*
 * Gson model of the notification choices for a camera, copied by DeviceServiceSettings.clone. The
 * boxed fields keep a missing key null, and the getters report false for it.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Which motion notifications the user wants for a camera, and the push filter.
 */
public class NotificationSettings implements Cloneable {

	/**
	 * Uses the wire names of NotificationCapabilities.Filter; null when absent.
	 */
	@Expose
	@SerializedName("filter")
	private NotificationCapabilities.Filter filter;

	@Expose
	@SerializedName("email")
	private Boolean email;

	@Expose
	@SerializedName("push")
	private Boolean push;

	/**
	 * A shallow copy suffices here, because the filter is an enum and the flags are immutable
	 * Booleans.
	 */
	@Override
	protected NotificationSettings clone() {
		NotificationSettings clone = null;
		try {
			clone = (NotificationSettings) super.clone();
		} catch (CloneNotSupportedException e) {
			// This class implements Cloneable, so super.clone does not throw here; if it did, null
			// would be returned.
			e.printStackTrace();
		}
		return clone;
	}

	public NotificationCapabilities.Filter getFilter() {
		return filter;
	}

	public void setFilter(NotificationCapabilities.Filter filter) {
		this.filter = filter;
	}

	public boolean isEmailNotificationEnabled() {
		return email == null ? false : email;
	}

	public void setEmailNotificationEnabled(boolean email) {
		this.email = email;
	}

	public boolean isPushNotificationEnabled() {
		return push == null ? false : push;
	}

	public void setPushNotificationEnabled(boolean push) {
		this.push = push;
	}
}
