/*
 * Holds an HTTP status code and a body parsed into a JSON object, exposed as text, as the object,
 * or through its "redirect" field.
 */
package com.renriza.mobilesdk;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * 
 * Server response, where body content is a json object.
 *
 */
class JsonServerResponse implements RenrizaServerResponse {
	private int responseCode; // 200, 500, 404 etc...
	/**
	 * Stays null if the body was absent, empty or not a JSON object; getResponse and getRedirect
	 * then return null.
	 */
	private JsonObject json = null;
	
	/*package*/ JsonServerResponse(int responseCode) {
		this.responseCode = responseCode;
	}
	
	/*package*/ JsonServerResponse(int responseCode, String resp) {
		this.responseCode = responseCode;
		
		parseJson(resp);
	}

	@Override
	public int getResponseCode() {
		return responseCode;
	}

	@Override
	public String getResponse() {
		String resp = null;
		
		try {
			resp = json.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return resp;
	}
	
	
	/*package*/ JsonObject getJson() {
		return json;
	}
	
	/*package*/ void parseJson(String s) {
		try {
			if (s != null && !s.equals("")) {
				// Parse errors and non-object JSON are swallowed, leaving json unchanged.
				json = new JsonParser().parse(s).getAsJsonObject();
			}	
		} catch (Exception e) {}
	}
	
	String getRedirect() {
		String url = null;
		
		try {
			url = json.get("redirect").getAsString();
		} catch (Exception e) {}
		return url;
	}

}
