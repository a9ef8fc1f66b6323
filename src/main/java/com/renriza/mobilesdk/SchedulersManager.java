/*
 * Sends scheduler requests to the scheduler API and routes each reply to one listener, while
 * keeping a local scheduler cache for synchronous reads. Each request method tags a new Bundle
 * with a REQUEST_TYPE, registers it in the inherited pending-request store, and passes itself as
 * the response callback. When a reply arrives, handleResponse looks up that Bundle by the pending
 * id to choose the parsing and the listener method, then drops the entry. Successful add, get,
 * list and update replies go through parseScheduler, which also writes into the cache. Successful
 * deletes remove the id from the cache, and the three getters only read it.
 */
package com.renriza.mobilesdk;

import android.os.Bundle;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class SchedulersManager extends PendingRequestStore implements ResponseListener {

    private final SchedulerApi schedulersApi;
    /**
     * Filled only as a side effect of parsing successful responses and emptied only by successful
     * deletes, so it reflects what this manager has seen, not the full server state.
     */
    private SchedulerCache schedulerStore;
    /**
     * May be null. Every callback in handleResponse checks it first, so replies are still parsed
     * and cached with no listener set.
     */
    private SchedulersApiListener listener;

    public SchedulersManager(String partnerId, String langId, SchedulersApiListener listener){
        schedulerStore = new SchedulerCache();
        schedulersApi = new SchedulerApi();
        this.listener = listener;
    }

    /**
     * Reads the cache only and makes no network call. A scheduler appears here only after a get,
     * list, add or update reply containing it has been parsed.
     */
    public Scheduler getScheduler(String schedulerId){
        return schedulerStore.getScheduler(schedulerId);
    }

    public ArrayList<Scheduler> getSchedulers(String deviceId){
        return schedulerStore.getSchedulersForDevice(deviceId);
    }

    public boolean existsActiveNotificationFilter(String deviceId){
        return schedulerStore.hasActiveFeedNotificationFilter(deviceId);
    }

    /**
     * Results arrive asynchronously through onSchedulerListReceived or
     * onSchedulerListLoadingFailed, and the listed schedulers are cached as they are parsed.
     */
    public void retrieveSchedulerList(String requestId, String deviceId) {
        Bundle cookie = new Bundle();
        cookie.putString("REQUEST_TYPE", "GET_SCHEDULER_LIST");
        // The API gets the id returned by store, not requestId. handleResponse maps it back
        // through getValue so the listener sees the caller's own requestId.
        String pendingId = store(requestId, cookie);

        schedulersApi.listSchedulers(pendingId, deviceId, this);
    }

    public void retrieveSchedulerById(String requestId, String schedulerId, Bundle payload) {
        Bundle cookie = new Bundle();
        cookie.putString("REQUEST_TYPE", "GET_SCHEDULER");
        String pendingId = store(requestId, cookie);

        schedulersApi.getScheduler(pendingId, schedulerId, this);
    }

    /**
     * The REQUEST_TYPE tag decides the reply path. This one is handled under
     * ADD_OR_UPDATE_SCHEDULER and reports through onSchedulerAdded, while updateScheduler reports
     * through onSchedulerUpdated.
     */
    public void addScheduler(String requestId, Scheduler scheduler, Bundle cookie){
        Bundle bundle = new Bundle();
        bundle.putString("REQUEST_TYPE", "ADD_OR_UPDATE_SCHEDULER");
        String pendingId = store(requestId, bundle);

        schedulersApi.addScheduler(pendingId, scheduler, this);
    }

    public void updateScheduler(String requestId, String id, Scheduler scheduler, Bundle cookie){
        Bundle bundle = new Bundle();
        bundle.putString("REQUEST_TYPE", "UPDATE_SCHEDULER");
        String pendingId = store(requestId, bundle);

        schedulersApi.updateScheduler(pendingId, id, scheduler, this);
    }

    public void deleteScheduler(String requestId, String schedulerId, Bundle payload) {
        Bundle cookie = new Bundle();
        cookie.putString("REQUEST_TYPE", "DELETE_SCHEDULER");
        // The scheduler id is kept in the cookie because, on a successful reply, handleResponse
        // needs it to evict the cached entry and has only the pending id to go on.
        cookie.putString("schedulerId", schedulerId);
        String pendingId = store(requestId, cookie);

        schedulersApi.deleteScheduler(pendingId, schedulerId, this);
    }

    @Override
    public void onResponseReceived(String id, JsonServerResponse response) {
        handleResponse(id, response);
    }

    /**
     * Resolves the pending id to the caller's requestId and stored Bundle, dispatches on
     * REQUEST_TYPE, and on failure passes the status code and raw body to the matching failure
     * callback.
     */
    private void handleResponse(String id, JsonServerResponse response){
        final int code = response.getResponseCode();
        final JsonObject obj = response.getJson();

        final String listenerRequestId = getValue(id);
        final Bundle bundle = getBundle(id);

        // A REQUEST_TYPE matching no case does nothing here, but the entry is still removed below.
        switch (bundle.getString("REQUEST_TYPE")) {
            case "ADD_OR_UPDATE_SCHEDULER":
                if (isSuccessResponse(code)) {
                    Scheduler newScheduler = parseScheduler(obj);

                    if (listener != null) {
                        listener.onSchedulerAdded(listenerRequestId, newScheduler);
                    }
                } else {
                    if (listener != null) {
                        // The failure body is an empty string when the reply has no JSON object,
                        // for example when the status is 500 and the JSON is null.
                        String responseAsString = "";
                        if (obj != null) {
                            responseAsString = response.getResponse();
                        }
                        listener.onSchedulerAddFailed(listenerRequestId, code, responseAsString);
                    }
                }
                break;

            case "GET_SCHEDULER":
                if (isSuccessResponse(code)) {
                    Scheduler scheduler = parseScheduler(obj);

                    if (listener != null) {
                        listener.onSchedulerReceived(listenerRequestId, scheduler);
                    }
                } else {
                    if (listener != null) {
                        String responseAsString = "";
                        if (obj != null) {
                            responseAsString = response.getResponse();
                        }
                        listener.onSchedulerLoadingFailed(listenerRequestId, code, responseAsString);
                    }
                }
                break;

            case "GET_SCHEDULER_LIST":
                if (isSuccessResponse(code)) {
                    List<Scheduler> schedulers = parseSchedulerList(obj);

                    if (listener != null) {
                        listener.onSchedulerListReceived(listenerRequestId, schedulers);
                    }
                } else {
                    if (listener != null) {
                        String responseAsString = "";
                        if (obj != null) {
                            responseAsString = response.getResponse();
                        }
                        listener.onSchedulerListLoadingFailed(listenerRequestId, code, responseAsString);
                    }
                }
                break;

            case "DELETE_SCHEDULER":
                if (isSuccessResponse(code)) {
                    String schedulerId = bundle.getString("schedulerId");
                    removeSchedulerLocally(schedulerId);

                    if (listener != null) {
                        listener.onSchedulerDeleted(listenerRequestId);
                    }
                } else {
                    if (listener != null) {
                        String responseAsString = "";
                        if (obj != null) {
                            responseAsString = response.getResponse();
                        }
                        listener.onSchedulerDeleteFailed(listenerRequestId, code, responseAsString);
                    }
                }
                break;

            case "UPDATE_SCHEDULER":
                if (isSuccessResponse(code)) {
                    Scheduler updated = parseScheduler(obj);

                    if (listener != null) {
                        listener.onSchedulerUpdated(listenerRequestId, updated);
                    }
                } else {
                    if (listener != null) {
                        String responseAsString = "";
                        if (obj != null) {
                            responseAsString = response.getResponse();
                        }
                        listener.onSchedulerUpdateFailed(listenerRequestId, code, responseAsString);
                    }
                }
                break;
        }

        // Runs after both success and failure paths, so each pending id is dispatched once and the
        // store does not keep finished requests.
        remove(id);
    }

    /**
     * Only exactly 200 counts as success. A 201 or 204 reply takes the failure path.
     */
    private boolean isSuccessResponse(int code) {
        return (code == 200);
    }

    /**
     * Expects the array under "list". For {"list":[{…},{…}]} it returns two schedulers, each
     * cached by parseScheduler. Any exception, such as a missing key or a null obj, makes it
     * return null, though elements parsed before the error stay cached.
     */
    private List<Scheduler> parseSchedulerList(JsonObject obj) {
        List<Scheduler> resultList = null;

        try {
            resultList = new ArrayList<>();
            JsonArray arr = obj.get("list").getAsJsonArray();

            for (int i=0; i < arr.size(); i++) {
                JsonObject o = arr.get(i).getAsJsonObject();
                Scheduler scheduler = parseScheduler(o);
                resultList.add(scheduler);
            }
        } catch (Exception e) {
            e.printStackTrace();
            resultList = null;
        }

        return resultList;
    }

    /**
     * Deserializes with the shared Gson instance and caches the result in the same step. Any
     * exception yields null, which reaches the listener as a null scheduler.
     */
    private Scheduler parseScheduler(JsonObject obj) {
        Scheduler result = null;

        try {
            result = GsonFactory.getGson().fromJson(obj, Scheduler.class);
            schedulerStore.addScheduler(result);
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    /**
     * Exceptions are swallowed so that a delete confirmed by the server still reaches
     * onSchedulerDeleted.
     */
    private void removeSchedulerLocally(String schedulerId) {
        try {
            schedulerStore.removeScheduler(schedulerId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
