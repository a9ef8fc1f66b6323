package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * What the cloud motion service ("motionService" in the cam capabilities) offers for a camera:
 * how many days of recordings it keeps, until when the storage plan runs, and which
 * notifications it can send.
 */
public class DeviceServiceCapabilitiesSimple {

	@Expose
	@SerializedName("notification")
	private NotificationCapabilities notification;

	/**
	 * The end of the cloud storage plan. The device info string reports it as CLOUD_EXPIRE=,
	 * which setExpirationDate stores here.
	 */
	@Expose
	@SerializedName("storageServiceEndTime")
	private Date storageServiceEndTime;

	@Expose
	@SerializedName("storageDays")
	private Integer storageDays;

	public NotificationCapabilities getNotificationCapabilities() {
		return notification;
	}

	void setNotificationCapabilities(NotificationCapabilities notification) {
		this.notification = notification;
	}

	public Date getStorageServiceEndTime() {
		return storageServiceEndTime;
	}

	void setExpirationDate(Date storageServiceEndTime) {
		this.storageServiceEndTime = storageServiceEndTime;
	}

	/**
	 * Returns 0 when not reported, which the settings screen treats as no recording plan.
	 */
	public int getStorageDays() {
		return storageDays == null ? 0 : storageDays;
	}
}
