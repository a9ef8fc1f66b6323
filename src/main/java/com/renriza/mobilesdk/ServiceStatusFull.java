/*
 * Holds one device's service status read from a server JSON object. populate takes deviceId, then
 * deserializes the HIGHLIGHT_VIDEO and CAM_FD_CLOUD_FR entries of the nested "current" object with
 * the shared Gson instance.
 */
package com.renriza.mobilesdk;

import com.google.gson.JsonObject;

public class ServiceStatusFull {

    private String deviceId;
    private HighlightServiceStatus highlightServiceStatus;
    private FdfrServiceStatus fdfrServiceStatus;

    /**
     * A null json changes nothing. If "current" is absent, only deviceId is set. A missing
     * deviceId throws before any field is assigned, and the exception is caught and printed.
     */
    void populate(JsonObject json) {
        if (json != null) {
            try {
                deviceId = json.get("deviceId").getAsString();

                JsonObject jsonObjectCurrent = json.getAsJsonObject("current");
                if (jsonObjectCurrent != null) {
                    highlightServiceStatus =
                            GsonFactory.getGson().fromJson(jsonObjectCurrent.get("HIGHLIGHT_VIDEO"), HighlightServiceStatus.class);

                    fdfrServiceStatus =
                            GsonFactory.getGson().fromJson(jsonObjectCurrent.get("CAM_FD_CLOUD_FR"), FdfrServiceStatus.class);
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    public String getDeviceId() {
        return deviceId;
    }

    public HighlightServiceStatus getHighlightServiceStatus() {
        return highlightServiceStatus;
    }

    public FdfrServiceStatus getFdfrServiceStatus() {
        return fdfrServiceStatus;
    }
}
