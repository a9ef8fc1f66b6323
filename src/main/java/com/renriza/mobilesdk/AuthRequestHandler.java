/*
 * Sends signup, forgot-password, forgot-username, change-password and OAuth code-grant requests as
 * JSON, and routes each server reply back to the caller's listener. Each send method first stores
 * a PendingRequest under its requestId in the shared RequestRegistry. It then calls
 * ApiClient.sendJson with this handler as the response callback. onResponseReceived removes that
 * entry and uses its endpoint type to cast the listener and pick a callback, treating only HTTP
 * 200 as success. If sending throws ApiException, the entry is removed and the listener is told of
 * the failure directly.
 */
package com.renriza.mobilesdk;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Properties;

/**
 * The same instance is the callback for every request it sends, so replies are told apart only
 * through the registry entry stored under each requestId.
 */
class AuthRequestHandler implements ApiClient.RedirectListener, ResponseListener {

    /**
     * Username, password and email are always sent, along with the newApi flag. On a local send
     * failure the listener gets status 0 and a null error.
     */
    void signUp(final String requestId, final String username, final String password, final String email,
                final Properties properties, final AuthenticationManager.OnSignupFinishedListener listener) {
        try {
            JsonObject json = new JsonObject();
            json.add("username", new JsonPrimitive(username));
            json.add("password", new JsonPrimitive(password));
            json.add("email", new JsonPrimitive(email));
            // We have a flag to request information from the new API
            json.add("newApi", new JsonPrimitive(true));

            // Optionally put any additional properties in the request
            if (properties != null) {
                // A missing property is sent as an empty string, so these four keys are present
                // whenever properties is non-null; with only firstName set, lastName, fullName and
                // address all go out as "".
                json.add("firstName", new JsonPrimitive(properties.getProperty("firstName", "")));
                json.add("lastName", new JsonPrimitive(properties.getProperty("lastName", "")));
                json.add("fullName", new JsonPrimitive(properties.getProperty("fullName", "")));
                json.add("address", new JsonPrimitive(properties.getProperty("address", "")));
                // emailLists is sent only when it is a List or an EmailSubscription array,
                // converted through Gson into a JSON tree; any other value type is left out
                // without notice.
                if (properties.get("emailLists") instanceof List ||
                        properties.get("emailLists") instanceof EmailSubscription[]) {
                    json.add("emailLists", GsonFactory.getGson().toJsonTree(properties.get("emailLists")));
                }
            }

            // The entry is stored before sending so that onResponseReceived can find it by
            // requestId; a reply with no entry is dropped.
            RequestRegistry.getInstance().register(requestId, new PendingRequest(RestApi.Endpoint.AUTH_SIGNUP, listener));
            ApiClient.sendJson(requestId, RestApi.Endpoint.AUTH_SIGNUP, null, json, this);
        } catch (ApiClient.ApiException e) {
            e.printStackTrace();
            // The entry is removed so the id does not stay registered, and the listener is then
            // notified here rather than through onResponseReceived.
            RequestRegistry.getInstance().remove(requestId);
            if (listener != null) {
                listener.onSignupFailed(0, null);
            }
        }

    }

    /**
     * Sends username and email; a local send failure calls onInitiationFailed, which carries no
     * status or detail.
     */
    void forgotPassword(final String requestId, final String username, final String email,
                        final AuthenticationManager.ForgotPasswordListener listener) {
        try {
            JsonObject json = new JsonObject();
            json.add("username", new JsonPrimitive(username));
            json.add("email", new JsonPrimitive(email));
            RequestRegistry.getInstance().register(requestId, new PendingRequest(RestApi.Endpoint.AUTH_FORGOT_PASSWORD, listener));
            ApiClient.sendJson(requestId, RestApi.Endpoint.AUTH_FORGOT_PASSWORD, null, json, this);
        } catch (ApiClient.ApiException e) {
            e.printStackTrace();
            RequestRegistry.getInstance().remove(requestId);
            if (listener != null) {
                listener.onInitiationFailed();
            }
        }
    }

    /**
     * Sends only the email; follows the same register, send and clean-up steps as the other
     * request methods.
     */
    public void forgotUsername(final String requestId, String email,
                               final AuthenticationManager.ForgotUsernameListener listener) {
        try {
            JsonObject json = new JsonObject();
            json.add("email", new JsonPrimitive(email));
            RequestRegistry.getInstance().register(requestId, new PendingRequest(RestApi.Endpoint.AUTH_FORGOT_USERNAME, listener));
            ApiClient.sendJson(requestId, RestApi.Endpoint.AUTH_FORGOT_USERNAME, null, json, this);
        } catch (ApiClient.ApiException e) {
            e.printStackTrace();
            RequestRegistry.getInstance().remove(requestId);
            if (listener != null) {
                listener.onInitiateForgotUsernameFailed();
            }
        }
    }

    /**
     * A local send failure is reported with status 400 and a null error, unlike signUp, which
     * reports 0.
     */
    void changePassword(final String requestId, final String oldPassword, final String newPassword, final AuthenticationManager.ChangePasswordListener listener) {
        try {
            JsonObject json = new JsonObject();
            json.add("oldPassword", new JsonPrimitive(oldPassword));
            json.add("newPassword", new JsonPrimitive(newPassword));
            RequestRegistry.getInstance().register(requestId, new PendingRequest(RestApi.Endpoint.AUTH_CHANGE_PASSWORD, listener));
            ApiClient.sendJson(requestId, RestApi.Endpoint.AUTH_CHANGE_PASSWORD, null, json, this);
        } catch (ApiClient.ApiException e) {
            e.printStackTrace();
            RequestRegistry.getInstance().remove(requestId);
            if (listener != null) {
                listener.onChangePasswordFailed(400, null);
            }
        }
    }


    /**
     * Sends client_id, response_type and redirect_uri; on a successful reply the listener receives
     * the code from the response body.
     */
    void codeGrant(final String requestId, final String clientId, final String responseType, final String redirectUri,
                   final AuthenticationManager.CodeGrantListener listener) {
        try {
            JsonObject json = new JsonObject();
            json.add("client_id", new JsonPrimitive(clientId));
            json.add("response_type", new JsonPrimitive(responseType));
            json.add("redirect_uri", new JsonPrimitive(redirectUri));
            RequestRegistry.getInstance().register(requestId, new PendingRequest(RestApi.Endpoint.OAUTH_CODE_GRANT, listener));
            ApiClient.sendJson(requestId, RestApi.Endpoint.OAUTH_CODE_GRANT, null, json, this);
        } catch (ApiClient.ApiException e) {
            e.printStackTrace();
            RequestRegistry.getInstance().remove(requestId);
            if (listener != null) {
                listener.onCodeGrantFailed(400);
            }
        }
    }

    /**
     * Removing the entry means each requestId is dispatched at most once; a second reply for the
     * same id finds no entry and is ignored.
     */
    @Override
    public void onResponseReceived(String requestId, JsonServerResponse response) {
        PendingRequest request = RequestRegistry.getInstance().remove(requestId);
        // A null response, an unknown id, a null type or a null listener ends here without a
        // callback, but the entry has already been removed.
        if (response == null || request == null || request.getType() == null || request.getListener() == null)
            return;
        int responseCode = response.getResponseCode();

        // Each cast depends on the listener having been stored with the matching endpoint, which
        // the send methods above ensure by pairing them.
        switch (request.getType()) {
            case AUTH_SIGNUP: {
                // Only exactly 200 counts as success; a 201 or 204 reply goes to the failure
                // branch.
                if (responseCode == HttpURLConnection.HTTP_OK)
                    ((AuthenticationManager.OnSignupFinishedListener)request.getListener()).
                            onSignupSucceeded();
                else {
                    // The error body is parsed with Gson into ErrorResponse and passed on with the
                    // HTTP status.
                    ErrorResponse errResp = GsonFactory.getGson().fromJson(response.getJson(), ErrorResponse.class);
                    ((AuthenticationManager.OnSignupFinishedListener)request.getListener()).
                            onSignupFailed(responseCode, errResp);
                }
                break;
            }
            case AUTH_FORGOT_PASSWORD: {
                // The forgot-password listener is told only success or failure; the status code is
                // not passed on.
                if (responseCode == HttpURLConnection.HTTP_OK)
                    ((AuthenticationManager.ForgotPasswordListener)request.getListener()).
                            onInitiationSucceeded();
                else
                    ((AuthenticationManager.ForgotPasswordListener)request.getListener()).
                            onInitiationFailed();
                break;
            }
            case AUTH_FORGOT_USERNAME: {
                if (responseCode == HttpURLConnection.HTTP_OK)
                    ((AuthenticationManager.ForgotUsernameListener)request.getListener()).
                            onInitiateForgotUsernameSucceeded();
                else
                    ((AuthenticationManager.ForgotUsernameListener)request.getListener()).
                            onInitiateForgotUsernameFailed();
                break;
            }
            case AUTH_CHANGE_PASSWORD: {
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    ((AuthenticationManager.ChangePasswordListener)request.getListener()).
                            onChangePasswordSucceeded();
                } else {
                    // errResp stays null when the reply has no JSON body, so the listener may
                    // receive a null error alongside the status.
                    ErrorResponse errResp = null;
                    if (response != null && response.getJson() != null) {
                        errResp = GsonFactory.getGson().fromJson(response.getJson(), ErrorResponse.class);
                    }
                    ((AuthenticationManager.ChangePasswordListener) request.getListener()).
                            onChangePasswordFailed(responseCode, errResp);
                }
                break;
            }
            case OAUTH_CODE_GRANT: {
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    JsonObject responseJson = response.getJson();
                    // A missing body or "code" member gives an empty string, so
                    // onCodeGrantSucceeded never receives null; a body of {"code":"abc"} passes
                    // "abc".
                    String code = (responseJson != null && responseJson.get("code") != null) ?
                            responseJson.get("code").getAsString() : "";
                    ((AuthenticationManager.CodeGrantListener)request.getListener()).
                            onCodeGrantSucceeded(code);
                } else {
                    ((AuthenticationManager.CodeGrantListener) request.getListener()).
                            onCodeGrantFailed(responseCode);
                }
                break;
            }
            // Other endpoint types get no callback; their registry entry is still consumed by the
            // removal above.
            default: {
                break;
            }
        }
    }

    /**
     * Redirect notifications are accepted but change nothing, so requests sent here follow no new
     * location.
     */
    @Override
    public void onRedirect(String newLocation) {
        // Redirects are ignored
    }
}
