package com.renriza.util;

import android.os.Build;
import android.webkit.CookieManager;

import com.renriza.im.ServerManager;

/**
 * Gives the app's web views the login session as a cookie.
 */
public class RenrizaCookieManager {

	/** Name of the session cookie, the same as the "sid" query argument of the web pages. */
	public static final String SESSION_COOKIE_NAME = "sid";

	private RenrizaCookieManager() {}

	public static void enableCookieForWebView() {
		CookieManager.getInstance().setAcceptCookie(true);
	}

	/**
	 * Sets the session cookie for the REST, events and firmware servers of this login.
	 */
	public static void setSessionCookieForWebView() {
		String sessionId = ServerManager.getSessionId();
		if (sessionId == null) {
			return;
		}
		CookieManager cookieManager = CookieManager.getInstance();
		String cookie = SESSION_COOKIE_NAME + "=" + sessionId + "; path=/";
		for (String url : new String[] { ServerManager.getRestAPIBaseUrl(), ServerManager.getEventServerURLString(),
				ServerManager.getFirmwareUpdateServerURLString() }) {
			if (url != null && url.length() > 0) {
				cookieManager.setCookie(url, cookie);
			}
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			cookieManager.flush();
		}
	}
}
