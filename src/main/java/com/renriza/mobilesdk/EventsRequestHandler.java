/*
 * Each request method that sends records a PendingRequest, keyed by the caller's requestId, in the
 * shared RequestRegistry and then calls ApiClient.sendJson with this handler as the response
 * listener. onResponseReceived removes that entry by the same id, switches on the stored endpoint
 * type, and casts the stored listener to the matching EventsManager callback interface. Only
 * status 200 counts as success. If sendJson throws ApiException, the entry is removed, the stack
 * trace is printed and the listener gets no callback.
 */
package com.renriza.mobilesdk;

import static com.renriza.mobilesdk.RestApi.Endpoint.EVENTS_DELETE_INFO;
import static com.renriza.mobilesdk.RestApi.Endpoint.EVENTS_GET_DEVICEID_WITH_EVENTS;
import static com.renriza.mobilesdk.RestApi.Endpoint.EVENTS_GET_INFO;
import static com.renriza.mobilesdk.RestApi.Endpoint.EVENTS_GET_LIST;
import static com.renriza.mobilesdk.RestApi.Endpoint.EVENTS_POST_INFO;
import static com.renriza.mobilesdk.RestApi.Endpoint.EVENTS_PUT_INFO;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.renriza.mobilesdk.ApiClient.ApiException;

import java.util.ArrayList;

/**
 * Handles asynchronous communication with the {@link RestApi} endpoints related to Events.
 *
 * @see EventsManager
 */
class EventsRequestHandler implements ResponseListener {

    void getEventInfo(String requestId, String eventId, EventsManager.OnEventInfoRetrievalListener listener) {
        PendingRequest request = new PendingRequest(EVENTS_GET_INFO, listener);
        // The entry is registered before the send, so it already exists when onResponseReceived
        // looks it up by requestId.
        RequestRegistry.getInstance().register(requestId, request);
        try {
            // eventId is the only path argument and there is no body; the cast gives the null body
            // the static type JsonObject.
            ApiClient.sendJson(requestId, EVENTS_GET_INFO, new String[]{eventId}, (JsonObject) null, this);
        } catch (ApiException e) {
            // The entry is dropped here because the send failed, so it does not stay in the
            // registry.
            RequestRegistry.getInstance().remove(requestId);
            e.printStackTrace();
        }
    }

    void getEventList(String requestId, EventsManager.OnEventItemRetrievalListener listener) {
        PendingRequest request = new PendingRequest(EVENTS_GET_LIST, listener);
        RequestRegistry.getInstance().register(requestId, request);
        try {
            // An empty array means no path arguments, and the body is null because the full list
            // is requested.
            ApiClient.sendJson(requestId, EVENTS_GET_LIST, new String[0], (JsonObject) null, this);
        } catch (ApiException e) {
            RequestRegistry.getInstance().remove(requestId);
            e.printStackTrace();
        }
    }

    void getDeviceIdsWithEvents(String requestId, String deviceId, EventsManager.OnDeviceIdWithEventsRetrievalListener listener) {
        PendingRequest request = new PendingRequest(EVENTS_GET_DEVICEID_WITH_EVENTS, listener);
        RequestRegistry.getInstance().register(requestId, request);
        JsonObject deviceIdJson = null;
        try {
            // With a null deviceId the body stays null instead of becoming an object such as
            // {"deviceId":"d1"}.
            if (deviceId != null) {
                deviceIdJson = new JsonObject();
                deviceIdJson.add("deviceId", new JsonPrimitive(deviceId));
            }
            // Unlike the other methods, this one passes null rather than an empty array for the
            // path arguments.
            ApiClient.sendJson(requestId, EVENTS_GET_DEVICEID_WITH_EVENTS, null, deviceIdJson, this);
        } catch (ApiException e) {
            RequestRegistry.getInstance().remove(requestId);
            e.printStackTrace();
        }
    }

    void getFilteredEventList(String requestId, String srcType, String evtType, EventsManager.OnEventItemRetrievalListener listener) {
        // It uses the same EVENTS_GET_LIST type as getEventList, so the reply is parsed by the
        // same branch into EventItems.
        PendingRequest request = new PendingRequest(EVENTS_GET_LIST, listener);
        RequestRegistry.getInstance().register(requestId, request);
        try {
            JsonObject filterJson = new JsonObject();
            // With Gson, addProperty stores a null value as JSON null. For example, srcType "a"
            // and a null evtType give {"srcType":"a","eventType":null}.
            filterJson.addProperty("srcType", srcType);
            filterJson.addProperty("eventType", evtType);
            ApiClient.sendJson(requestId, EVENTS_GET_LIST, new String[0], filterJson, this);
        } catch (ApiException e) {
            RequestRegistry.getInstance().remove(requestId);
            e.printStackTrace();
        }
    }

    void postEvent(String requestId, Event event, EventsManager.OnEventsPostListener listener) {
        PendingRequest request = new PendingRequest(EVENTS_POST_INFO, listener);
        RequestRegistry.getInstance().register(requestId, request);
        try {
            Gson gson = GsonFactory.getGson();
            // The event is serialized with the shared Gson and parsed back into a tree because
            // sendJson takes a JsonObject. getAsJsonObject requires that the serialized result be
            // a JSON object.
            String serializedEvent = gson.toJson(event);
            JsonElement eventElement = new JsonParser().parse(serializedEvent);
            JsonObject eventJson = eventElement.getAsJsonObject();
            ApiClient.sendJson(requestId, EVENTS_POST_INFO, new String[0], eventJson, this);
        } catch (ApiException e) {
            RequestRegistry.getInstance().remove(requestId);
            e.printStackTrace();
        }
    }

    void deleteEvent(String requestId, String eventId, EventsManager.OnEventDeleteListener listener) {
        PendingRequest request = new PendingRequest(EVENTS_DELETE_INFO, listener);
        RequestRegistry.getInstance().register(requestId, request);
        try {
            ApiClient.sendJson(requestId, EVENTS_DELETE_INFO, new String[]{eventId}, (JsonObject) null, this);
        } catch (ApiException e) {
            RequestRegistry.getInstance().remove(requestId);
            e.printStackTrace();
        }
    }

    void updateEvent(String requestId, Event event, EventsManager.OnEventUpdateListener listener) {
        try {
            // A null event or a missing ID is reported through the listener at once, without
            // registering or sending anything.
            if (event == null || event.getID() == null) {
                if (listener != null) listener.onEventUpdateFailed();
            } else {
                PendingRequest request = new PendingRequest(EVENTS_PUT_INFO, listener);
                // The ID is kept on the pending request because the success branch reports it from
                // there rather than from the response body.
                request.putExtra("event", event.getID());
                RequestRegistry.getInstance().register(requestId, request);
                Gson gson = GsonFactory.getGson();
                String editedEvent = gson.toJson(event);
                JsonElement eventElement = new JsonParser().parse(editedEvent);
                JsonObject eventJson = eventElement.getAsJsonObject();
                // The ID is sent both as the path argument and inside the serialized body.
                ApiClient.sendJson(requestId, EVENTS_PUT_INFO, new String[]{event.getID()}, eventJson, this);
            }
        } catch (ApiException e) {
            RequestRegistry.getInstance().remove(requestId);
            e.printStackTrace();
        }
    }

    @Override
    public void onResponseReceived(String requestId, JsonServerResponse response) {
        // Using remove rather than a lookup means each requestId is delivered at most once. The
        // entry is removed even when the response is null, and unknown ids or null listeners are
        // ignored without any callback.
        PendingRequest pendingRequest = RequestRegistry.getInstance().remove(requestId);
        if (response == null || pendingRequest == null || pendingRequest.getType() == null || pendingRequest.getListener() == null) {
            return;
        }
        int responseCode = response.getResponseCode();
        // Each cast below depends on the request method that pairs this type with its listener
        // interface. Any code other than 200, including 201 or 204, goes to the failure callback.
        switch (pendingRequest.getType()) {
            case EVENTS_GET_INFO:
                if (responseCode == 200) {
                    Event event = GsonFactory.getGson().fromJson(response.getJson(), Event.class);
                    ((EventsManager.OnEventInfoRetrievalListener) pendingRequest.getListener()).onEventInfoRetrievalSucceeded(event);
                } else {
                    ((EventsManager.OnEventInfoRetrievalListener) pendingRequest.getListener()).onEventInfoRetrievalFailed();
                }
                break;
            case EVENTS_GET_LIST:
                // This variable is declared here but only assigned in the device-id case, because
                // all switch cases share one scope.
                JsonElement filteredItems;
                if (responseCode == 200) {
                    EventItems eventItems = GsonFactory.getGson().fromJson(response.getJson(), EventItems.class);
                    ((EventsManager.OnEventItemRetrievalListener) pendingRequest.getListener()).onEventItemRetrievalSucceeded(eventItems);
                } else {
                    ((EventsManager.OnEventItemRetrievalListener) pendingRequest.getListener()).onEventItemRetrievalFailed();
                }
                break;
            case EVENTS_POST_INFO:
                if (responseCode == 200) {
                    ((EventsManager.OnEventsPostListener) pendingRequest.getListener()).onEventPostSucceeded();
                } else {
                    ((EventsManager.OnEventsPostListener) pendingRequest.getListener()).onEventPostFailed();
                }
                break;
            case EVENTS_PUT_INFO:
                if (responseCode == 200) {
                    // This is the event ID stored by updateEvent under the key "event".
                    String editedId = pendingRequest.getExtra("event");
                    ((EventsManager.OnEventUpdateListener) pendingRequest.getListener()).onEventUpdateSucceeded(editedId);
                } else {
                    ((EventsManager.OnEventUpdateListener) pendingRequest.getListener()).onEventUpdateFailed();
                }
                break;
            case EVENTS_GET_DEVICEID_WITH_EVENTS:
                if (responseCode == 200) {
                    // The body is expected to hold an "items" array, which the cast below relies
                    // on.
                    filteredItems = response.getJson().get("items");
                    ArrayList<String> filterArray = null;
                    // An empty array leaves filterArray null, so the listener receives null rather
                    // than an empty list.
                    if (((JsonArray) filteredItems).size() > 0) {
                        // Because ArrayList.class carries no element type, Gson picks each
                        // element's type from its JSON form. JSON strings become String, but JSON
                        // numbers would become Double.
                        filterArray = GsonFactory.getGson().fromJson(filteredItems, ArrayList.class);
                    }
                    ((EventsManager.OnDeviceIdWithEventsRetrievalListener) pendingRequest.getListener()).onDeviceIdWithEventsRetrievalSucceeded(filterArray);
                } else {
                    ((EventsManager.OnDeviceIdWithEventsRetrievalListener) pendingRequest.getListener()).onDeviceIdWithEventsRetrievalFailed();
                }
                break;
            case EVENTS_DELETE_INFO:
                if (responseCode == 200) {
                    ((EventsManager.OnEventDeleteListener) pendingRequest.getListener()).onEventDeleteSucceeded();
                } else {
                    ((EventsManager.OnEventDeleteListener) pendingRequest.getListener()).onEventDeleteFailed();
                }
                break;
            // Other endpoint types are ignored; their registry entry has already been removed
            // above.
            default:
                break;
        }
    }
}
