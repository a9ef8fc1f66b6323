package com.renriza.mobilesdk;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds every request sent through ApiClient until its response arrives, keyed by the request id
 * the manager generated, so the response handler can find the endpoint, listener and extras.
 */
class RequestRegistry {

    private static final RequestRegistry instance = new RequestRegistry();

    private final ConcurrentHashMap<String, PendingRequest> requests = new ConcurrentHashMap<>();

    private RequestRegistry() {
    }

    static RequestRegistry getInstance() {
        return instance;
    }

    /**
     * A second request under the same id replaces the first.
     */
    void register(String requestId, PendingRequest request) {
        requests.put(requestId, request);
    }

    PendingRequest getRequest(String requestId) {
        return requestId == null ? null : requests.get(requestId);
    }

    /**
     * Returns the request that was registered under the id, or null.
     */
    PendingRequest remove(String requestId) {
        return requestId == null ? null : requests.remove(requestId);
    }
}
