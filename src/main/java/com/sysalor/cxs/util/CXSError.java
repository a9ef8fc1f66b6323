package com.sysalor.cxs.util;

/**
 * Texts for the error codes a CXS server sends in the Options of an action-1 reply, and for the
 * codes the client itself uses when a request gets no reply.
 */
public class CXSError {

	/**
	 * Never returns null. The text for 543 is a format pattern that takes the user name.
	 */
	public static String getErrorString(int code) {
		switch (code) {
			case 502: return "Invalid user name";
			case 524: return "Invalid password";
			case 533: return "Please use another data center";
			case 543: return "User %s is already signed in elsewhere";
			case 703: return "No reply from the server";
			case 704: return "Failed to send the request to the server";
			case 705: return "No reply from the server to the sign-in request";
			default: return "Server error " + code;
		}
	}
}
