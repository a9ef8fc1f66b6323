package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * An invitation to use a camera, sent to e-mail addresses with a note
 * (/devices/{id}/do/sendUserInvitation) and listed by /devices/userInvitationsForAllDevices.
 */
public class UserInvitation {

	@Expose
	@SerializedName("deviceId")
	private String deviceId;

	/**
	 * The addresses as the user typed them, separated by ", ".
	 */
	@Expose
	@SerializedName("emails")
	private String emails;

	@Expose
	@SerializedName("note")
	private String note;

	public String getDeviceId() {
		return deviceId;
	}
}
