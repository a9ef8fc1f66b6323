package com.renriza.mobilesdk;

/**
 * Listener used by network requests to notify response events.
 *
 */
interface ResponseListener {
	/**
	 * requestId is passed back unchanged; response may be null.
	 */
	abstract void onResponseReceived(String requestId, JsonServerResponse response);
}
