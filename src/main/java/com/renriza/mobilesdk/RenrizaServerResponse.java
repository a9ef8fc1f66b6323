package com.renriza.mobilesdk;

/**
 * A reply from the REST server: its HTTP status code and its body as text.
 */
interface RenrizaServerResponse {
	int getResponseCode();

	String getResponse();
}
