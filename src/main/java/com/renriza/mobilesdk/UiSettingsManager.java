/*
 * Singleton that starts UI settings fetch and update calls through DeviceUiSettingsClient and
 * keeps a per-device settings cache. Each request gets a fresh id from the inherited store and
 * hands the listener straight to the client, so replies never pass through this class.
 * cacheSettings is the only method here that writes the cache, and getUiSettingsForDevice reads it
 * without a network call, returning null for an unknown device.
 */
package com.renriza.mobilesdk;

import java.util.Hashtable;

public class UiSettingsManager extends PendingRequestStore {

    private static UiSettingsManager instance = new UiSettingsManager();
    /**
     * Static, so every instance shares one client.
     */
    private static DeviceUiSettingsClient uiSettingsApi = new DeviceUiSettingsClient();
    private Hashtable<String, UiSettingsForDevice> settingsByDevice = new Hashtable<>();

    private UiSettingsManager() {
    }

    public static UiSettingsManager getInstance() {
        return instance;
    }

    /**
     * Does not touch the cache itself. The outcome is reported only through the listener passed to
     * the client.
     */
    public void retrieveUiSettingsForDevice(String deviceId, UiSettingsForDeviceRetrievalListener listener) {
        String requestId = generateId();

        uiSettingsApi.fetchUiSettingsForDevice(requestId, deviceId, listener);
    }

    public void updateUiSettingsForDevice(
            String deviceId,
            UiSettingsForDevice settings,
            UiSettingsForDeviceUpdateListener listener)
    {
        String requestId = generateId();

        uiSettingsApi.updateUiSettingsForDevice(requestId, deviceId, settings, listener);
    }

    public UiSettingsForDevice getUiSettingsForDevice(String deviceId) {
        return settingsByDevice.get(deviceId);
    }

    /**
     * A null settings object is ignored, so an earlier cached entry for that device stays in
     * place.
     */
    void cacheSettings(String deviceId, UiSettingsForDevice settings) {
        if (settings != null) {
            settingsByDevice.put(deviceId, settings);
        }
    }

    /**
     * The listener interface for receiving the outcome of a UI settings fetch call.
     *
     */
    public interface UiSettingsForDeviceRetrievalListener extends Marker {
        public void onUiSettingsForDeviceRetrievalSucceeded(String deviceId);
        public void onUiSettingsForDeviceRetrievalFailed(String deviceId, int code, ErrorResponse error);
    }

    /**
     * The listener interface for receiving the outcome of a UI settings update call.
     *
     */
    public interface UiSettingsForDeviceUpdateListener extends Marker {
        public void onUiSettingsForDeviceUpdateSucceeded(String deviceId);
        public void onUiSettingsForDeviceUpdateFailed(String deviceId, int code, ErrorResponse error);
    }
}
