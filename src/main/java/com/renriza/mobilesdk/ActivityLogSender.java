/*
 * Posts a LogItem to the activity-log endpoint and hands the server's reply to the caller's
 * LogPostListener. postActivityLog registers a PendingRequest under reqId before sending, and
 * onResponseReceived uses the same reqId to find that listener and the endpoint type. A 200 code
 * reports success; any other code is parsed into an ErrorResponse and reported as a failure.
 */
package com.renriza.mobilesdk;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * Handles transmission of Activity log entries to the server, using an API Client.
 * This class is package protected.
 *
 */
class ActivityLogSender implements ResponseListener  {

	ActivityLogSender() {}
	
	void postActivityLog(String reqId, LogItem logItem, ActivityLogManager.LogPostListener logPostListener) {
		try {
			PendingRequest pr = new PendingRequest(RestApi.Endpoint.ACTIVITY_LOG_ENTRIES, logPostListener);
			// Registration has to come before sendJson so the request can be found when its
			// response arrives.
			RequestRegistry.getInstance().register(reqId, pr);
			Gson gson = GsonFactory.createGson(false);
			JsonObject json = (JsonObject)gson.toJsonTree(logItem);
			ApiClient.sendJson(reqId, RestApi.Endpoint.ACTIVITY_LOG_ENTRIES, null, json, this);
		}
		catch (Exception e) {
			// A failure while registering, serializing or sending is only printed, and this method
			// makes no listener callback.
			e.printStackTrace();
		}
	}

	@Override
	public void onResponseReceived(String reqId, JsonServerResponse jsonResponse) {
		PendingRequest pr = RequestRegistry.getInstance().getRequest(reqId);
		// An unknown reqId, a missing response or a missing listener ends handling without any
		// callback.
		if (jsonResponse == null || pr == null || pr.getType() == null
				|| pr.getListener() == null) {
			return;
		}
		int responseCode = jsonResponse.getResponseCode();
		switch (pr.getType()) {
		case ACTIVITY_LOG_ENTRIES:
			// Successfully posted the log; no further action needed
			if (responseCode == 200) {
				((ActivityLogManager.LogPostListener) pr.getListener()).onLogPostSucceeded();
			} else { 
				// Error
				ErrorResponse e = GsonFactory.getGson().fromJson(jsonResponse.getJson(), ErrorResponse.class);
				((ActivityLogManager.LogPostListener) pr.getListener()).onLogPostFailed(responseCode, e);
			}
			break;
		default:
			break;
		}
	}
}
