/*
 * Wraps one static DeviceSetupManager that the setup screens share: init creates it, and clear
 * unbinds Wi-Fi and discards it. Each static call does nothing, or returns false, while no manager
 * exists, so callers must run init before detecting or setting up a device.
 */
package com.renriza.android.androidisecurityplus;

import android.content.Context;
import android.webkit.WebView;

import com.renriza.mobilesdk.DeviceSetupManager;

class DeviceSetupHelper {

    private static DeviceSetupManager deviceSetupManager;

    static void init() {
        deviceSetupManager = new DeviceSetupManager();
    }
    static void clear(Context context) {
        unbindProcessFromWifi(context);
        deviceSetupManager = null;
    }

    static boolean bindProcessToWifi(Context context) {
        if (deviceSetupManager == null) return false;
        return deviceSetupManager.bindProcessToWifi(context);
    }

    static void unbindProcessFromWifi(Context context) {
        if (deviceSetupManager == null) return;
        deviceSetupManager.unbindProcessFromWifi(context);
    }

    /**
     * Unlike the other members this is an instance method; it returns the shared manager, or null
     * after clear or before init.
     */
    DeviceSetupManager getDeviceSetupManager() {
        return deviceSetupManager;
    }

    static void detectDevice(Context context, DeviceSetupManager.DeviceDetectionListener listener) {
        if (deviceSetupManager == null) return;
        deviceSetupManager.detectDevice(context, listener);
    }

    static void setupDevice(String server, WebView webView, DeviceSetupManager.DeviceSetupListener listener) {
        if (deviceSetupManager == null) return;
        deviceSetupManager.setupDevice(server, webView, listener);
    }
}
