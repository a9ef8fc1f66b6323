package com.renriza.mobilesdk;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.renriza.mobilesdk.ApiClient.ApiException;

/**
 * Class to contain methods for accessing schedulers functionality in the API.
 */
class SchedulerApi {

	/**
	 * List the schedulers for the given device
	 */
	void listSchedulers(String token, String deviceId,  ResponseListener responseListener) {
		// ApiException is only printed, so no exception reaches the caller.
		try {
			JsonObject jsonObj = new JsonObject();
			// The device id goes in the JSON body. SCHEDULERS_LIST has no path placeholder, hence
			// the null arguments.
			jsonObj.add("deviceId", new JsonPrimitive(deviceId));
			
			ApiClient.sendJson(token, RestApi.Endpoint.SCHEDULERS_LIST, null, jsonObj, responseListener);
			
		} catch (ApiException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Return only specified scheduler by given schedulerId
	 */
	void getScheduler(String token, String schedulerId,  ResponseListener responseListener) {
		try {
			// The cast keeps the null body bound to the JsonObject-typed sendJson overload.
			ApiClient.sendJson(token, RestApi.Endpoint.SCHEDULERS_GET_BY_ID, new String[]{schedulerId}, (JsonObject)null, responseListener);
			
		} catch (ApiException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Updates a specified scheduler with the given schedulerId
	 */
	void updateScheduler(String token, String schedulerId, Scheduler scheduler,  ResponseListener responseListener) {
		try {

			// The whole scheduler is serialized with the shared Gson. The path id comes from
			// schedulerId, not from this object.
			JsonObject obj = GsonFactory.getGson().toJsonTree(scheduler).getAsJsonObject();

			ApiClient.sendJson(token, RestApi.Endpoint.SCHEDULERS_UPDATE_BY_ID, new String[] {schedulerId} , obj, responseListener);
		} catch (ApiException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds a scheduler
	 */
	void addScheduler(String token, Scheduler scheduler,  ResponseListener responseListener){
		try {

			JsonObject obj = GsonFactory.getGson().toJsonTree(scheduler).getAsJsonObject();

			// SCHEDULERS_ADD has no placeholder, so no path arguments are passed.
			ApiClient.sendJson(token, RestApi.Endpoint.SCHEDULERS_ADD, null , obj, responseListener);
		} catch (ApiException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Deletes the specified scheduler with the given schedulerId
	 */
	void deleteScheduler(String token, String schedulerId,  ResponseListener responseListener){
		try {

			ApiClient.sendJson(token, RestApi.Endpoint.SCHEDULERS_DELETE_BY_ID, new String[]{ schedulerId } , (JsonObject)null, responseListener);
		} catch (ApiException e) {
			e.printStackTrace();
		}
	}
}
