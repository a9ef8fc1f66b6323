package com.renriza.im;

import java.util.Properties;

/**
 * Server settings for the current login, taken from the login reply (ConnectionManager.login).
 * Keys the reply lacks keep their defaults.
 */
public class ServerManager {

	/** REST API base URL, e.g. "https://host/api/v1". */
	public static final String KEY_REST_API_URL = "rest-api-url";
	/** Events web page URL. */
	public static final String KEY_EVENT_SERVER_URL = "event-server-url";
	/** Firmware update web page URL. */
	public static final String KEY_FIRMWARE_SERVER_URL = "firmware-server-url";
	/**
	 * Push registration URL template: each argument stands as "{name}" (appName, appVersion,
	 * deviceUuid, deviceToken, deviceName, deviceModel, deviceSystemVersion, pushBadge, pushAlert,
	 * pushSound, os, username) and is filled by replaceArgWithValue.
	 */
	public static final String KEY_PUSH_REGISTRATION_URL = "push-registration-url";
	/** Session id, sent as "Authorization: RenrizaSession <id>" and as the "sid" of web pages. */
	public static final String KEY_SESSION_ID = "session-id";
	/** Seconds after a media connection starts before its log is sent as failed. */
	public static final String KEY_MEDIA_LOG_TIMEOUT = "media-log-timeout";

	private static final int DEFAULT_MEDIA_LOG_TIMEOUT = 60;

	private static String restAPIBaseUrl = null;
	private static String eventServerURLString = null;
	private static String firmwareUpdateServerURLString = null;
	private static String pushNotificationRegistrationURLString = null;
	private static String sessionId = null;
	private static int mediaConnectionLogTimeout = DEFAULT_MEDIA_LOG_TIMEOUT;

	public static synchronized void parseServerProperties(Properties properties) {
		restAPIBaseUrl = properties.getProperty(KEY_REST_API_URL);
		eventServerURLString = properties.getProperty(KEY_EVENT_SERVER_URL);
		firmwareUpdateServerURLString = properties.getProperty(KEY_FIRMWARE_SERVER_URL);
		pushNotificationRegistrationURLString = properties.getProperty(KEY_PUSH_REGISTRATION_URL);
		sessionId = properties.getProperty(KEY_SESSION_ID);
		try {
			mediaConnectionLogTimeout = Integer.parseInt(properties.getProperty(KEY_MEDIA_LOG_TIMEOUT, "").trim());
		} catch (NumberFormatException e) {
			mediaConnectionLogTimeout = DEFAULT_MEDIA_LOG_TIMEOUT;
		}
	}

	public static synchronized void reset() {
		restAPIBaseUrl = null;
		eventServerURLString = null;
		firmwareUpdateServerURLString = null;
		pushNotificationRegistrationURLString = null;
		sessionId = null;
		mediaConnectionLogTimeout = DEFAULT_MEDIA_LOG_TIMEOUT;
	}

	public static synchronized String getRestAPIBaseUrl() {
		return restAPIBaseUrl;
	}

	public static synchronized String getEventServerURLString() {
		return eventServerURLString;
	}

	public static synchronized String getFirmwareUpdateServerURLString() {
		return firmwareUpdateServerURLString;
	}

	public static synchronized String getPushNotificationRegistrationURLString() {
		return pushNotificationRegistrationURLString;
	}

	public static synchronized String getSessionId() {
		return sessionId;
	}

	public static synchronized int getMediaConnectionLogTimeout() {
		return mediaConnectionLogTimeout;
	}

	/**
	 * The URL without its query, fragment or ";" path parameters, so that callers can append
	 * their own query: "https://h/events;jsessionid=1?a=b" gives "https://h/events".
	 */
	public static String truncateUrl(String url) {
		if (url == null) {
			return null;
		}
		int end = url.length();
		for (char c : new char[] { '?', '#', ';' }) {
			int i = url.indexOf(c);
			if (i >= 0 && i < end) {
				end = i;
			}
		}
		return url.substring(0, end);
	}

	/**
	 * Puts value in place of every "{name}" in url. Values go in as given; callers encode them.
	 */
	public static String replaceArgWithValue(String url, String name, String value) {
		if (url == null) {
			return null;
		}
		return url.replace("{" + name + "}", value == null ? "" : value);
	}
}
