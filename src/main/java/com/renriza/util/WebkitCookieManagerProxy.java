/*
 * Bridges java.net cookie handling to the WebKit store: once installed as the default handler,
 * cookies that HttpURLConnection receives and sends go through the WebKit CookieManager.
 */
package com.renriza.util;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookiePolicy;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A java.net cookie handler that keeps its cookies in the WebKit cookie store, so that
 * HttpURLConnection requests and the web views share them.
 */
public class WebkitCookieManagerProxy extends java.net.CookieManager {

	private final android.webkit.CookieManager webkitCookieManager = android.webkit.CookieManager.getInstance();

	private WebkitCookieManagerProxy() {
		// The store passed here goes unused, because put and get are overridden to use the WebKit
		// store instead.
		super(null, CookiePolicy.ACCEPT_ALL);
	}

	public static void enableCookies() {
		CookieHandler.setDefault(new WebkitCookieManagerProxy());
	}

	@Override
	public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
		for (Map.Entry<String, List<String>> header : responseHeaders.entrySet()) {
			String name = header.getKey();
			// Header names are compared without regard to case, and the null key HttpURLConnection
			// uses for the status line is skipped.
			if (name != null && (name.equalsIgnoreCase("Set-Cookie") || name.equalsIgnoreCase("Set-Cookie2"))) {
				for (String value : header.getValue()) {
					webkitCookieManager.setCookie(uri.toString(), value);
				}
			}
		}
	}

	@Override
	public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException {
		Map<String, List<String>> result = new HashMap<String, List<String>>();
		String cookie = webkitCookieManager.getCookie(uri.toString());
		if (cookie != null) {
			// No Cookie header is added when WebKit holds none for the URL.
			result.put("Cookie", Collections.singletonList(cookie));
		}
		return result;
	}
}
