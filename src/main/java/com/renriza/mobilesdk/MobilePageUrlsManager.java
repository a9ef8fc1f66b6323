package com.renriza.mobilesdk;

import java.util.Hashtable;

/**
 * Manager for URLs used by certain common mobile
 * pages.  This manager
 * allows the client app to avoid hardcoding URLs in its code.
 *
 */
public class MobilePageUrlsManager extends PendingRequestStore {

	/**
	 * Created on first use by getInstance and reused afterwards.
	 */
	private static MobilePageUrlsManager instance;

	/**
	 * Performs the network request and delivers the result to the listener.
	 */
	private MobilePageUrlsResponseHandler requestExecutor = new MobilePageUrlsResponseHandler();

	/**
	 * Page URL key for Stuart setup video.
	 */
	public static final String KEY_STUART_SETUP_VIDEO = "stuartSetupVideo";

	/**
	 * Page URL key for Minion setup video.
	 */
	public static final String KEY_MINION_SETUP_VIDEO = "minionSetupVideo";

	/**
	 * Page URL key for Stuart support page.
	 */
	public static final String KEY_STUART_PRODUCT_SUPPORT = "stuartProductSupport";

	/**
	 * Page URL key for Minion support page.
	 */
	public static final String KEY_MINION_PRODUCT_SUPPORT = "minionProductSupport";

	/**
	 * Page URL key for DVR events page.
	 */
	public static final String KEY_MOBILE_DVR_EVENTS = "mobileDvrEvents";

	/**
	 * Page URL key for DVR page.
	 */
	public static final String KEY_MOBILE_DVR = "mobileDvr";

	/**
	 * Page URL key for DVR event playback page.
	 */
	public static final String KEY_MOBILE_DVR_PLAY_EVENT = "mobileDvrPlayEvent";

	/**
	 * Page URL key for the release notes page
	 */
	public static final String KEY_RELEASE_NOTES = "releaseNotes";

	/**
	 * Listener interface for mobile pages retrieval requests.
	 *
	 */
	public static interface MobilePageUrlsListener extends Marker {

		/**
		 * Called when the mobile page retrieval is successful.
		 */
		public void onMobilePageUrlsRetrievalSucceeded();

		/**
		 * Called when the mobile page retrieval failed.
		 * @param requestId The ID for the request. The
		 *            ID is not necessarily meaningful, except
		 *            to tie the failed request back to the
		 *            call to {@link MobilePageUrlsManager#retrieveMobilePageUrls(MobilePageUrlsListener)}.
		 * @param errorResponse The error associated with the failure.
		 */
		public void onMobilePageUrlsRetrievalFailed(int requestId, ErrorResponse errorResponse);

	}

	/**
	 * Singleton instance for the Mobile Page URLs Manager.
	 * @return Singleton instance for the Mobile Page URLs Manager.
	 */
	public static MobilePageUrlsManager getInstance() {
		// The check and the creation are not synchronized.
		if(instance == null) {
			instance = new MobilePageUrlsManager();
		}

		return instance;
	}

	/**
	 * Retrieves mobile page URLs from the server.
	 * This method is asynchronous; the response is delivered
	 * via the callback/listener.
	 */
	public void retrieveMobilePageUrls(MobilePageUrlsListener listener) {
		// A new id ties the listener callback back to this call.
		String requestId = generateId();

		requestExecutor.requestMobilePageUrls(requestId, listener);
	}

	/**
	 * Caches a page URL under the given key.
	 */
	void addPageUrl(String key, MobilePageUrl pageUrl) {
		// The cache is created on the first add. Adding a key that already exists replaces the
		// earlier URL.
		if(pageUrls == null) {
			pageUrls = new Hashtable<String,MobilePageUrl>();
		}
		pageUrls.put(key,pageUrl);
	}

	// Cached page URLs
	private Hashtable<String,MobilePageUrl> pageUrls;

	/**
	 * Retrieves the {@link MobilePageUrl} with the given key.
	 * @param key The key for the URL.
	 * @return A {@link MobilePageUrl} object that pertains to the given key.
	 */
	public MobilePageUrl getMobilePageUrl(String key) {
		// Returns null until URLs have been cached, and for unknown keys, so callers must handle
		// null if retrieval hasn't finished.
		return pageUrls == null ? null : pageUrls.get(key);
	}
}
