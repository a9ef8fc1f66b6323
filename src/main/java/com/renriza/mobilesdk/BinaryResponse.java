/*
 * Holds an HTTP status and raw byte payload, exposing no string response.
 */
package com.renriza.mobilesdk;

class BinaryResponse extends JsonServerResponse {

	private byte[] data;

	public BinaryResponse(int httpStatusCode, byte[] data) {
		super(httpStatusCode);
		this.data = data;
	}

	byte[] getData() {
		return this.data;
	}
	
	@Override
	public String getResponse() {
		// Binary bodies have no text form; the bytes come only from getData.
		return null;
	}
}
