/*
 * Asks the server for the partner's mobile page URLs and routes the reply back to the caller's
 * listener. requestMobilePageUrls registers a pending request under the caller's id before
 * sending, so onResponseReceived can later look up the endpoint type and listener by that same id.
 * On HTTP 200 each top-level JSON key is a page name whose value is parsed into a MobilePageUrl
 * and stored in the MobilePageUrlsManager singleton; any other code reports failure with that
 * code.
 */
package com.renriza.mobilesdk;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.HttpURLConnection;
import java.util.Map;

class MobilePageUrlsResponseHandler implements ResponseListener {
    MobilePageUrlsResponseHandler() {}

    void requestMobilePageUrls(String requestId, MobilePageUrlsManager.MobilePageUrlsListener listener) {
        try {
            RequestRegistry.getInstance().register(requestId, new PendingRequest(RestApi.Endpoint.MOBILE_PAGE_URLS, listener));
            JsonObject postData = new JsonObject();
            postData.addProperty("partnerId", SdkConfig.getPartnerId());
            ApiClient.sendJson(requestId, RestApi.Endpoint.MOBILE_PAGE_URLS, null, postData, this);
        } catch (Exception e) {
            e.printStackTrace();
            // Code 0 signals that the request failed locally, before any server response existed.
            if (listener != null) listener.onMobilePageUrlsRetrievalFailed(0, null);
        }
    }

    @Override
    public void onResponseReceived(String requestId, JsonServerResponse response) {
        PendingRequest pendingRequest = RequestRegistry.getInstance().getRequest(requestId);
        // A reply with no registered request is dropped without calling any listener.
        if (response == null || pendingRequest == null || pendingRequest.getType() == null) return;
        final int responseCode = response.getResponseCode();

        switch(pendingRequest.getType()) {
            case MOBILE_PAGE_URLS:
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    JsonObject json = response.getJson();
                    if (json != null) {
                        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                            try {
                                String pageName = entry.getKey();
                                // A malformed entry is logged and skipped; the remaining pages are
                                // still added.
                                MobilePageUrl mobilePageUrl = GsonFactory.getGson().fromJson(entry.getValue(), MobilePageUrl.class);
                                MobilePageUrlsManager.getInstance().addPageUrl(pageName, mobilePageUrl);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Success is reported even when the body is null or every entry failed to
                    // parse.
                    if (pendingRequest.getListener() != null) ((MobilePageUrlsManager.MobilePageUrlsListener)pendingRequest.getListener()).onMobilePageUrlsRetrievalSucceeded();
                }
                else {
                    if (pendingRequest.getListener() != null) ((MobilePageUrlsManager.MobilePageUrlsListener)pendingRequest.getListener()).onMobilePageUrlsRetrievalFailed(responseCode, null);
                }
                break;
        }
    }
}
