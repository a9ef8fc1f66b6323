/*
 * Sends user-account requests and turns their responses into cached state and listener callbacks.
 * Each send method wraps an endpoint and the caller's listener in a PendingRequest and registers
 * it under the request id. It then passes itself to ApiClient as the ResponseListener.
 * onResponseReceived finds that request by id and switches on its endpoint. Only code 200 counts
 * as success: it updates the current user or the email subscription list held by UsersManager,
 * then calls the matching listener method. Registration happens before sending, so the request is
 * already in the registry when its response arrives.
 */
package com.renriza.mobilesdk;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

class UsersResponseHandler implements ResponseListener {

    /**
     * A send failure is reported right away as a failure with code 0 and a null ErrorResponse, so
     * the caller is not left waiting for a callback.
     */
    void fetchCurrentUser(String requestId, UsersManager.OnUserRetrievalFinishedListener onUserRetrievalFinishedListener) {
        try {
            PendingRequest request = new PendingRequest(RestApi.Endpoint.USERS_CURRENT, onUserRetrievalFinishedListener);
            RequestRegistry.getInstance().register(requestId, request);
            ApiClient.sendJson(requestId, RestApi.Endpoint.USERS_CURRENT, null, null, this);
        }
        catch (ApiClient.ApiException e) {
            if(onUserRetrievalFinishedListener != null) {
                onUserRetrievalFinishedListener.onUserRetrievalFailed(0, null);
            }
        }
    }

    /**
     * Serializes the whole cached current user with Gson as the request body. A send failure is
     * swallowed, so the listener gets no callback in that case.
     */
    void updateCurrentUser(String requestId, UsersManager.OnUserUpdateListener onUserUpdateListener) {
        try {
            PendingRequest request = new PendingRequest(RestApi.Endpoint.USERS_CURRENT_UPDATE, onUserUpdateListener);
            RequestRegistry.getInstance().register(requestId, request);
            RenrizaUser currentUser = UsersManager.getInstance().getCurrentUser();
            // A current user must be cached: Gson turns null into JsonNull, and its
            // getAsJsonObject throws IllegalStateException, which is not an ApiException.
            JsonObject contentJson = GsonFactory.getGson().toJsonTree(currentUser).getAsJsonObject();
            ApiClient.sendJson(requestId, RestApi.Endpoint.USERS_CURRENT_UPDATE, null, contentJson, this);
        }
        catch (ApiClient.ApiException e) {
            //do nothing
        }
    }

    /**
     * A send failure is only printed, and the listener is never notified.
     */
    void fetchEmailSubscriptions(String requestId, UsersManager.EmailSubscriptionListListener listener) {
        try {
            PendingRequest request = new PendingRequest(RestApi.Endpoint.USERS_GET_EMAIL_SUBSCRIPTION_LIST, listener);
            RequestRegistry.getInstance().register(requestId, request);
            ApiClient.sendJson(requestId, RestApi.Endpoint.USERS_GET_EMAIL_SUBSCRIPTION_LIST, null, null, this);
        }
        catch (ApiClient.ApiException e) {
            e.printStackTrace();
        }
    }

    /**
     * With a null subscription nothing is registered or sent, and no listener method is called.
     */
    void updateEmailSubscription(String requestId, EmailSubscription emailSubscription,  UsersManager.EmailSubscriptionUpdateListener listener) {
        if(emailSubscription != null) {
            try {
                PendingRequest request = new PendingRequest(RestApi.Endpoint.USERS_EMAIL_SUBSCRIBE, listener);

                //Putting this payload into the request so it can be handled during callback
                JsonObject jsonObject = GsonFactory.getGson().toJsonTree(emailSubscription, EmailSubscription.class).getAsJsonObject();
                request.putExtra("subscription_str", GsonFactory.getGson().toJson(jsonObject));
                RequestRegistry.getInstance().register(requestId, request);
                // The subscription name is the one path parameter, and the same JSON kept in the
                // extra is sent as the body.
                ApiClient.sendJson(requestId, RestApi.Endpoint.USERS_EMAIL_SUBSCRIBE, new String[] {emailSubscription.getName()}, jsonObject, this);
            } catch (ApiClient.ApiException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResponseReceived(String requestId, JsonServerResponse jsonServerResponse) {
        // The response is ignored when it is null, when the id has no registered request, or when
        // the request has no type.
        PendingRequest request = RequestRegistry.getInstance().getRequest(requestId);
        if(jsonServerResponse != null && request != null && request.getType() != null) {
            int responseCode = jsonServerResponse.getResponseCode();
            // The listener is stored as a Marker and cast per endpoint. It must be the type that
            // the matching send method registered, or the cast throws ClassCastException.
            Marker marker = request.getListener();
            switch (request.getType()) {
                case USERS_CURRENT:
                    // Only exactly 200 is success; any other code, such as 201 or 204, takes the
                    // failure branch.
                    if(responseCode == 200) {
                        RenrizaUser renrizaUser = GsonFactory.getGson().fromJson(jsonServerResponse.getJson(), RenrizaUser.class);
                        // Keeps a locally known alias when the server returns none. For example, a
                        // cached alias "abc" and a response with a null alias give a stored user
                        // whose alias is "abc".
                        if(renrizaUser != null && renrizaUser.getAlias() == null) {
                            RenrizaUser cachedUser = UsersManager.getInstance().getCurrentUser();
                            if(cachedUser != null && cachedUser.getAlias() != null) {
                                renrizaUser.setAlias(cachedUser.getAlias());
                            }
                        }
                        // A 200 response with no JSON body gives a null user, which is still
                        // stored and passed to the listener.
                        if (UsersManager.getInstance() != null) {
                            UsersManager.getInstance().setCurrentUser(renrizaUser);
                        }
                        if (marker != null) {
                            ((UsersManager.OnUserRetrievalFinishedListener) marker).onUserRetrievalSucceeded(renrizaUser);
                        }
                    }
                    else {
                        ErrorResponse errorResponse = null;
                        // Without a JSON body, the listener receives a null ErrorResponse.
                        if(jsonServerResponse != null && jsonServerResponse.getJson() != null) {
                            errorResponse = GsonFactory.getGson().fromJson(jsonServerResponse.getJson(), ErrorResponse.class);
                        }
                        if (marker != null) {
                            ((UsersManager.OnUserRetrievalFinishedListener) marker).onUserRetrievalFailed(responseCode, errorResponse);
                        }
                    }
                    break;
                case USERS_CURRENT_UPDATE:
                    if(responseCode == 200) {
                        if(marker != null) {
                            ((UsersManager.OnUserUpdateListener) marker).onUserUpdateSucceeded();
                        }
                    } else {
                        // On an update failure the body is not parsed, so the ErrorResponse passed
                        // on is always null.
                        if(marker != null) {
                            ((UsersManager.OnUserUpdateListener) marker).onUserUpdateFailed(responseCode, null);
                        }
                    }
                    break;
                case USERS_GET_EMAIL_SUBSCRIPTION_LIST:
                    if(responseCode == 200) {
                        JsonObject responseJson = jsonServerResponse.getJson();
                        // The anonymous TypeToken subclass captures the generic
                        // ArrayList<EmailSubscription> type, which a Class literal cannot express.
                        Type type = new TypeToken<ArrayList<EmailSubscription>>(){}.getType();
                        // The cached list is replaced only when "items" is present. Otherwise the
                        // old list stays, yet the listener is still told the call succeeded.
                        if (responseJson != null && responseJson.get("items") != null) {
                            List<EmailSubscription> retrievedSubscriptions = GsonFactory.getGson().fromJson(responseJson.get("items"), type);
                            UsersManager.getInstance().setEmailSubscriptions(retrievedSubscriptions);
                        }
                        if (marker != null) {
                            ((UsersManager.EmailSubscriptionListListener) marker).onEmailSubscriptionListRetrievalSucceeded();
                        }
                    }
                    else {
                        ErrorResponse errorResponse = null;

                        if(jsonServerResponse != null && jsonServerResponse.getJson() != null) {
                            errorResponse = GsonFactory.getGson().fromJson(jsonServerResponse.getJson(), ErrorResponse.class);
                        }
                        if(marker != null) {
                            ((UsersManager.EmailSubscriptionListListener) marker).onEmailSubscriptionListRetrievalFailed(responseCode, errorResponse);
                        }
                    }
                    break;
                case USERS_EMAIL_SUBSCRIBE:
                    if(responseCode == 200) {
                        // The subscription is rebuilt from the JSON stored at send time, not from
                        // the response body.
                        String subscriptionStr = request.getExtra("subscription_str");
                        EmailSubscription subscription = GsonFactory.getGson().fromJson(subscriptionStr, EmailSubscription.class);
                        List<EmailSubscription> cached = UsersManager.getInstance().getEmailSubscriptionList();
                        if(subscription != null && cached != null) {
                            // Every cached entry with the same name is replaced in place, and a
                            // name not found is not appended. For example, cached [a, b] and an
                            // update of b replace index 1 only.
                            for (int i = 0; i < cached.size(); ++i) {
                                // A subscription with a null name never matches any cached entry.
                                if(subscription.getName() != null && subscription.getName().equals(cached.get(i).getName())) {
                                    UsersManager.getInstance().getEmailSubscriptionList().set(i, subscription);
                                }

                            }
                        }

                        if(marker != null) {
                            ((UsersManager.EmailSubscriptionUpdateListener) marker).onEmailSubscriptionUpdateSucceeded();
                        }
                    }
                    else {
                        ErrorResponse errorResponse = null;
                        if(jsonServerResponse != null && jsonServerResponse.getJson() != null) {
                            errorResponse = GsonFactory.getGson().fromJson(jsonServerResponse.getJson(), ErrorResponse.class);
                        }
                        if(marker != null) {
                            ((UsersManager.EmailSubscriptionUpdateListener) marker).onEmailSubscriptionUpdateFailed(responseCode, errorResponse);
                        }
                    }
                    break;
                // Any other endpoint type is ignored, and no listener is called.
                default:
                    break;
            }
        }
    }
}
