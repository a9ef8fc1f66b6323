/*
 * Sends four kinds of device-services requests to the server and routes each answer back to the
 * caller's listener: product list, available subscription products, full service status and
 * free-trial activation. Each request method registers a PendingRequest under the caller's request
 * id before sending. That entry records the endpoint, the listener and the profile id as the
 * "deviceId" extra. The method then hands the call to ApiClient with this object as the response
 * listener. When a response arrives, onResponseReceived finds the entry by the same id, switches
 * on its endpoint, caches any parsed data in the ServicesManager singleton, and fires the matching
 * success or failure callback.
 */
package com.renriza.mobilesdk;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

class ServicesApiClient implements ResponseListener {
    /**
     * The profile id travels as the single URL path parameter. An ApiException from sending is
     * only printed, so this method makes no listener callback and the registered entry stays in
     * place.
     */
    void requestProductsForDevice(String requestId, String profileId, ServicesManager.BillingType billingType, ServicesManager.ProductsForDeviceListener listener) {
        try {
            // build params
            String[] params = {profileId};

            // Prepare request registry
            PendingRequest request = new PendingRequest(RestApi.Endpoint.SERVICES_PRODUCTS, listener);
            // onResponseReceived reads this "deviceId" extra back to tell the listener which
            // profile the answer belongs to.
            request.putExtra("deviceId", profileId);
            // Registration comes before the send, so the entry already exists whenever the
            // response handler looks up this request id.
            RequestRegistry.getInstance().register(requestId, request);

            JsonObject jsonRequest = new JsonObject();
            // The billing type is optional; when it is null the body is sent as an empty JSON
            // object.
            if (billingType != null) {
                jsonRequest.addProperty("billingType", billingType.getValue());
            }
            ApiClient.sendJson(requestId, RestApi.Endpoint.SERVICES_PRODUCTS, params, jsonRequest, this);

        } catch (ApiClient.ApiException e) {
            e.printStackTrace();
        }
    }

    /**
     * This request is built the same way as the product request, but its answer is a map of
     * categories rather than a single list.
     */
    void requestAvailableSubscriptionProducts(String requestId, String profileId, ServicesManager.BillingType billingType, ServicesManager.AvailableSubscriptionProductsForDeviceListener listener) {
        try {
            // build params
            String[] params = {profileId};

            // Prepare request registry
            PendingRequest request = new PendingRequest(RestApi.Endpoint.SERVICES_AVAILABLE_SUBSCRIPTION_PRODUCTS, listener);
            request.putExtra("deviceId", profileId);
            RequestRegistry.getInstance().register(requestId, request);

            JsonObject jsonRequest = new JsonObject();
            if (billingType != null) {
                jsonRequest.addProperty("billingType", billingType.getValue());
            }
            ApiClient.sendJson(requestId, RestApi.Endpoint.SERVICES_AVAILABLE_SUBSCRIPTION_PRODUCTS, params, jsonRequest, this);

        } catch (ApiClient.ApiException e) {
            e.printStackTrace();
        }
    }

    /**
     * The full status request carries only the path parameter and no body.
     */
    void requestServiceStatusFull(String requestId, String profileId, ServicesManager.ServiceStatusFullListener listener) {
        try {
            // build params
            String[] params = {profileId};

            // Prepare request registry
            PendingRequest request = new PendingRequest(RestApi.Endpoint.SERVICES_STATUS_FULL, listener);
            request.putExtra("deviceId", profileId);
            RequestRegistry.getInstance().register(requestId, request);

            // The cast gives the null body a static type, so the call resolves to the sendJson
            // form taking a JsonObject.
            ApiClient.sendJson(requestId, RestApi.Endpoint.SERVICES_STATUS_FULL, params, (JsonObject)null, this);

        } catch (ApiClient.ApiException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the other requests, the ids go in the JSON body and no path parameters are sent.
     */
    void requestFreeTrialActivation(String requestId, String profileId, String productId, ServicesManager.TrialActivationListener listener) {
        try {
            // Prepare request registry
            PendingRequest request = new PendingRequest(RestApi.Endpoint.SERVICE_ACTIVATE_FREE_TRIAL, listener);
            request.putExtra("deviceId", profileId);
            RequestRegistry.getInstance().register(requestId, request);

            JsonObject jsonRequest = new JsonObject();
            jsonRequest.add("deviceId", new JsonPrimitive(profileId));
            jsonRequest.add("productId", new JsonPrimitive(productId));
            ApiClient.sendJson(requestId, RestApi.Endpoint.SERVICE_ACTIVATE_FREE_TRIAL, (String[])null, jsonRequest, this);

        } catch (ApiClient.ApiException e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches a server answer to its pending request by id. It returns without any callback if the
     * response is null, the id is unknown, or the entry has no endpoint type.
     */
    @Override
    public void onResponseReceived(String requestId, JsonServerResponse jsonServerResponse) {
        PendingRequest pendingRequest = RequestRegistry.getInstance().getRequest(requestId);

        if (jsonServerResponse == null || pendingRequest == null || pendingRequest.getType() == null) {
            return;
        }

        // For the first three endpoints the HTTP status alone decides between success and failure.
        // Trial activation also requires a true "success" flag in the body.
        int response = jsonServerResponse.getResponseCode();
        switch (pendingRequest.getType()) {

            // A successful body is expected to hold a top-level "list" array of products. Without
            // that key nothing is cached, but the success callback still fires.
            case SERVICES_PRODUCTS:
                String profileId = pendingRequest.getExtra("deviceId");
                if (response == HttpURLConnection.HTTP_OK) {

                    JsonObject json = jsonServerResponse.getJson();
                    if (json != null && json.has("list")) {
                        // The anonymous TypeToken subclass keeps the generic type
                        // ArrayList<Product>, so Gson builds Product elements instead of generic
                        // maps.
                        Type listType = new TypeToken<ArrayList<Product>>() {}.getType();
                        List<Product> productList = GsonFactory.getGson().fromJson(json.get("list"), listType);

                        ServicesManager.getInstance().cacheProducts(profileId, productList);

                        LogUtils.println("----- size of productList for device " + profileId + ": " + productList.size());

                        // Cache products
                        if (productList.size() > 0) {
                            ServicesManager.getInstance().cacheProducts(profileId, productList);
                        }
                    }

                    // Notify listener
                    if (pendingRequest.getListener() != null) {
                        ((ServicesManager.ProductsForDeviceListener)pendingRequest.getListener()).onProductsRetrievalSucceeded(profileId);
                    }
                } else {
                    // Notify listener
                    if (pendingRequest.getListener() != null) {
                        // On a non-200 status the body is decoded into an ErrorResponse and passed
                        // to the listener with the status code.
                        ErrorResponse errorResponse = GsonFactory.getGson().fromJson(jsonServerResponse.getJson(), ErrorResponse.class);
                        ((ServicesManager.ProductsForDeviceListener)pendingRequest.getListener()).onProductsRetrievalFailed(profileId, response, errorResponse);
                    }
                }
                break;

            // The body is an object whose keys are categories and whose values are product arrays.
            // All arrays are merged into one list; for example, {"monthly":[a,b],"yearly":[c]}
            // yields three products, and the keys are only logged.
            case SERVICES_AVAILABLE_SUBSCRIPTION_PRODUCTS:
                profileId = pendingRequest.getExtra("deviceId");
                if (response == HttpURLConnection.HTTP_OK) {

                    JsonObject json = jsonServerResponse.getJson();
                    if (json != null) {
                        Set<Map.Entry<String, JsonElement>> entries = json.entrySet();
                        if (entries != null) {
                            List<Product> productList = new ArrayList<>();
                            for (Map.Entry<String, JsonElement> entry : entries) {
                                LogUtils.println("category of product list: " + entry.getKey());
                                Type listType = new TypeToken<ArrayList<Product>>() {}.getType();
                                // Each category value must decode as a product array; its elements
                                // are appended in the order the entries are iterated.
                                productList.addAll(GsonFactory.getGson().fromJson(entry.getValue(), listType));
                            }

                            LogUtils.println("----- size of available productList for device " + profileId + ": " + productList.size());

                            // Cache available products
                            if (productList.size() > 0) {
                                // An empty merged list does not call the cache at all, so only
                                // non-empty results reach cacheSubscriptionProducts.
                                ServicesManager.getInstance().cacheSubscriptionProducts(profileId, productList);
                            }
                        }
                    }

                    // Notify listener
                    if (pendingRequest.getListener() != null) {
                        ((ServicesManager.AvailableSubscriptionProductsForDeviceListener)pendingRequest.getListener()).onAvailableProductsRetrievalSucceeded(profileId);
                    }
                } else {
                    // Notify listener
                    if (pendingRequest.getListener() != null) {
                        ErrorResponse errorResponse = GsonFactory.getGson().fromJson(jsonServerResponse.getJson(), ErrorResponse.class);
                        ((ServicesManager.AvailableSubscriptionProductsForDeviceListener)pendingRequest.getListener()).onAvailableProductsRetrievalFailed(profileId, response, errorResponse);
                    }
                }
                break;

            case SERVICES_STATUS_FULL:
                if (response == HttpURLConnection.HTTP_OK) {

                    if (jsonServerResponse != null) {
                        // Cache the service status
                        ServiceStatusFull serviceStatusFull = new ServiceStatusFull();
                        // The status object is filled from the whole response body, not from a
                        // nested key.
                        serviceStatusFull.populate(jsonServerResponse.getJson());
                        ServicesManager.getInstance().cacheServiceStatus(serviceStatusFull);
                    }

                    // Notify listener
                    if (pendingRequest.getListener() != null) {
                        // The profile id is read only when a listener exists. The failure callback
                        // below takes no profile id, only the code and the error.
                        profileId = pendingRequest.getExtra("deviceId");
                        ((ServicesManager.ServiceStatusFullListener)pendingRequest.getListener()).onServiceStatusFullRetrievalSucceeded(profileId);
                    }
                } else {
                    // Notify listener
                    if (pendingRequest.getListener() != null) {
                        ErrorResponse errorResponse = GsonFactory.getGson().fromJson(jsonServerResponse.getJson(), ErrorResponse.class);
                        ((ServicesManager.ServiceStatusFullListener) pendingRequest.getListener()).onServiceStatusFullRetrievalFailed(response, errorResponse);
                    }
                }

                break;

            case SERVICE_ACTIVATE_FREE_TRIAL:
                // success stays false unless the status is 200 and the body's "success" field
                // reads as true. A missing body, a missing key or a non-boolean value throws
                // inside the try; it is printed and leaves success false.
                boolean success = false;
                if (response == HttpURLConnection.HTTP_OK) {
                    try {
                        success = jsonServerResponse.getJson().get("success").getAsBoolean();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (success) {
                    // Notify listener
                    if (pendingRequest.getListener() != null) {
                        profileId = pendingRequest.getExtra("deviceId");
                        ((ServicesManager.TrialActivationListener)pendingRequest.getListener()).onTrialActivationSucceeded(profileId);
                    }
                } else {
                    // Notify listener
                    if (pendingRequest.getListener() != null) {
                        // This branch also runs for a 200 whose flag is false. For example,
                        // {"success":false} reaches onTrialActivationFailed with response 200.
                        ErrorResponse errorResponse = GsonFactory.getGson().fromJson(jsonServerResponse.getJson(), ErrorResponse.class);
                        ((ServicesManager.TrialActivationListener)pendingRequest.getListener()).onTrialActivationFailed(response, errorResponse);
                    }
                }

                break;

            // Endpoint types not handled by this client are ignored without any callback.
            default:
                break;
        }
    }
}
