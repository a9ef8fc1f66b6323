/*
 * Wraps the face-identity REST calls and routes their responses back to the listener of each call.
 * Every request method first registers a PendingRequest pairing an endpoint with its listener in
 * the shared RequestRegistry, then sends through ApiClient with this object as the response
 * callback. onResponseReceived looks that entry up, switches on the endpoint, and on status 200
 * parses the JSON or binary payload and calls the listener's success method; any other status goes
 * to the failure method with the server's reason text. Creating and listing identities also update
 * FacesManager's cached identities before the listener runs.
 */
package com.renriza.mobilesdk;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

class FacesRequester implements ResponseListener {

    /**
     * Sends a JSON body shaped like {"label":"Alice","notification":{"push":true}}; the label key
     * is left out when label is null. If ApiClient throws ApiException the trace is printed and
     * this class never calls the listener.
     */
    void postFaceIdentity(String accessToken, String label, boolean shouldSendMobilePush, FacesManager.OnPostFaceIdentityListener listener) {
        try {
            // The listener is looked up again in onResponseReceived
            RequestRegistry.getInstance().register(accessToken, new PendingRequest(RestApi.Endpoint.FACES_POST_IDENTITIES, listener));

            JsonObject body = new JsonObject();

            // A null label omits the key, and a present label is trimmed, so "  Alice " is sent as
            // "Alice".
            if (label != null) {
                body.addProperty("label", label.trim());
            }

            JsonObject notification = new JsonObject();
            notification.addProperty("push", shouldSendMobilePush);

            // The notification object is re-serialized through a fresh Gson into a tree and nested
            // under "notification", giving the same content as the object itself.
            JsonElement element = new Gson().toJsonTree(notification);
            body.add("notification", element);

            ApiClient.sendJson(accessToken, RestApi.Endpoint.FACES_POST_IDENTITIES, null, body, this);
        } catch (ApiClient.ApiException e) {
            e.printStackTrace();
        }
    }

    /**
     * Multipart form of postFaceIdentity that also uploads an image; it uses the same endpoint and
     * listener, so the response is handled by the same switch case. The label is always sent as a
     * field here, untrimmed.
     */
    void postFaceIdentityWithFile(String accessToken, String label, boolean shouldSendMobilePush, File imageFile, FacesManager.OnPostFaceIdentityListener listener) {
        try {
            RequestRegistry.getInstance().register(accessToken, new PendingRequest(RestApi.Endpoint.FACES_POST_IDENTITIES, listener));

            MultipartFormData labelData = new MultipartFormData(MultipartFormData.DataType.Field);
            labelData.setFieldName("label");
            labelData.setFieldVale(label);

            MultipartFormData notificationData = new MultipartFormData(MultipartFormData.DataType.Field);
            // Multipart fields are flat, so the nested push flag becomes one field named
            // "notification.push" with the text "true" or "false".
            notificationData.setFieldName("notification.push");
            notificationData.setFieldVale(Boolean.toString(shouldSendMobilePush));

            MultipartFormData fileData = new MultipartFormData(MultipartFormData.DataType.File);
            fileData.setFieldName("file");
            fileData.setFieldFile(imageFile);

            ApiClient.sendMultipart(accessToken, RestApi.Endpoint.FACES_POST_IDENTITIES, null, new MultipartFormData[]{labelData, notificationData, fileData}, this);
        } catch (ApiClient.ApiException e) {
            e.printStackTrace();
        }
    }

    void retrieveFaceIdentities(String accessToken, FacesManager.OnRetrieveFaceIdentitiesListener listener) {
        try {
            RequestRegistry.getInstance().register(accessToken, new PendingRequest(RestApi.Endpoint.FACES_GET_IDENTITIES, listener));
            // The casts pick the sendJson overload that takes path parameters and a JsonObject
            // body; both are null because listing needs neither.
            ApiClient.sendJson(accessToken, RestApi.Endpoint.FACES_GET_IDENTITIES, (String[])null, (JsonObject)null, this);
        } catch (ApiClient.ApiException e) {
            e.printStackTrace();
        }
    }

    /**
     * The whole FaceIdentity is serialized with the shared GsonFactory Gson as the request body,
     * and its id is also passed separately as the path parameter.
     */
    void updateFaceIdentity(String accessToken, FaceIdentity faceIdentity, FacesManager.OnUpdateFaceIdentityListener listener) {
        try {
            RequestRegistry.getInstance().register(accessToken, new PendingRequest(RestApi.Endpoint.FACES_PUT_IDENTITIES_ID, listener));
            JsonObject body = GsonFactory.getGson().toJsonTree(faceIdentity).getAsJsonObject();
            ApiClient.sendJson(accessToken, RestApi.Endpoint.FACES_PUT_IDENTITIES_ID, new String[]{ faceIdentity.getId() }, body, this);
        } catch (ApiClient.ApiException e) {
            e.printStackTrace();
        }
    }

    void deleteFaceIdentity(String accessToken, String identityId, FacesManager.OnDeleteFaceIdentityListener listener) {
        try {
            RequestRegistry.getInstance().register(accessToken, new PendingRequest(RestApi.Endpoint.FACES_DELETE_IDENTITIES_ID, listener));
            // Deletion uses the binary-aware sender like image retrieval does, but its handler
            // reads only the status code and the error reason.
            ApiClient.sendJsonBinaryAware(accessToken, RestApi.Endpoint.FACES_DELETE_IDENTITIES_ID, new String[]{ identityId }, null, this);
        } catch (ApiClient.ApiException e) {
            e.printStackTrace();
        }
    }

    void postFaceIdentityImage(String accessToken, String identityId, File imageFile, FacesManager.OnPostFaceIdentityImageListener listener) {
        try {
            RequestRegistry.getInstance().register(accessToken, new PendingRequest(RestApi.Endpoint.FACES_POST_IDENTITIES_ID_IMAGE, listener));
            MultipartFormData fileData = new MultipartFormData(MultipartFormData.DataType.File);
            fileData.setFieldName("file");
            fileData.setFieldFile(imageFile);
            MultipartFormData data[] = { fileData };
            // The identity id is the single path parameter and the image is the only multipart
            // part, under the field name "file".
            ApiClient.sendMultipart(accessToken, RestApi.Endpoint.FACES_POST_IDENTITIES_ID_IMAGE, new String[]{ identityId }, data, this);
        } catch (ApiClient.ApiException e) {
            e.printStackTrace();
        }
    }

    void retrieveFaceIdentity(String accessToken, String identityId, FacesManager.OnRetrieveFaceIdentityListener listener) {
        try {
            RequestRegistry.getInstance().register(accessToken, new PendingRequest(RestApi.Endpoint.FACES_GET_IDENTITIES_ID, listener));
            ApiClient.sendJson(accessToken, RestApi.Endpoint.FACES_GET_IDENTITIES_ID, new String[]{ identityId }, (JsonObject) null, this);
        } catch (ApiClient.ApiException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes two path parameters in order, identity id then image id; the handler expects a
     * BinaryResponse carrying the image bytes.
     */
    void retrieveFaceIdentityImage(String accessToken, String identityId, String imageId, FacesManager.OnRetrieveFaceIdentityImageListener listener) {
        try {
            RequestRegistry.getInstance().register(accessToken, new PendingRequest(RestApi.Endpoint.FACES_GET_IDENTITIES_ID_IMAGE_ID, listener));
            ApiClient.sendJsonBinaryAware(accessToken, RestApi.Endpoint.FACES_GET_IDENTITIES_ID_IMAGE_ID, new String[]{ identityId, imageId }, null, this);
        } catch (ApiClient.ApiException e) {
            e.printStackTrace();
        }
    }

    void deleteFaceIdentityImage(String accessToken, String identityId, String imageId, FacesManager.OnDeleteFaceIdentityImageListener listener) {
        try {
            RequestRegistry.getInstance().register(accessToken, new PendingRequest(RestApi.Endpoint.FACES_DELETE_IDENTITIES_ID_IMAGE_ID, listener));
            ApiClient.sendJsonBinaryAware(accessToken, RestApi.Endpoint.FACES_DELETE_IDENTITIES_ID_IMAGE_ID, new String[] { identityId, imageId }, null, this);
        } catch (ApiClient.ApiException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs when ApiClient delivers a response. A missing response, an unknown request id, or an
     * entry without a type or listener ends the call silently, so no listener is told. Each cast
     * below is valid only because every request method registers an endpoint together with the
     * listener type its case expects; pairing an endpoint with a different listener type would
     * throw ClassCastException here.
     */
    @Override
    public void onResponseReceived(String requestId, JsonServerResponse serverResponse) {
        PendingRequest pendingRequest = RequestRegistry.getInstance().getRequest(requestId);
        if (serverResponse == null || pendingRequest == null || pendingRequest.getType() == null || pendingRequest.getListener() == null) {
            return;
        }

        int responseCode = serverResponse.getResponseCode();
        JsonObject json = serverResponse.getJson();

        switch (pendingRequest.getType()) {
            case FACES_POST_IDENTITIES: {
                // Only exactly 200 counts as success; any other code, such as 201 or 204, goes to
                // the failure callback.
                if (responseCode == 200) {
                    FaceIdentity faceIdentity = GsonFactory.getGson().fromJson(json, FaceIdentity.class);
                    // The cache is updated before the listener is notified.
                    FacesManager.getInstance().putFaceIdentity(faceIdentity);
                    ((FacesManager.OnPostFaceIdentityListener)pendingRequest.getListener()).onPostFaceIdentitySucceeded(faceIdentity);
                } else {
                    ((FacesManager.OnPostFaceIdentityListener)pendingRequest.getListener()).onPostFaceIdentityFailed(responseCode, extractErrorReason(serverResponse));
                }
                break;
            }
            case FACES_GET_IDENTITIES: {
                if (responseCode == 200) {
                    // The identities are read from the response's "items" array.
                    JsonArray items = serverResponse.getJson().getAsJsonArray("items");
                    List<FaceIdentity> faceIdentityList = null;
                    // A missing or empty "items" array leaves the list null rather than empty, so
                    // {"items":[]} stores null in FacesManager and passes null to the listener.
                    if (items != null && items.size() > 0) {
                        // A TypeToken is needed because Gson cannot recover the generic element
                        // type from ArrayList.class alone.
                        Type FACE_IDENTITY_LIST_TYPE = new TypeToken<ArrayList<FaceIdentity>>(){}.getType();
                        faceIdentityList = GsonFactory.getGson().fromJson(items, FACE_IDENTITY_LIST_TYPE);
                    }
                    // The cached list is replaced on every successful listing, including with
                    // null.
                    FacesManager.getInstance().setFaceIdentityList(faceIdentityList);
                    ((FacesManager.OnRetrieveFaceIdentitiesListener)pendingRequest.getListener()).onRetrieveFaceIdentitiesSucceeded(faceIdentityList);
                } else {
                    ((FacesManager.OnRetrieveFaceIdentitiesListener)pendingRequest.getListener()).onRetrieveFaceIdentitiesFailed(responseCode, extractErrorReason(serverResponse));
                }
                break;
            }
            case FACES_GET_IDENTITIES_ID: {
                if (responseCode == 200) {
                    // Unlike creation, fetching a single identity hands it to the listener without
                    // updating FacesManager's cache.
                    FaceIdentity faceIdentity = GsonFactory.getGson().fromJson(json, FaceIdentity.class);
                    ((FacesManager.OnRetrieveFaceIdentityListener)pendingRequest.getListener()).onRetrieveFaceIdentitySucceeded(faceIdentity);
                } else {
                    ((FacesManager.OnRetrieveFaceIdentityListener)pendingRequest.getListener()).onRetrieveFaceIdentityFailed(responseCode, extractErrorReason(serverResponse));
                }
                break;
            }
            case FACES_PUT_IDENTITIES_ID: {
                // Success carries no data; the listener only learns that the server accepted the
                // update.
                if (responseCode == 200) {
                    ((FacesManager.OnUpdateFaceIdentityListener)pendingRequest.getListener()).onUpdateFaceIdentitySucceeded();
                } else {
                    ((FacesManager.OnUpdateFaceIdentityListener)pendingRequest.getListener()).onUpdateFaceIdentityFailed(responseCode, extractErrorReason(serverResponse));
                }
                break;
            }
            case FACES_DELETE_IDENTITIES_ID: {
                if (responseCode == 200) {
                    ((FacesManager.OnDeleteFaceIdentityListener)pendingRequest.getListener()).onDeleteFaceIdentitySucceeded();
                } else {
                    ((FacesManager.OnDeleteFaceIdentityListener)pendingRequest.getListener()).onDeleteFaceIdentityFailed(responseCode, extractErrorReason(serverResponse));
                }
                break;
            }
            case FACES_POST_IDENTITIES_ID_IMAGE: {
                // The new image's id is read from the top-level "id" field; if that field is
                // absent the listener receives null.
                if (responseCode == 200) {
                    String imageId = null;
                    JsonElement element = serverResponse.getJson().get("id");
                    if (element != null) {
                        imageId = element.getAsString();
                    }
                    ((FacesManager.OnPostFaceIdentityImageListener)pendingRequest.getListener()).onPostFaceIdentityImageSucceeded(imageId);
                } else {
                    ((FacesManager.OnPostFaceIdentityImageListener)pendingRequest.getListener()).onPostFaceIdentityImageFailed(responseCode, extractErrorReason(serverResponse));
                }
                break;
            }
            case FACES_GET_IDENTITIES_ID_IMAGE_ID: {
                if (responseCode == 200) {
                    byte[] data = null;
                    // A 200 reply that did not come back as a BinaryResponse still counts as
                    // success, but with null data.
                    if (serverResponse instanceof BinaryResponse) {
                        data = ((BinaryResponse)serverResponse).getData();
                    }
                    ((FacesManager.OnRetrieveFaceIdentityImageListener)pendingRequest.getListener()).onRetrieveFaceIdentityImageSucceeded(data);
                } else {
                    ((FacesManager.OnRetrieveFaceIdentityImageListener)pendingRequest.getListener()).onRetrieveFaceIdentityImageFailed(responseCode, extractErrorReason(serverResponse));
                }
                break;
            }
            case FACES_DELETE_IDENTITIES_ID_IMAGE_ID: {
                if (responseCode == 200) {
                    ((FacesManager.OnDeleteFaceIdentityImageListener)pendingRequest.getListener()).onDeleteFaceIdentityImageSucceeded();
                } else {
                    ((FacesManager.OnDeleteFaceIdentityImageListener)pendingRequest.getListener()).onDeleteFaceIdentityImageFailed(responseCode, extractErrorReason(serverResponse));
                }
                break;
            }
            // Endpoints not handled here are ignored, and their listeners are not called.
            default:
                break;
        }
    }

    /**
     * Builds the failure text passed to every failure callback. Returns the "reason" string from
     * the response JSON, so {"reason":"Not found"} yields "Not found". Returns an empty string,
     * never null, when there is no JSON or no "reason" key.
     */
    private String extractErrorReason(JsonServerResponse serverResponse) {
        String errorReason = "";
        if (serverResponse.getJson() != null) {
            JsonElement reasonText = serverResponse.getJson().get("reason");
            if (reasonText != null) {
                errorReason = reasonText.getAsString();
            }
        }
        return errorReason;
    }

}
