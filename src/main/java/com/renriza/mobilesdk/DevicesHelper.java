package com.renriza.mobilesdk;

import java.util.List;

/**
 * Fetches the REST device list into DevicesManager (GET /devices) after sign-in, then tells the
 * listeners the UI set on DevicesManager: each alias that was not known before goes to the
 * DeviceListChangeListener, and the outcome to the DeviceListListener.
 */
public class DevicesHelper implements DevicesManager.DeviceListListener {

    private List<String> knownAliases;

    /**
     * Does nothing before DevicesManager.init.
     */
    public void retrieveDeviceList() {
        DevicesManager devicesManager = DevicesManager.getInstance();
        if (devicesManager == null) {
            return;
        }
        knownAliases = devicesManager.getDeviceAliasList(DevicesManager.DeviceOwner.ALL, false);
        devicesManager.retrieveDeviceList(null, this);
    }

    @Override
    public void onDeviceListRetrievalSucceeded() {
        DevicesManager devicesManager = DevicesManager.getInstance();
        DevicesManager.DeviceListChangeListener changeListener = devicesManager.getDeviceListChangeListener();
        if (changeListener != null) {
            for (String alias : devicesManager.getDeviceAliasList(DevicesManager.DeviceOwner.ALL, false)) {
                if (!knownAliases.contains(alias)) {
                    changeListener.onDeviceAdded(alias);
                }
            }
        }
        if (devicesManager.getDeviceListListener() != null) {
            devicesManager.getDeviceListListener().onDeviceListRetrievalSucceeded();
        }
    }

    @Override
    public void onDeviceListRetrievalFailed(int errorCode, ErrorResponse error) {
        DevicesManager devicesManager = DevicesManager.getInstance();
        if (devicesManager.getDeviceListListener() != null) {
            devicesManager.getDeviceListListener().onDeviceListRetrievalFailed(errorCode, error);
        }
    }
}
