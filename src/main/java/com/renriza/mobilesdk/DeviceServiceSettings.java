package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The user's settings for the cloud motion service ("motionService" in the cam settings).
 */
public class DeviceServiceSettings implements Cloneable {

	@Expose
	@SerializedName("notification")
	private NotificationSettings notification;

	/**
	 * The notification settings get their own copy, so edits on a cloned device stay off the
	 * cached one.
	 */
	@Override
	protected DeviceServiceSettings clone() {
		DeviceServiceSettings clone = null;
		try {
			clone = (DeviceServiceSettings) super.clone();
			if (notification != null) {
				clone.notification = notification.clone();
			}
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return clone;
	}

	public NotificationSettings getNotificationSettings() {
		return notification;
	}

	void setNotificationSettings(NotificationSettings notification) {
		this.notification = notification;
	}
}
