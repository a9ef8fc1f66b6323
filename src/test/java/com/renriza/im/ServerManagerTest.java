/*
 * Checks that truncateUrl cuts path parameters, query and fragment and leaves a plain URL as it
 * is, and that replaceArgWithValue fills every {name} placeholder, using empty text for null.
 */
package com.renriza.im;

import static org.junit.Assert.*;

import org.junit.Test;

public class ServerManagerTest {

	@Test
	public void pageAndPushUrlsAreBuiltFromTheServerUrls() {
		// callers append their own query to the truncated URL
		assertEquals("https://h:8443/events", ServerManager.truncateUrl("https://h:8443/events;jsessionid=7?x=1#top"));
		assertEquals("https://h/fw", ServerManager.truncateUrl("https://h/fw"));

		String url = "https://h/push?os={os}&user={username}&os2={os}";
		url = ServerManager.replaceArgWithValue(url, "os", "android");
		url = ServerManager.replaceArgWithValue(url, "username", null);
		assertEquals("https://h/push?os=android&user=&os2=android", url);
	}
}
