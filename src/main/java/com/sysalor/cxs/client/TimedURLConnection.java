package com.sysalor.cxs.client;

import java.net.URL;
import java.net.URLConnection;

/**
 * Opens a connection to a URL within the time given to start, sending the proxy authorization
 * header for BASIC. A connection that completes after the caller stopped waiting
 * (setIsReturned(true)) is dropped. sslContext belongs to an SSL module that is not available
 * here and is not used.
 */
public class TimedURLConnection extends TimeoutHandler {
	private final URL url;
	private final String authType;
	private final String authHeader;
	private volatile boolean isReturned = false;

	public TimedURLConnection(URL url, String authType, String authHeader, Object sslContext) {
		this.url = url;
		this.authType = authType;
		this.authHeader = authHeader;
	}

	public void setIsReturned(boolean returned) {
		isReturned = returned;
	}

	@Override
	public Object execute() throws Exception {
		URLConnection con = url.openConnection();
		if ("BASIC".equals(authType) && authHeader != null) {
			if (url.getProtocol().equals("https"))
				con.setRequestProperty("Https-Proxy-Authorization", authHeader);
			else
				con.setRequestProperty("Proxy-Authorization", authHeader);
		}
		con.connect();
		if (isReturned && con instanceof java.net.HttpURLConnection)
			((java.net.HttpURLConnection) con).disconnect();
		return con;
	}
}
