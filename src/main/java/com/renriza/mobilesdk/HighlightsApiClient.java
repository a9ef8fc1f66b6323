/*
 * Sends highlight-related requests (generate, status, background music) through ApiClient and
 * routes each JSON reply back to the listener that asked for it. Each send method first stores a
 * PendingRequest under the caller's requestId in the shared RequestRegistry, then passes this
 * object as the response callback. When a reply arrives, onResponseReceived looks the id up again
 * and uses the stored endpoint type to pick the listener cast and callback. A reply with code 200
 * is parsed into a result type, and any other code is parsed into an ErrorResponse.
 */
package com.renriza.mobilesdk;

import com.google.gson.JsonObject;

/**
 * This class wraps communication to the back-end server as it pertains to this manager. It
 * interacts directly with the {@link ApiClient} class.
 */
class HighlightsApiClient implements ResponseListener {

    /**
     * Matches a reply to its request by requestId, so it relies on the send methods having
     * registered that id beforehand.
     */
    @Override
    public void onResponseReceived(String requestId, JsonServerResponse serverResponse) {
        PendingRequest pendingRequest = RequestRegistry.getInstance().getRequest(requestId);

        // Replies with no registered request, no type or no listener are ignored without any
        // callback.
        if (serverResponse != null && pendingRequest != null && pendingRequest.getType() != null && pendingRequest.getListener() != null) {
            int responseCode = serverResponse.getResponseCode();

            //Switching on the type of the PendingRequest
            if (RestApi.Endpoint.HIGHLIGHTS_GENERATE.equals(pendingRequest.getType())) {
                // On success, only the "status" member of the body is parsed into a
                // HighlightStatus, not the whole body.
                if (responseCode == 200) {
                    try {
                        HighlightsManager.HighlightStatus status = GsonFactory.getGson().fromJson(serverResponse.getJson().get("status"), HighlightsManager.HighlightStatus.class);
                        ((HighlightsManager.HighlightGenerationListener) pendingRequest.getListener()).onHighlightGenerationSucceeded(status);
                    } catch (Exception e) {
                        // If parsing or the listener throws, the stack trace is printed and no
                        // failure callback is made.
                        e.printStackTrace();
                    }
                } else {
                    // Any non-200 code, such as 404 or 500, is passed on with the whole body
                    // parsed as an ErrorResponse.
                    ErrorResponse errorResponse = GsonFactory.getGson().fromJson(serverResponse.getJson(), ErrorResponse.class);
                    ((HighlightsManager.HighlightGenerationListener) pendingRequest.getListener()).onHighlightGenerationFailed(responseCode, errorResponse);
                }
            } else if (RestApi.Endpoint.HIGHLIGHTS_STATUS.equals(pendingRequest.getType())) {
                if (responseCode == 200) {
                    try {
                        HighlightsManager.HighlightStatus status = GsonFactory.getGson().fromJson(serverResponse.getJson().get("status"), HighlightsManager.HighlightStatus.class);
                        ((HighlightsManager.HighlightStatusListener) pendingRequest.getListener()).onHighlightStatusRetrievalSucceeded(status);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    ErrorResponse errorResponse = GsonFactory.getGson().fromJson(serverResponse.getJson(), ErrorResponse.class);
                    ((HighlightsManager.HighlightStatusListener) pendingRequest.getListener()).onHighlightStatusRetrievalFailed(responseCode, errorResponse);
                }
            } else if (RestApi.Endpoint.HIGHLIGHTS_BACKGROUND_MUSIC.equals(pendingRequest.getType())) {
                if (responseCode == 200) {
                    BackgroundMusicResponse backgroundMusicResponse = GsonFactory.getGson().fromJson(serverResponse.getJson(), BackgroundMusicResponse.class);
                    // The parsed music source is stored on the HighlightsManager singleton before
                    // the success callback, so the listener can read it from there.
                    HighlightsManager.getInstance().setBackgroundMusicSource(backgroundMusicResponse);
                    ((HighlightsManager.BackgroundMusicListener) pendingRequest.getListener()).onBackgroundMusicRetrievalSucceeded();
                } else {
                    ErrorResponse errorResponse = GsonFactory.getGson().fromJson(serverResponse.getJson(), ErrorResponse.class);
                    ((HighlightsManager.BackgroundMusicListener) pendingRequest.getListener()).onBackgroundMusicRetrievalFailed(responseCode, errorResponse);
                }
            }
        }
    }

    void fetchHighlightStatus(String requestId, HighlightsManager.HighlightStatusListener listener) {
        try {
            PendingRequest pendingRequest = new PendingRequest(RestApi.Endpoint.HIGHLIGHTS_STATUS, listener);
            // Registration comes before sending so that onResponseReceived can find the request
            // when the reply arrives.
            RequestRegistry.getInstance().register(requestId, pendingRequest);
            ApiClient.sendJson(requestId, RestApi.Endpoint.HIGHLIGHTS_STATUS, (String[]) null, (JsonObject) null, this);
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                // Response code 0 with a null ErrorResponse marks a failure that happened locally
                // before any reply was received.
                listener.onHighlightStatusRetrievalFailed(0, null);
            }
        }
    }

    /**
     * Works like fetchHighlightStatus, but for the background music endpoint and its listener.
     */
    void fetchBackgroundMusic(String requestId, HighlightsManager.BackgroundMusicListener listener) {
        try {
            PendingRequest pendingRequest = new PendingRequest(RestApi.Endpoint.HIGHLIGHTS_BACKGROUND_MUSIC, listener);
            RequestRegistry.getInstance().register(requestId, pendingRequest);
            ApiClient.sendJson(requestId, RestApi.Endpoint.HIGHLIGHTS_BACKGROUND_MUSIC, (String[]) null, (JsonObject) null, this);
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onBackgroundMusicRetrievalFailed(0, null);
            }
        }
    }

    void generateHighlight(String requestId, Highlight generationRequest, HighlightsManager.HighlightGenerationListener listener) {
        try {
            PendingRequest pendingRequest = new PendingRequest(RestApi.Endpoint.HIGHLIGHTS_GENERATE, listener);
            RequestRegistry.getInstance().register(requestId, pendingRequest);
            // Gson's getAsJsonObject throws if the Highlight does not serialize to a JSON object,
            // for example when it is null. The catch below turns that into a code 0 failure.
            JsonObject jsonRequest = GsonFactory.getGson().toJsonTree(generationRequest).getAsJsonObject();
            ApiClient.sendJson(requestId, RestApi.Endpoint.HIGHLIGHTS_GENERATE, null, jsonRequest, this);
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onHighlightGenerationFailed(0, null);
            }
        }
    }
}
