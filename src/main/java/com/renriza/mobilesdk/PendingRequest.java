/*
 * Holds the endpoint and listener of a request in flight, stored by request id; the response
 * handler reads the type to choose how to cast the listener.
 */
package com.renriza.mobilesdk;

import java.util.HashMap;

class PendingRequest {

    private RestApi.Endpoint type;
    private Marker listener;
    /**
     * A map of string extras; getExtra returns null for a key that was never put.
     */
    private HashMap<String, String> extras = new HashMap<>();

    PendingRequest(RestApi.Endpoint type, Marker listener) {
        this.type = type;
        this.listener = listener;
    }

    RestApi.Endpoint getType() {
        return type;
    }

    Marker getListener() {
        return listener;
    }

    void putExtra(String key, String value) {
        extras.put(key, value);
    }

    String getExtra(String key) {
        return extras.get(key);
    }
}
