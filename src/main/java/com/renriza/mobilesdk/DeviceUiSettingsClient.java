/*
 * Sends fetch and update requests for one device's UI settings and routes each server reply back
 * to the listener that asked. Each send first registers a PendingRequest under the caller's
 * request id, holding the endpoint type, the listener and the device id. onResponseReceived later
 * finds that entry by id and switches on its type. Updates also keep the submitted settings in
 * pendingDevices, so that on success exactly what was sent goes into the UiSettingsManager cache.
 */
package com.renriza.mobilesdk;

import com.google.gson.JsonObject;

import java.util.HashMap;

/**
 * Sends the UI settings requests for a device and hands the responses to the waiting listeners.
 */
class DeviceUiSettingsClient implements ResponseListener {

    void fetchUiSettingsForDevice(String requestId, String deviceId,
                                  UiSettingsManager.UiSettingsForDeviceRetrievalListener listener) {
        final PendingRequest pendingRequest =
                new PendingRequest(RestApi.Endpoint.UI_SETTINGS_GET_DEVICE, listener);
        pendingRequest.putExtra("deviceId", deviceId);
        // The entry must exist before sending, because onResponseReceived ignores any reply whose
        // request id has no registered entry.
        RequestRegistry.getInstance().register(requestId, pendingRequest);
        String[] params = new String[] { deviceId };
        try {
            ApiClient.sendJson(requestId, RestApi.Endpoint.UI_SETTINGS_GET_DEVICE, params, null, this);
        } catch (ApiClient.ApiException e) {
            e.printStackTrace();
        }
    }

    // Settings sent with an update, kept by request id until the server answers
    private HashMap<String, UiSettingsForDevice> pendingDevices = new HashMap<>();

    void updateUiSettingsForDevice(String requestId, String deviceId, UiSettingsForDevice device,
                                   UiSettingsManager.UiSettingsForDeviceUpdateListener listener) {
        final PendingRequest pendingRequest =
                new PendingRequest(RestApi.Endpoint.UI_SETTINGS_UPDATE_DEVICE, listener);
        pendingRequest.putExtra("deviceId", deviceId);
        RequestRegistry.getInstance().register(requestId, pendingRequest);
        // The settings are stored before sending so the reply handler can cache what was sent; a
        // null device is stored too and goes out with a null payload.
        pendingDevices.put(requestId, device);
        String[] params = new String[] { deviceId };
        try {
            // Gson turns the settings object into a JSON tree used as the request body.
            JsonObject payload = device != null ? GsonFactory.getGson().toJsonTree(device).getAsJsonObject() : null;
            ApiClient.sendJson(requestId, RestApi.Endpoint.UI_SETTINGS_UPDATE_DEVICE, params, payload, this);
        } catch (ApiClient.ApiException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResponseReceived(String requestId, JsonServerResponse response) {
        ErrorResponse errorResponse;
        PendingRequest pendingRequest = RequestRegistry.getInstance().getRequest(requestId);
        // A reply is dropped silently when the response, the registered entry, its type or its
        // listener is null.
        if (response != null && pendingRequest != null && pendingRequest.getType() != null
                && pendingRequest.getListener() != null) {
            int responseCode = response.getResponseCode();
            switch (pendingRequest.getType()) {
                case UI_SETTINGS_GET_DEVICE:
                    String deviceId = pendingRequest.getExtra("deviceId");
                    // Only status 200 with a known device id counts as success; a 204 or 404, for
                    // example, takes the failure branch.
                    if (responseCode == 200 && deviceId != null) {
                        final UiSettingsForDevice settings =
                                GsonFactory.getGson().fromJson(response.getJson(), UiSettingsForDevice.class);
                        // The listener receives only the device id, so the cache is filled before
                        // it is told.
                        UiSettingsManager.getInstance().cacheSettings(deviceId, settings);
                        ((UiSettingsManager.UiSettingsForDeviceRetrievalListener)pendingRequest.getListener())
                                .onUiSettingsForDeviceRetrievalSucceeded(deviceId);
                    } else {
                        // On failure the reply body is read as an ErrorResponse and passed on with
                        // the status code.
                        errorResponse = GsonFactory.getGson().fromJson(response.getJson(), ErrorResponse.class);
                        ((UiSettingsManager.UiSettingsForDeviceRetrievalListener)pendingRequest.getListener())
                                .onUiSettingsForDeviceRetrievalFailed(deviceId, responseCode, errorResponse);
                    }
                    break;
                case UI_SETTINGS_UPDATE_DEVICE:
                    deviceId = pendingRequest.getExtra("deviceId");
                    // Removing the stored settings on every update reply, success or failure,
                    // keeps pendingDevices from holding entries that have already been answered.
                    UiSettingsForDevice settings = pendingDevices.remove(requestId);
                    if (responseCode == 200 && deviceId != null) {
                        // The cached value is the settings that were sent, not anything read from
                        // the reply body.
                        UiSettingsManager.getInstance().cacheSettings(deviceId, settings);
                        ((UiSettingsManager.UiSettingsForDeviceUpdateListener)pendingRequest.getListener())
                                .onUiSettingsForDeviceUpdateSucceeded(deviceId);
                    } else {
                        errorResponse = GsonFactory.getGson().fromJson(response.getJson(), ErrorResponse.class);
                        ((UiSettingsManager.UiSettingsForDeviceUpdateListener)pendingRequest.getListener())
                                .onUiSettingsForDeviceUpdateFailed(deviceId, responseCode, errorResponse);
                    }
                    break;
                // Reply types other than these two endpoints are ignored.
                default:
                    break;
            }
        }
    }
}
