/*
 * Sends the device REST requests of the SDK and turns their responses into updates of the device
 * cache and calls to the caller's listener. Each request method builds a PendingRequest holding
 * the endpoint type, the listener and string extras, registers it in RequestRegistry under the
 * user access token, and then sends through ApiClient with this object as the response listener.
 * onResponseReceived takes the request back out under the same token, switches on its endpoint
 * type, and on HTTP 200 updates the DevicesManager cache before calling the success method; any
 * other code is parsed into an ErrorResponse and passed to the failure method. The extras carry
 * the device id, an apiSubType that picks between listener kinds sharing one endpoint, and the
 * JSON that was sent, so that the cache can be updated from it.
 */
package com.renriza.mobilesdk;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.renriza.mobilesdk.ApiClient.ApiException;
import com.renriza.mobilesdk.DevicesManager.AudioTrackListListener;
import com.renriza.mobilesdk.DevicesManager.AudioTrackStatusListener;
import com.renriza.mobilesdk.DevicesManager.CameraFrameRetrievalListener;
import com.renriza.mobilesdk.DevicesManager.CapabilitiesListener;
import com.renriza.mobilesdk.DevicesManager.DeviceDeleteListener;
import com.renriza.mobilesdk.DevicesManager.DeviceListListener;
import com.renriza.mobilesdk.DevicesManager.DeviceUpdateListener;
import com.renriza.mobilesdk.DevicesManager.FirmwareInfoListener;
import com.renriza.mobilesdk.DevicesManager.FirmwareUpgradeListener;
import com.renriza.mobilesdk.DevicesManager.FreeTrialActivationListener;
import com.renriza.mobilesdk.DevicesManager.InvitationListForAllDevicesListener;
import com.renriza.mobilesdk.DevicesManager.OnDevicesLightweightInfoRetrievalFinishedListener;
import com.renriza.mobilesdk.DevicesManager.PrivacyAddListener;
import com.renriza.mobilesdk.DevicesManager.PrivacyDeleteListener;
import com.renriza.mobilesdk.DevicesManager.PrivacyListListener;
import com.renriza.mobilesdk.DevicesManager.PrivacyUpdateListener;
import com.renriza.mobilesdk.DevicesManager.ServiceCapabilitiesListener;
import com.renriza.mobilesdk.DevicesManager.ServiceInfoListener;
import com.renriza.mobilesdk.DevicesManager.SettingsRetrievalListener;
import com.renriza.mobilesdk.DevicesManager.UserAccessAddListener;
import com.renriza.mobilesdk.DevicesManager.UserAccessDeleteListener;
import com.renriza.mobilesdk.DevicesManager.UserAccessForAllDevicesListener;
import com.renriza.mobilesdk.DevicesManager.UserAccessListListener;
import com.renriza.mobilesdk.DevicesManager.UserAccessUpdateListener;
import com.renriza.mobilesdk.DevicesManager.UserInvitationListener;
import com.renriza.mobilesdk.DevicesManager.ViewStateUpdateListener;
import com.renriza.mobilesdk.RestApi.Endpoint;
import com.renriza.util.MyStaticObject;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements ResponseListener so the one instance passed to every ApiClient send receives all the
 * responses. It has no fields: what links a request to its response lives in the RequestRegistry
 * singleton, and the device data lives in the DevicesManager singleton.
 */
class DevicesApiHandler implements ResponseListener {

    /**
     * Gets the list of the 'my devices'. This method depends on the device list cache.
     * @param stateFilterFlags Optional flags for filtering.
     */
    void requestDeviceList(String userAccessToken, StateFlags stateFilterFlags, DeviceListListener deviceListListener) {
        // Registers the pending request under the token, builds the filter body and sends it. The
        // HTTP 200 response is handled in the DEVICES_LIST branch of onResponseReceived, which
        // merges the items into the cache in the background. Here an ApiException from sending is
        // only printed and the listener gets no call.
        try {
            // The request carries no apiSubType extra. That absence is what sends its response to
            // the full merge branch rather than to the lightweight branch.
            PendingRequest pendingRequest = new PendingRequest(Endpoint.DEVICES_LIST, deviceListListener);
            RequestRegistry.getInstance().register(userAccessToken, pendingRequest);

            JsonObject filterParamsJsonObject = new JsonObject();
            // A null filter becomes a fresh StateFlags object, so the body always carries all
            // three keys. Their values are whatever the default object's getters return.
            if (stateFilterFlags == null) {
                stateFilterFlags = new StateFlags();
            }

            // The three StateFlags getters map onto the server keys in this order: running to
            // onlineOnly, paused to mineOnly, failed to friendsOnly. For example, flags whose
            // getRunning() is true and whose other two getters are false send
            // {"onlineOnly":true,"mineOnly":false,"friendsOnly":false}.
            boolean onlineOnly = stateFilterFlags.getRunning();
            filterParamsJsonObject.add("onlineOnly", new JsonPrimitive(onlineOnly));

            boolean mineOnly = stateFilterFlags.getPaused();
            filterParamsJsonObject.add("mineOnly", new JsonPrimitive(mineOnly));

            boolean friendsOnly = stateFilterFlags.getFailed();
            filterParamsJsonObject.add("friendsOnly", new JsonPrimitive(friendsOnly));

            // No path parameters are given, since the list endpoint is not tied to one device; the
            // filter travels only in the JSON body.
            ApiClient.sendJson(userAccessToken, Endpoint.DEVICES_LIST, null, filterParamsJsonObject, this);
        } catch (ApiException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets the lightweight data of the devices.
     */
    void requestLightweightDeviceList(String userAccessToken,
                                      DevicesManager.OnDevicesLightweightInfoRetrievalFinishedListener onDevicesLightweightInfoRetrievalFinishedListener) {
        // Uses the same DEVICES_LIST endpoint as requestDeviceList. The apiSubType extra set below
        // makes the response handler hand the raw JSON straight to the listener, without merging
        // it into the cache.
        try {
            JsonObject filterParamsJsonObject = new JsonObject();
            // The body holds only {"lightweight": true}. No state filters are sent on this path.
            filterParamsJsonObject.add("lightweight", new JsonPrimitive(true));

            PendingRequest pendingRequest = new PendingRequest(Endpoint.DEVICES_LIST,
                    onDevicesLightweightInfoRetrievalFinishedListener);
            // The value "lightweight" is matched exactly by the DEVICES_LIST branch of
            // onResponseReceived. Any other value falls through to the full device list handling
            // and its DeviceListListener cast.
            pendingRequest.putExtra("apiSubType", "lightweight");
            RequestRegistry.getInstance().register(userAccessToken, pendingRequest);

            ApiClient.sendJson(userAccessToken, Endpoint.DEVICES_LIST, null,
                    filterParamsJsonObject, this);
        } catch (ApiException e) {
            // If sending fails, the entry just registered under this token is taken back out, so a
            // later response for the same token is not matched to this request.
            RequestRegistry.getInstance().remove(userAccessToken);
            e.printStackTrace();
        }
    }

    /**
     * Gets the settings of the specified device. This method depends on the device list cache.
     * @param deviceId The device id.
     */
    void requestDeviceSettings(String userAccessToken, String deviceId,
                               SettingsRetrievalListener settingsRetrievalListener) {
        // The device id goes both into the endpoint parameters and into the extras. The response
        // handler needs the extra to find the cached device whose settings it replaces; without
        // it, a 200 response is still reported as a failure.
        try {
            String[] paramList = {deviceId};
            PendingRequest pendingRequest = new PendingRequest(Endpoint.DEVICES_GET_SETTINGS, settingsRetrievalListener);
            pendingRequest.putExtra("deviceId", deviceId);
            RequestRegistry.getInstance().register(userAccessToken, pendingRequest);
            ApiClient.sendJson(userAccessToken, Endpoint.DEVICES_GET_SETTINGS, paramList, (JsonObject) null, this);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets the service info of the specified device. This method depends on the device list cache.
     * @param userAccessToken The user access token of the current user.
     * @param deviceId The device id.
     */
    void requestServiceInfo(String userAccessToken, String deviceId, ServiceInfoListener serviceInfoListener) {
        // The deviceId extra lets the DEVICES_SERVICE_INFO branch attach the motion service
        // capabilities and settings from the response to the cached device. A send failure is only
        // printed.
        try {
            String[] paramList = {deviceId};
            PendingRequest pendingRequest = new PendingRequest(Endpoint.DEVICES_SERVICE_INFO, serviceInfoListener);
            pendingRequest.putExtra("deviceId", deviceId);
            RequestRegistry.getInstance().register(userAccessToken, pendingRequest);
            ApiClient.sendJson(userAccessToken, Endpoint.DEVICES_SERVICE_INFO, paramList, (JsonObject) null, this);
        } catch (ApiException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets the service capabilities of the specified device. This method depends on the device list cache.
     * @param userAccessToken The user access token of the current user.
     * @param deviceId The device id.
     */
    void requestServiceCapabilities(String userAccessToken, String deviceId, ServiceCapabilitiesListener serviceCapabilitiesListener) {
        // Same request pattern as requestServiceInfo. Here the response handler fills in only the
        // motion service capabilities of the cached device.
        try {
            String[] paramList = {deviceId};
            PendingRequest pendingRequest = new PendingRequest(Endpoint.DEVICES_SERVICE_CAPABILITIES, serviceCapabilitiesListener);
            pendingRequest.putExtra("deviceId", deviceId);
            RequestRegistry.getInstance().register(userAccessToken, pendingRequest);
            ApiClient.sendJson(userAccessToken, Endpoint.DEVICES_SERVICE_CAPABILITIES, paramList, (JsonObject) null, this);
        } catch (ApiException e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates the specified device. First gets the changes for the device config and then only applies the changes.
     * This method depends on the device list cache.
     * @param userAccessToken User access token.
     * @param deviceToBeUpdated DeviceInfo object containing the to be updated device.
     */
    void updateDevice(String userAccessToken, Device deviceToBeUpdated, DeviceUpdateListener deviceUpdateListener) {
        // Works in this order: validate the input, diff the edited settings against the cached
        // ones, validate the diff, then send only the diff. Each early exit calls the listener
        // directly and sends no request. Any exception thrown along the way is caught at the
        // bottom and reported as a failure with code 0.
        try {
            // The validator is created before any branch so that its error response is also
            // available for the null input case below.
            DeviceSettingsValidation deviceSettingsValidation = new DeviceSettingsValidation();
            String deviceId = null;
            // A null device or a null device id is reported as a 400 failure at once. The error
            // response comes from a validator that has not checked anything yet.
            if (deviceToBeUpdated == null || deviceToBeUpdated.getDeviceId() == null) {
                if (deviceUpdateListener != null) {
                    deviceUpdateListener.onDeviceUpdateFailed(400, deviceSettingsValidation.getErrorResponse());
                }
            }
            else {
                deviceId = deviceToBeUpdated.getDeviceId();
                // The cached device is the baseline for the diff. If the id is not cached, the
                // baseline settings are null, and the whole edited settings object is diffed
                // against null.
                Device originalDevice = DevicesManager.getInstance().getDeviceById(deviceId);
                DeviceSettings preUpdateDeviceSettings = (originalDevice == null)?
                        null : originalDevice.getSettings();

                DeviceSettings postUpdateDeviceSettings = deviceToBeUpdated.getSettings();

                // before getting the diff, move the view state out of the settings
                ViewState originalViewState = postUpdateDeviceSettings.getCamSettings().getViewState();
                // While the view state is set to null it cannot show up in the diff, so this
                // method never sends a view state; updateViewState sends it on its own request.
                // Restoring it right after the diff leaves the caller's object as it was handed
                // in.
                postUpdateDeviceSettings.getCamSettings().setViewState(null);

                // ObjectDiffer.diff compares the cached settings with the edited ones. Its result
                // is what gets validated, serialized and sent. A null result is read as nothing to
                // change.
                DeviceSettings deviceSettings = (DeviceSettings) ObjectDiffer.diff(preUpdateDeviceSettings,
                        postUpdateDeviceSettings);

                // put the view state back to the postUpdateDeviceSettings object
                postUpdateDeviceSettings.getCamSettings().setViewState(originalViewState);

                // When the diff is null, the listener hears success at once. No request is sent
                // and the cache is left untouched.
                if (deviceSettings == null) {
                    if (deviceUpdateListener != null) {
                        deviceUpdateListener.onDeviceUpdated(deviceId);
                    }
                }
                else if (deviceSettingsValidation.isSettingsValid(deviceId, deviceSettings) == false) {
                    // A diff that fails validation for this device id is reported as a 400 with
                    // the validator's error response, and nothing is sent.
                    if (deviceUpdateListener != null) {
                        deviceUpdateListener.onDeviceUpdateFailed(400, deviceSettingsValidation.getErrorResponse());
                    }
                }
                else {
                    // The diff is serialized once. The same string is stored as an extra and
                    // parsed back into the request body, so the extra and the body always match.
                    String deviceSettingsJsonStr = GsonFactory.getGson().toJson(deviceSettings);

                    String[] paramList = {deviceId};
                    // The pending request carries no apiSubType, so the DEVICES_UPDATE branch
                    // reports to this DeviceUpdateListener rather than to a
                    // ViewStateUpdateListener.
                    PendingRequest pendingRequest = new PendingRequest(Endpoint.DEVICES_UPDATE, deviceUpdateListener);
                    pendingRequest.putExtra("deviceId", deviceId);
                    pendingRequest.putExtra("deviceSettings", deviceSettingsJsonStr);
                    RequestRegistry.getInstance().register(userAccessToken, pendingRequest);

                    // sendJson takes a JsonObject, so the serialized string is parsed back into a
                    // tree here.
                    JsonObject deviceSettingsJsonObj = new JsonParser().parse(deviceSettingsJsonStr).getAsJsonObject();
                    ApiClient.sendJson(userAccessToken, Endpoint.DEVICES_UPDATE, paramList, deviceSettingsJsonObj,
                            this
                    );

                    // The cache takes the clone of the edited device right after sending, before
                    // any response arrives. The DEVICES_UPDATE failure branch shown does not touch
                    // the cache. The DeviceInfo cast requires the passed Device to be a
                    // DeviceInfo; otherwise a ClassCastException reaches the catch below.
                    DevicesManager.getInstance().addDevice(((DeviceInfo)deviceToBeUpdated).clone(),
                            deviceToBeUpdated.isMyDevice());
                    // A display name in the diff means the name changed, so a static flag is
                    // raised asking for the events fragment to reload.
                    if (deviceSettings.getDisplayName() != null) {
                        MyStaticObject.setNeedToReloadEventsFragment(true);
                    }
                }
            }
        }
        catch (Exception e) {
            // This catches any exception in the method, including a NullPointerException from a
            // device whose settings or cam settings are null. Each one is reported as a failure
            // with code 0 and a null error response.
            e.printStackTrace();
            if (deviceUpdateListener != null) {
                deviceUpdateListener.onDeviceUpdateFailed(0, null);
            }
        }
    }
    
    /**
     * Updates the view state of the specified device. Only the view state is sent, inside otherwise empty
     * settings, and the cached device takes it at once, so the next change starts from it.
     * @param userAccessToken User access token.
     */
    void updateViewState(String userAccessToken, String deviceId, ViewState viewStateToBeUpdated,
                         ViewStateUpdateListener viewStateUpdateListener) {
        // Builds a settings object that holds nothing but the given view state, sends it to the
        // same DEVICES_UPDATE endpoint as updateDevice, and tags the request so the response goes
        // to the view state listener.
        try {
            // create new DeviceSettings and CamSettings objects and only put the view state object inside it
            DeviceSettings deviceSettings = new DeviceSettings();
            CamSettings camSettings = new CamSettings();
            deviceSettings.setCamSettings(camSettings);
            camSettings.setViewState(viewStateToBeUpdated);
            
            // The serialized string is kept as an extra and also parsed back into the request
            // body, as in updateDevice.
            String deviceSettingsJsonStr = GsonFactory.getGson().toJson(deviceSettings);

            String[] paramList = {deviceId};
            PendingRequest pendingRequest = new PendingRequest(Endpoint.DEVICES_UPDATE,
                    viewStateUpdateListener);
            pendingRequest.putExtra("deviceId", deviceId);
            pendingRequest.putExtra("deviceSettings", deviceSettingsJsonStr);
            // The value "viewState" is matched exactly in the DEVICES_UPDATE branch. That branch
            // casts the listener to ViewStateUpdateListener only when this extra is present.
            pendingRequest.putExtra("apiSubType", "viewState");
            RequestRegistry.getInstance().register(userAccessToken, pendingRequest);

            // The body is logged before sending, which makes the exact view state payload visible
            // in the logs.
            JsonObject viewStateJsonObject = new JsonParser().parse(deviceSettingsJsonStr).getAsJsonObject();
            LogUtils.println("viewStateJsonObject: " + viewStateJsonObject.toString());
            ApiClient.sendJson(userAccessToken, Endpoint.DEVICES_UPDATE, paramList, viewStateJsonObject,
                    this);
            // The local cache is updated only after sendJson returns without an ApiException. If
            // the device is not cached, nothing is stored locally, and only the server gets the
            // new view state.
            Device cached = DevicesManager.getInstance().getOriginalDeviceById(deviceId);
            if (cached != null)
                cached.getSettings().getCamSettings().setViewState(viewStateToBeUpdated.clone());
        } catch (ApiException e) {
            // A failed send reports code 0 and a null error response. Other runtime exceptions are
            // not caught here and reach the caller.
            e.printStackTrace();
            if (viewStateUpdateListener != null) {
                viewStateUpdateListener.onViewStateUpdateFailed(0, null);
            }
        }
    }

    /**
     * Upgrades the firmware of the specified device. This method depends on the device list cache.
     * @param userAccessToken User access token.
     * @param device Device object containing the to be updated device.
     */
    void upgradeFirmware(String userAccessToken, Device device,
                                FirmwareUpgradeListener firmwareUpgradeListener) {
        // The device's id is read first; a null device throws a NullPointerException, which this
        // ApiException catch does not handle, so it reaches the caller.
        try {
            String deviceId = device.getDeviceId();
            String[] paramList = {deviceId};
            PendingRequest pendingRequest = new PendingRequest(Endpoint.DEVICES_FIRMWARE_UPGRADE, firmwareUpgradeListener);
            // The deviceId extra lets the response handler mark the cached device as upgrading and
            // report the id to the listener.
            pendingRequest.putExtra("deviceId", deviceId);
            RequestRegistry.getInstance().register(userAccessToken, pendingRequest);
            ApiClient.sendJson(userAccessToken, Endpoint.DEVICES_FIRMWARE_UPGRADE, paramList, (JsonObject) null, this);
        } catch (ApiException e) {
            e.printStackTrace();
            if (firmwareUpgradeListener != null) {
                // On a send failure the listener gets the device id with code 0 and a null error
                // response.
                firmwareUpgradeListener.onFirmwareUpgradeFailed(device.getDeviceId(), 0, null);
            }
        }
    }

    /**
     * Deletes the specified device. This method depends on the device list cache to get the device.
     * @param deviceId The device id of the device to be deleted.
     */
    void deleteDevice(String userAccessToken, String deviceId, DeviceDeleteListener deviceDeleteListener) {
        // On HTTP 200 the response handler looks the device up by this id and removes it from the
        // cache. The deviceId extra is what makes that lookup possible.
        try {
            String[] paramList = {deviceId};
            PendingRequest pendingRequest = new PendingRequest(Endpoint.DEVICES_DELETE_DEVICE, deviceDeleteListener);
            pendingRequest.putExtra("deviceId", deviceId);
            RequestRegistry.getInstance().register(userAccessToken, pendingRequest);
            ApiClient.sendJson(userAccessToken, Endpoint.DEVICES_DELETE_DEVICE, paramList, (JsonObject) null, this);
        } catch (ApiException e) {
            // A failed send removes the registered entry, and no listener callback is made.
            RequestRegistry.getInstance().remove(userAccessToken);
            e.printStackTrace();
        }
    }
    
    /**
     * Free trial activation for the specified device. Currently does nothing.
     * @param deviceId The device id.
     */
    void activateFreeTrial(String userAccessToken, String deviceId,
                                  FreeTrialActivationListener freeTrialActivationListener) {
    }

    /**
     * Gets the camera frame of the specified device.
     * @param deviceId The device id.
     */
    void requestCameraFrame(String userAccessToken, String deviceId,
            CameraFrameRetrievalListener cameraFrameRetrievalListener) {
        // Uses sendJsonBinaryAware, so the response can arrive as a BinaryResponse that carries
        // the raw frame bytes. No deviceId extra is stored, because the handler passes on only the
        // bytes.
        try {
            String[] paramList = {deviceId};
            PendingRequest pendingRequest = new PendingRequest(Endpoint.DEVICES_CAM_FRAME, cameraFrameRetrievalListener);
            RequestRegistry.getInstance().register(userAccessToken, pendingRequest);
            ApiClient.sendJsonBinaryAware(userAccessToken, Endpoint.DEVICES_CAM_FRAME, paramList, null, this);
        } catch (ApiException e) {
            RequestRegistry.getInstance().remove(userAccessToken);
            e.printStackTrace();
        }
    }

    /**
     * Gets the audio track list of the specified device.
     * @param deviceId The device id.
     */
    void requestAudioTrackList(String userAccessToken, String deviceId,
                               AudioTrackListListener audioTrackListListener) {
        // On success the response handler stores the parsed track list on the cached device with
        // this id and reports the id back.
        try {
            String[] paramList = {deviceId};
            PendingRequest pendingRequest = new PendingRequest(Endpoint.DEVICES_GET_AUDIO_TRACK_LIST,
                    audioTrackListListener);
            pendingRequest.putExtra("deviceId", deviceId);
            RequestRegistry.getInstance().register(userAccessToken, pendingRequest);
            ApiClient.sendJson(userAccessToken, Endpoint.DEVICES_GET_AUDIO_TRACK_LIST, paramList, (JsonObject) null, this);
        } catch (ApiException e) {
            RequestRegistry.getInstance().remove(userAccessToken);
            e.printStackTrace();
        }
    }

    /**
     * Starts the playback of the specified audio track. The returned result indicates whether the device's playback
     * has started or not.
     * @param deviceId The device id.
     * @param trackId The id of the track to be played.
     */
    void playAudioTrack(String userAccessToken, String deviceId,
                                String trackId,
                               AudioTrackStatusListener audioTrackStatusListener) {
        // The device id is the path parameter, and the track id travels in the body as {"trackId":
        // trackId}. A 200 response is reported to the listener as STARTED for this device.
        try {
            String[] paramList = {deviceId};
            PendingRequest pendingRequest = new PendingRequest(Endpoint.DEVICES_PLAY_AUDIO_TRACK,
                    audioTrackStatusListener);
            pendingRequest.putExtra("deviceId", deviceId);
            RequestRegistry.getInstance().register(userAccessToken, pendingRequest);
            
            JsonObject requestJsonObj = new JsonObject();
            requestJsonObj.addProperty("trackId", trackId);

            ApiClient.sendJson(userAccessToken, Endpoint.DEVICES_PLAY_AUDIO_TRACK, paramList,
                    requestJsonObj, this);
        } catch (ApiException e) {
            RequestRegistry.getInstance().remove(userAccessToken);
            e.printStackTrace();
        }
    }

    /**
     * Gets the privacy list of the specified device.
     * @param deviceId The device id.
     */
    void requestPrivacyList(String userAccessToken, String deviceId,
                               PrivacyListListener privacyListListener) {
        // The response handler reads the "privacyList" array of the response and replaces the
        // cached device's privacy list with it.
        try {
            String[] paramList = {deviceId};
            PendingRequest pendingRequest = new PendingRequest(Endpoint.DEVICES_GET_PRIVACY_LIST,
                    privacyListListener);
            pendingRequest.putExtra("deviceId", deviceId);
            RequestRegistry.getInstance().register(userAccessToken, pendingRequest);
            ApiClient.sendJson(userAccessToken, Endpoint.DEVICES_GET_PRIVACY_LIST, paramList, (JsonObject) null, this);
        } catch (ApiException e) {
            RequestRegistry.getInstance().remove(userAccessToken);
            e.printStackTrace();
        }
    }
    
    /**
     * Adds a privacy entry for the specified device.
     * @param deviceId The device id.
     * @param privacyLevel The level of the privacy in DevicePrivacyLevel object.
     * @param accessType The access type in DeviceAccessType object.
     */
    void addPrivacy(String userAccessToken, String deviceId,
                           DevicePrivacyLevel privacyLevel,
                           DeviceAccessType accessType,
                           PrivacyAddListener privacyAddListener) {
        // Builds the new privacy entry locally from the id, level and access type, with the status
        // fixed to "Active", and sends it as the body.
        try {
            String[] paramList = {deviceId};
            PendingRequest pendingRequest = new PendingRequest(Endpoint.DEVICES_ADD_PRIVACY,
                    privacyAddListener);
            pendingRequest.putExtra("deviceId", deviceId);
            RequestRegistry.getInstance().register(userAccessToken, pendingRequest);
            
            DevicePrivacy devicePrivacy = new DevicePrivacy();
            devicePrivacy.setDeviceId(deviceId);
            devicePrivacy.setPrivacyLevel(privacyLevel);
            devicePrivacy.setAccessType(accessType);
            devicePrivacy.setStatus("Active");
            
            // The entry is turned into a JSON tree through the shared Gson. What the tree contains
            // depends on that Gson's settings.
            JsonObject requestJsonObj = GsonFactory.getGson().toJsonTree(devicePrivacy).getAsJsonObject();
            // The response handler caches the entry from this copy of what was sent.
            pendingRequest.putExtra("privacy_json_str", requestJsonObj.toString());
            ApiClient.sendJson(userAccessToken, Endpoint.DEVICES_ADD_PRIVACY, paramList, requestJsonObj, this);
        } catch (ApiException e) {
            RequestRegistry.getInstance().remove(userAccessToken);
            e.printStackTrace();
        }
    }
    
    /**
     * Updates a privacy entry for the specified device.
     * @param deviceId The device id.
     * @param devicePrivacy DevicePrivacy object to be stored on the server.
     */
    void updatePrivacy(String userAccessToken, String deviceId, DevicePrivacy devicePrivacy,
                              PrivacyUpdateListener privacyUpdateListener) {
        try {
            // A null entry fails at once with code 0, before anything is registered, so no request
            // is pending for this token afterwards.
            if (devicePrivacy == null) {
                if (privacyUpdateListener != null) {
                    privacyUpdateListener.onPrivacyUpdateFailed(0, null);
                }
                return;
            }
            String devicePrivacyId = devicePrivacy.getId();

            // The second path parameter is the entry's own id, read from the object. The server's
            // route selects the entry by it.
            String[] paramList = {deviceId, devicePrivacyId};
            PendingRequest pendingRequest = new PendingRequest(Endpoint.DEVICES_UPDATE_PRIVACY,
                    privacyUpdateListener);
            pendingRequest.putExtra("deviceId", deviceId);
            RequestRegistry.getInstance().register(userAccessToken, pendingRequest);
            
            JsonObject requestJsonObj = GsonFactory.getGson().toJsonTree(devicePrivacy).getAsJsonObject();
            // The response handler caches the entry from this copy of what was sent.
            pendingRequest.putExtra("privacy_json_str", requestJsonObj.toString());
            // On 200 the response handler parses the stored JSON back into a DevicePrivacy and
            // passes it to the cached device's updateDevicePrivacy. Adding an entry uses that same
            // method.
            ApiClient.sendJson(userAccessToken, Endpoint.DEVICES_UPDATE_PRIVACY, paramList, requestJsonObj, this);
        } catch (ApiException e) {
            RequestRegistry.getInstance().remove(userAccessToken);
            e.printStackTrace();
        }
    }
    
    /**
     * Deletes a privacy entry from the specified device.
     * @param deviceId The device id.
     * @param privacyId The id of the privacy entry to be deleted.
     */
    void deletePrivacy(String userAccessToken, String deviceId, String privacyId,
                           PrivacyDeleteListener privacyDeleteListener) {
        // Both ids go in the path and no body is sent. On 200 the response handler only notifies
        // the listener; the cached privacy list is not changed there.
        try {
            String[] paramList = {deviceId, privacyId};
            PendingRequest pendingRequest = new PendingRequest(Endpoint.DEVICES_DELETE_PRIVACY,
                    privacyDeleteListener);
            pendingRequest.putExtra("deviceId", deviceId);
            RequestRegistry.getInstance().register(userAccessToken, pendingRequest);
            ApiClient.sendJson(userAccessToken, Endpoint.DEVICES_DELETE_PRIVACY, paramList, (JsonObject) null, this);
        } catch (ApiException e) {
            RequestRegistry.getInstance().remove(userAccessToken);
            e.printStackTrace();
        }
    }
    
    /**
     * Gets the user access list of the specified device.
     * @param deviceId The device id.
     */
    void requestUserAccessList(String userAccessToken, String deviceId,
                               UserAccessListListener userAccessListListener) {
        // The response handler reads the "userAccessList" array of the response and replaces the
        // cached device's user access list with it.
        try {
            String[] paramList = {deviceId};
            PendingRequest pendingRequest = new PendingRequest(Endpoint.DEVICES_GET_USER_ACCESS_LIST,
                    userAccessListListener);
            pendingRequest.putExtra("deviceId", deviceId);
            RequestRegistry.getInstance().register(userAccessToken, pendingRequest);
            ApiClient.sendJson(userAccessToken, Endpoint.DEVICES_GET_USER_ACCESS_LIST, paramList, (JsonObject) null,
                    this);
        } catch (ApiException e) {
            RequestRegistry.getInstance().remove(userAccessToken);
            e.printStackTrace();
        }
    }
    
    /**
     * Adds user access entry for the specified device.
     * @param deviceId The device id.
     * @param userAccessType The access type in DeviceAccessType object.
     */
    void addUserAccess(String userAccessToken, String deviceId,
                              DeviceAccessType userAccessType,
                              UserAccessAddListener userAccessAddListener) {
        // Builds the user access entry locally with the status fixed to "Active". The server call
        // and the later cache update both use this entry.
        try {
            String[] paramList = {deviceId};
            PendingRequest pendingRequest = new PendingRequest(Endpoint.DEVICES_ADD_USER_ACCESS,
                    userAccessAddListener);
            pendingRequest.putExtra("deviceId", deviceId);
            RequestRegistry.getInstance().register(userAccessToken, pendingRequest);
            
            UserAccess userAccess = new UserAccess();
            userAccess.setDeviceId(deviceId);
            userAccess.setAccessType(userAccessType);
            userAccess.setStatus("Active");
            
            JsonObject requestJsonObj = GsonFactory.getGson().toJsonTree(userAccess).getAsJsonObject();
            // The response handler caches the entry from this copy of what was sent.
            pendingRequest.putExtra("user_access_json_str", requestJsonObj.toString());
            ApiClient.sendJson(userAccessToken, Endpoint.DEVICES_ADD_USER_ACCESS, paramList,
                    requestJsonObj, this);
        } catch (ApiException e) {
            RequestRegistry.getInstance().remove(userAccessToken);
            e.printStackTrace();
        }
    }
    
    /**
     * Updates a user access entry (type) for the specified device.
     * @param deviceId The device id.
     * @param userAccess UserAccess object to be stored on the server.
     */
    void updateUserAccess(String userAccessToken, String deviceId, UserAccess userAccess,
                                 UserAccessUpdateListener userAccessUpdateListener) {
        try {
            // A null entry fails at once with code 0, before any registration, matching
            // updatePrivacy.
            if (userAccess == null) {
                if (userAccessUpdateListener != null) {
                    userAccessUpdateListener.onUserAccessUpdateFailed(0, null);
                }
                return;
            }
            String userAccessId = userAccess.getId();

            // The path carries the device id and then the entry's own id. On 200 the stored JSON
            // goes to the cached device's updateUserAccess, which adding an entry also uses.
            String[] paramList = {deviceId, userAccessId};
            PendingRequest pendingRequest = new PendingRequest(Endpoint.DEVICES_UPDATE_USER_ACCESS,
                    userAccessUpdateListener);
            pendingRequest.putExtra("deviceId", deviceId);
            RequestRegistry.getInstance().register(userAccessToken, pendingRequest);
            
            JsonObject requestJsonObj = GsonFactory.getGson().toJsonTree(userAccess).getAsJsonObject();
            // The response handler caches the entry from this copy of what was sent.
            pendingRequest.putExtra("user_access_json_str", requestJsonObj.toString());
            ApiClient.sendJson(userAccessToken, Endpoint.DEVICES_UPDATE_USER_ACCESS, paramList,
                    requestJsonObj, this);
        } catch (ApiException e) {
            RequestRegistry.getInstance().remove(userAccessToken);
            e.printStackTrace();
        }
    }
    
    /**
     * Deletes a user access entry from the specified device.
     * @param deviceId The device id.
     * @param userAccessId The id of the access entry to be deleted.
     */
    void deleteUserAccess(String userAccessToken, String deviceId, String userAccessId,
                                 UserAccessDeleteListener userAccessDeleteListener) {
        try {
            // On 200 only the listener hears of the deletion. The cached user access list is not
            // changed in the response handler.
            String[] paramList = {deviceId, userAccessId};
            PendingRequest pendingRequest = new PendingRequest(Endpoint.DEVICES_DELETE_USER_ACCESS,
                    userAccessDeleteListener);
            pendingRequest.putExtra("deviceId", deviceId);
            RequestRegistry.getInstance().register(userAccessToken, pendingRequest);
            ApiClient.sendJson(userAccessToken, Endpoint.DEVICES_DELETE_USER_ACCESS, paramList,
                    (JsonObject) null, this);
        } catch (ApiException e) {
            RequestRegistry.getInstance().remove(userAccessToken);
            e.printStackTrace();
        }
    }
    
    /**
     * Gets the user access list of all of the devices. This method then merges the retrieved user access lists to
     * the corresponding devices on the cached device list.
     */
    void requestUserAccessForAllDevices(String userAccessToken,
                                               UserAccessForAllDevicesListener userAccessForAllDevicesListener) {
        try {
            // No device id is involved. The response handler groups the returned entries by their
            // deviceId and assigns them to each of the user's own cached devices.
            PendingRequest pendingRequest = new PendingRequest(
                    Endpoint.DEVICES_GET_USER_ACCESS_FOR_ALL_DEVICES, userAccessForAllDevicesListener);
            RequestRegistry.getInstance().register(userAccessToken, pendingRequest);
            // Both the path parameters and the body are null, so the request carries no device
            // selection.
            ApiClient.sendJson(userAccessToken, Endpoint.DEVICES_GET_USER_ACCESS_FOR_ALL_DEVICES, (String[]) null,
                    (JsonObject) null, this);
        } catch (ApiException e) {
            RequestRegistry.getInstance().remove(userAccessToken);
            e.printStackTrace();
            // A failed send is reported with code 0 and a null error response.
            if (userAccessForAllDevicesListener != null) {
                userAccessForAllDevicesListener.onUserAccessForAllDevicesRetrievalFailed(0, null);
            }
        }
    }

    /**
     * Sends a user invitation request for the specified device.
     * @param deviceId The device id.
     * @param userInvitation UserInvitation object to be sent to the server.
     */
    void sendUserInvitation(String userAccessToken, String deviceId,
                            UserInvitation userInvitation,
                            UserInvitationListener userInvitationListener) {
        try {
            // No deviceId extra is stored: on 200 the response handler only calls
            // onUserInvitationSendSucceeded, with no arguments.
            PendingRequest pendingRequest = new PendingRequest(
                    Endpoint.DEVICES_SEND_USER_INVITATION, userInvitationListener);
            RequestRegistry.getInstance().register(userAccessToken, pendingRequest);

            // The whole UserInvitation object is serialized as the request body, and the device id
            // is passed separately as the path parameter.
            JsonObject requestJsonObj = GsonFactory.getGson().toJsonTree(userInvitation).getAsJsonObject();
            ApiClient.sendJson(userAccessToken, Endpoint.DEVICES_SEND_USER_INVITATION, new String[]{deviceId},
                    requestJsonObj, this);
        } catch (ApiException e) {
            RequestRegistry.getInstance().remove(userAccessToken);
            e.printStackTrace();
        }
    }

    /**
     * Gets the invitation list of all of the devices. This method then merges the retrieved invitation lists to
     * the corresponding devices on the cached device list.
     */
    void requestInvitationListForAllDevices(String userAccessToken,
                                            InvitationListForAllDevicesListener invitationListForAllDevicesListener) {
        try {
            // The response handler appends each returned invitation to the cached device named by
            // that invitation's deviceId. Invitations for devices that are not cached are dropped.
            PendingRequest pendingRequest = new PendingRequest(
                    Endpoint.DEVICES_GET_USER_INVITATION_FOR_ALL_DEVICES, invitationListForAllDevicesListener);
            RequestRegistry.getInstance().register(userAccessToken, pendingRequest);
            ApiClient.sendJson(userAccessToken, Endpoint.DEVICES_GET_USER_INVITATION_FOR_ALL_DEVICES,
                    (String[]) null, (JsonObject) null, this);
        } catch (ApiException e) {
            RequestRegistry.getInstance().remove(userAccessToken);
            e.printStackTrace();
        }
    }

    /**
     * Gets the firmware info of the specified device. This method depends on the device list cache.
     * @param userAccessToken The user access token of the current user.
     * @param deviceId The device id.
     */
    void requestFirmwareInfo(String userAccessToken, String deviceId,
                                             FirmwareInfoListener firmwareInfoListener) {
        try {
            // The deviceId extra lets the DEVICES_RETRIEVE_FIRMWARE_INFO branch attach the parsed
            // FirmwareInfo to the cached device and set its firmware status.
            PendingRequest pendingRequest = new PendingRequest(Endpoint.DEVICES_RETRIEVE_FIRMWARE_INFO, firmwareInfoListener);
            pendingRequest.putExtra("deviceId", deviceId);
            RequestRegistry.getInstance().register(userAccessToken, pendingRequest);
            ApiClient.sendJson(userAccessToken, Endpoint.DEVICES_RETRIEVE_FIRMWARE_INFO, new String[]{deviceId}, (JsonObject) null, this);
        } catch (ApiException e) {
            RequestRegistry.getInstance().remove(userAccessToken);
            e.printStackTrace();
        }
    }

    /**
     * Gson target for the device list response, used only by mergeDeviceItems. Its items are
     * deserialized as DeviceInfo, which is why mergeDeviceItems can cast each item back to
     * DeviceInfo.
     */
    private class DeviceListResponse {
        @Expose
        @SerializedName("items")
        private List<DeviceInfo> items;

        /**
         * No bounds or null check is made here; callers must stay below size(), which is 0 when
         * items is null.
         */
        Device getItem(int i) {
            return items.get(i);
        }

        /**
         * Returns 0 for a missing list, so a response whose "items" is JSON null runs the merge
         * loop zero times instead of throwing.
         */
        int size() {
            return items == null ? 0 : items.size();
        }
    }

    /**
     * Merges each device of a full list response into the cache, keyed by alias. A device already
     * cached and marked parsed keeps its object and takes only selected fields from the new data.
     * Any other device is marked parsed and added whole. This runs on the AsyncTask background
     * thread started by the DEVICES_LIST branch.
     */
    private void mergeDeviceItems(JsonObject jsonObject) {
        // Does nothing unless the response has an "items" key, so an error-shaped body leaves the
        // cache unchanged.
        if (jsonObject != null && jsonObject.has("items")) {
            DeviceListResponse deviceListResponse = GsonFactory.getGson().fromJson(jsonObject, DeviceListResponse.class);
            if (deviceListResponse != null) {
                for (int i = 0; i < deviceListResponse.size(); i++) {
                    DeviceInfo deviceInfo = (DeviceInfo) deviceListResponse.getItem(i);
                    String deviceAlias = null;
                    if (deviceInfo != null) {
                        deviceAlias = deviceInfo.getDeviceAlias();
                    }
                    // Each item has its own try, so an exception while merging one device is
                    // printed and the loop goes on with the next item.
                    try {
                        // Items with a null alias, including null items, are skipped: they are
                        // neither merged nor added.
                        if (deviceAlias != null) {
                            DeviceInfo existingExtendedDevice = (DeviceInfo)
                                    DevicesManager.getInstance().getOriginalDeviceByAlias(
                                    deviceAlias);
                            // Only a device already cached and already parsed takes the refresh
                            // path. A device that is not cached, or is cached but not parsed, is
                            // replaced by the incoming object in the else branch.
                            if (existingExtendedDevice != null && existingExtendedDevice.isDeviceInfoParsed()) {
                                // only update the capabilities and a few settings of the already parsed device
                                if (existingExtendedDevice.getCapabilities() != null) {
                                    // The refresh below runs only when the cached device has
                                    // capabilities. With null capabilities, the cached device is
                                    // left exactly as it was.
                                    if (existingExtendedDevice.getCapabilities().getCamCapabilities() != null) {
                                        // update the items we need from the previous cam Capabilities
                                        CamCapabilities camCapabilities = deviceInfo.getCapabilities().getCamCapabilities();
                                        camCapabilities.setFpsAutoAdjustable(existingExtendedDevice.getCapabilities().getCamCapabilities().isFpsAutoAdjustable());
                                        camCapabilities.setQualityAutoAdjustable(existingExtendedDevice.getCapabilities().getCamCapabilities().isQualityAutoAdjustable());
                                        camCapabilities.setResolutionAutoAdjustable(existingExtendedDevice.getCapabilities().getCamCapabilities().isResolutionAutoAdjustable());
                                        camCapabilities.addRotations(existingExtendedDevice.getCapabilities().getCamCapabilities().getRotationList());
                                        camCapabilities.setP2PDirectSupported(existingExtendedDevice.getCapabilities().getCamCapabilities().isP2PDirectSupported());
                                    }

                                    // The incoming capabilities object, with the carried-over cam
                                    // values, replaces the cached one wholesale.
                                    existingExtendedDevice.setCapabilities(deviceInfo.getCapabilities());

                                    // there are some settings that we need
                                    Sharing existingSharingSettings = existingExtendedDevice.getSettings().getSharing();
                                    // If the cached device has no sharing settings, it takes the
                                    // incoming ones whole. Otherwise only the hidden flag is
                                    // copied over, and every other cached sharing field stays.
                                    if (existingSharingSettings == null) {
                                        existingExtendedDevice.getSettings().setSharing(
                                                deviceInfo.getSettings().getSharing());
                                    }
                                    else {
                                        Sharing lightweightSharingSettings = deviceInfo.getSettings().getSharing();
                                        if (lightweightSharingSettings != null) {
                                            existingSharingSettings.setHidden(lightweightSharingSettings.isHidden());
                                        }
                                    }

                                    // update resolution
                                    String currentOriginalResolution =
                                            deviceInfo.getSettings().getCamSettings().getResolutionId();
                                    // The cached resolution is overwritten by the incoming
                                    // resolution id, so this one cam setting always follows the
                                    // latest list response.
                                    existingExtendedDevice.getSettings().getCamSettings()
                                            .setResolution(currentOriginalResolution);
                                }
                            }
                            else {
                                // Marking the item as parsed before adding it means the next list
                                // response carrying this alias takes the refresh path above
                                // instead of replacing the device again.
                                deviceInfo.setDeviceInfoParsed();
                                DevicesManager.getInstance().addDevice(deviceInfo, deviceInfo.isMyDevice());
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
    
    /**
     * The NewApi lint warning is suppressed because executeOnExecutor is used below; the call is
     * guarded by the SDK version check.
     */
    @SuppressLint("NewApi")
    @Override
    public void onResponseReceived(String userAccessToken, JsonServerResponse response) {
        // The pending request is taken out before anything else, so each registration is consumed
        // by exactly one response. A response that arrives with nothing registered for its token,
        // or with a null type, is ignored.
        PendingRequest request = RequestRegistry.getInstance().remove(userAccessToken);
        if (response != null && request != null && request.getType() != null) {
            final int responseCode = response.getResponseCode();
            switch (request.getType()) {
                case DEVICES_LIST: {
                    // The apiSubType extra separates the lightweight and full list requests, which
                    // share the DEVICES_LIST endpoint type.
                    String apiSubType = request.getExtra("apiSubType");
                    if (apiSubType != null && apiSubType.equals("lightweight")) {
                        // For the lightweight list, the raw JSON goes to the listener on 200 and
                        // the cache is not touched.
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            if (request.getListener() != null) {
                                ((OnDevicesLightweightInfoRetrievalFinishedListener) request.getListener())
                                        .onDevicesLightweightInfoRetrievalSucceeded(response.getJson());
                            }
                        } else {
                            // Any non-200 code is parsed into an ErrorResponse from the body and
                            // passed on with the code.
                            ErrorResponse errorResponse = GsonFactory.getGson().fromJson(response.getJson(), ErrorResponse.class);

                            if (request.getListener() != null) {
                                ((OnDevicesLightweightInfoRetrievalFinishedListener) request.getListener()).onDevicesLightweightInfoRetrievalFailed(responseCode, errorResponse);
                            }
                        }
                    } else {
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            // merge the devices in the background, then notify on the main thread
                            AsyncTask<Void, Void, Void> mergeDeviceItemsTask = new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... params) {
                                    // Reads the response parameter captured by the anonymous
                                    // class, which works because the parameter is never reassigned
                                    // in this method.
                                    mergeDeviceItems(response.getJson());

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    notifySucceeded(aVoid);
                                }

                                protected void notifySucceeded(Void aVoid) {
                                    if (request.getListener() != null) {
                                        ((DeviceListListener) request.getListener()).onDeviceListRetrievalSucceeded();
                                    }
                                }
                            };

                            // From Honeycomb on, plain execute() runs tasks one after another on a
                            // serial executor. The thread pool executor lets this merge run
                            // alongside other AsyncTasks.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                mergeDeviceItemsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                mergeDeviceItemsTask.execute();
                            }
                        } else {
                            ErrorResponse errorResponse = GsonFactory.getGson().fromJson(response.getJson(), ErrorResponse.class);

                            if (request.getListener() != null) {
                                ((DeviceListListener) request.getListener()).onDeviceListRetrievalFailed(responseCode, errorResponse);
                            }
                        }
                    }
                    break;
                }
                case DEVICES_SERVICE_INFO:
                    // The device id is read before the status check, so both the success and the
                    // failure callbacks report it.
                    final String deviceIdOfService = request.getExtra("deviceId");
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        if (deviceIdOfService != null) {
                            final DeviceInfo device =
                                    (DeviceInfo) DevicesManager.getInstance().getDeviceById(deviceIdOfService);
                            JsonObject responseJsonObject = response.getJson();
                            // With no cached device or no JSON, nothing is stored, but the
                            // listener still hears success below.
                            if (device != null && responseJsonObject != null) {
                                LogUtils.println("device info from REST API: \n" + response.getResponse());

                                try {
                                    // Reads cap.cam.motionService and settings.cam.motionService
                                    // from the response. If any level is missing, getAsJsonObject
                                    // returns null, and the next call throws into the catch below.
                                    JsonObject motionCapabilitiesJsonObj =
                                            responseJsonObject.getAsJsonObject("cap").getAsJsonObject("cam").getAsJsonObject("motionService");
                                    JsonObject motionSettingsJsonObj =
                                            responseJsonObject.getAsJsonObject("settings").getAsJsonObject("cam").getAsJsonObject("motionService");

                                    DeviceServiceCapabilitiesSimple motionCapabilities = GsonFactory.getGson()
                                            .fromJson(motionCapabilitiesJsonObj, DeviceServiceCapabilitiesSimple.class);
                                    DeviceServiceSettings motionSettings = GsonFactory.getGson()
                                            .fromJson(motionSettingsJsonObj, DeviceServiceSettings.class);

                                    // The cached device must already have capabilities with cam
                                    // capabilities, and settings with cam settings; a null at any
                                    // step lands in the catch as a failure.
                                    device.getCapabilities().getCamCapabilities()
                                            .setMotionServiceCapabilities(motionCapabilities);
                                    device.getSettings().getCamSettings()
                                            .setMotionServiceSettings(motionSettings);

                                    // The updated device is stored back in the cache with true as
                                    // the second argument, as in the other response branches.
                                    DevicesManager.getInstance().addDevice(device, true);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    if (request.getListener() != null) {
                                        ((ServiceInfoListener) request.getListener())
                                                .onServiceInfoFailed(deviceIdOfService, 0, null);
                                    }
                                    // The break leaves the switch, so the success callback below
                                    // is skipped once the failure has been reported.
                                    break;
                                }
                            }
                        }
                        if (request.getListener() != null) {
                            ((ServiceInfoListener) request.getListener())
                                    .onServiceInfoRetrievalSucceeded(deviceIdOfService);
                        }
                    } else {
                        final ErrorResponse errorResponse =
                                GsonFactory.getGson().fromJson(response.getJson(), ErrorResponse.class);
                        if (request.getListener() != null) {
                            ((ServiceInfoListener) request.getListener()).onServiceInfoFailed(
                                    deviceIdOfService, responseCode, errorResponse);
                        }
                    }
                    break;
                // Parses the whole response as DeviceCapabilities on a new thread and stores it on
                // the cached device. None of the request methods in this class register this
                // endpoint type.
                case DEVICES_CAPABILITIES:
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        final String deviceId = request.getExtra("deviceId");
                        if (deviceId != null) {
                            final DeviceInfo device = (DeviceInfo) DevicesManager.getInstance().getDeviceById(deviceId);
                            if (device != null && response.getJson() != null) {
                                Thread t = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        LogUtils.println("device capabilities from REST API: \n" + response.getResponse());

                                        // The whole response body is the capabilities object; it
                                        // is not nested under a key.
                                        DeviceCapabilities deviceCapabilities = GsonFactory.getGson().fromJson(response.getJson(), DeviceCapabilities.class);
                                        // keep the previous wifi extend capabilities if the response has none
                                        if (deviceCapabilities != null && deviceCapabilities.getWifiExtendCapabilities() == null) {
                                            if (device.getCapabilities() != null &&
                                                    device.getCapabilities().getWifiExtendCapabilities() != null) {
                                                deviceCapabilities.setWifiExtendCapabilities(device.getCapabilities().getWifiExtendCapabilities());
                                            }
                                        }
                                        LogUtils.println("device capabilities in JSON from object: \n" + GsonFactory.getGson().toJson(deviceCapabilities));

                                        // assign result to object
                                        device.setCapabilities(deviceCapabilities);

                                        // Once the capabilities are assigned, the device is stored
                                        // back from this worker thread.
                                        DevicesManager.getInstance().addDevice(device, true);
                                    }
                                });
                                t.start();
                            }
                        }
                        // The listener is called right after the thread is started and does not
                        // wait for it, so the capabilities may not be stored yet when the callback
                        // runs.
                        if (request.getListener() != null) {
                            ((CapabilitiesListener) request.getListener()).onCapabilitiesRetrievalSucceeded();
                        }
                    } else {
                        // This failure callback takes no code or error response, so an error body
                        // is not parsed here.
                        if (request.getListener() != null) {
                            ((CapabilitiesListener) request.getListener()).onCapabilitiesRetrievalFailed();
                        }
                    }
                    break;
                case DEVICES_SERVICE_CAPABILITIES:
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        final String deviceId = request.getExtra("deviceId");
                        if (deviceId != null) {
                            // Only cam.motionService of the response is read. A missing key or a
                            // null in the device's capability chain throws into the catch, which
                            // only prints.
                            DeviceInfo device = (DeviceInfo) DevicesManager.getInstance().getDeviceById(deviceId);
                            JsonObject responseJsonObject = response.getJson();
                            if (device != null && responseJsonObject != null) {
                                LogUtils.println("device capabilities from REST API: \n" + response.getResponse());

                                try {
                                    JsonObject motionCapabilitiesJsonObj =
                                            responseJsonObject.getAsJsonObject("cam").getAsJsonObject("motionService");

                                    DeviceServiceCapabilitiesSimple motionCapabilities = GsonFactory.getGson()
                                            .fromJson(motionCapabilitiesJsonObj, DeviceServiceCapabilitiesSimple.class);

                                    device.getCapabilities().getCamCapabilities()
                                            .setMotionServiceCapabilities(motionCapabilities);

                                    DevicesManager.getInstance().addDevice(device, true);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // Success is reported even when the device was not cached or the parse
                        // failed, because the catch above does not leave the switch.
                        if (request.getListener() != null) {
                            ((ServiceCapabilitiesListener) request.getListener()).onServiceCapabilitiesRetrievalSucceeded();
                        }
                    } else {
                        if (request.getListener() != null) {
                            ((ServiceCapabilitiesListener) request.getListener()).onServiceCapabilitiesRetrievalFailed();
                        }
                    }
                    break;
                case DEVICES_UPDATE:
                    // The view state and device update paths share this endpoint. The apiSubType
                    // extra decides which listener interface the stored listener is cast to, so it
                    // must match the type registered by the request method.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        LogUtils.println("===== device updated!");
                        final String deviceId = request.getExtra("deviceId");
                        String apiSubType = request.getExtra("apiSubType");
                        if (request.getListener() != null) {
                            // Only the exact value "viewState" selects the view state listener; a
                            // request without the extra is treated as a plain device update.
                            if (apiSubType != null && apiSubType.equals("viewState")) {
                                ((ViewStateUpdateListener) request.getListener()).onViewStateUpdateSucceeded(deviceId);
                            }
                            else {
                                ((DeviceUpdateListener) request.getListener()).onDeviceUpdated(deviceId);
                            }
                        }
                    } else {
                        final ErrorResponse errorResponse =
                                GsonFactory.getGson().fromJson(response.getJson(), ErrorResponse.class);
                        // The failure path repeats the same apiSubType choice, so each listener
                        // gets the failure method of its own interface.
                        String apiSubType = request.getExtra("apiSubType");
                        if (request.getListener() != null) {
                            if (apiSubType != null && apiSubType.equals("viewState")) {
                                ((ViewStateUpdateListener) request.getListener())
                                        .onViewStateUpdateFailed(responseCode, errorResponse);
                            }
                            else {
                                ((DeviceUpdateListener) request.getListener()).onDeviceUpdateFailed(responseCode, errorResponse);
                            }
                        }
                    }
                    break;
                case DEVICES_GET_SETTINGS:
                    final String deviceIdOfSettings = request.getExtra("deviceId");
                    // A 200 without a deviceId extra goes to the outer else and is reported as a
                    // failure.
                    if (responseCode == HttpURLConnection.HTTP_OK && deviceIdOfSettings != null) {
                        final DeviceInfo device =
                                (DeviceInfo) DevicesManager.getInstance().getDeviceById(deviceIdOfSettings);

                        // A 200 is also reported as a failure when the device is not cached or the
                        // body is not JSON, because there is nothing to attach the settings to.
                        if (device != null && response.getJson() != null) {
                            LogUtils.println("device settings from REST API: \n" + response.getResponse());

                            // The parsed settings replace the device's whole settings object, not
                            // just some of its fields.
                            DeviceSettings deviceSettings = GsonFactory.getGson().fromJson(response.getJson(), DeviceSettings.class);
                            LogUtils.println("device settings in JSON from object: \n" + GsonFactory.getGson().toJson(deviceSettings));

                            // set the object
                            device.setSettings(deviceSettings);

                            // add the device
                            DevicesManager.getInstance().addDevice(device, true);

                            // The listener gets both the id and the new settings object, which is
                            // the same object now held by the cached device.
                            if (request.getListener() != null) {
                                ((SettingsRetrievalListener) request.getListener())
                                        .onSettingsRetrievalSucceeded(deviceIdOfSettings, deviceSettings);
                            }
                        }
                        else {
                            if (request.getListener() != null) {
                                ((SettingsRetrievalListener) request.getListener())
                                        .onSettingsRetrievalFailed();
                            }
                        }
                    }
                    else {
                        if (request.getListener() != null) {
                            ((SettingsRetrievalListener) request.getListener())
                                    .onSettingsRetrievalFailed();
                        }
                    }

                    break;
                case DEVICES_FIRMWARE_UPGRADE: {
                    String deviceId = request.getExtra("deviceId");
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        LogUtils.println("=========== firmware upgrade succeeded!");
                        // On 200 the cached original device, if there is one, is marked as having
                        // a firmware update in progress. The listener is called whether or not the
                        // device was found.
                        Device upgradedDevice = DevicesManager.getInstance().getOriginalDeviceById(deviceId);
                        if (upgradedDevice != null) {
                            upgradedDevice.getStatus().setFirmwareUpdateInProgress(true);
                        }

                        if (request.getListener() != null) {
                            ((FirmwareUpgradeListener) request.getListener()).onFirmwareUpgradeSucceeded(deviceId);
                        }
                    } else {
                        final ErrorResponse errorResponse =
                                GsonFactory.getGson().fromJson(response.getJson(), ErrorResponse.class);
                        if (request.getListener() != null) {
                            ((FirmwareUpgradeListener) request.getListener()).onFirmwareUpgradeFailed(
                                    deviceId, responseCode, errorResponse
                            );
                        }

                        LogUtils.println("=========== firmware upgrade Failed! responseCode = " + responseCode);
                    }
                    break;
                }
                case DEVICES_DELETE_DEVICE:
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        String deviceToBeDeletedId = request.getExtra("deviceId");
                        // removeDevice takes an alias, so the device is first looked up by the id
                        // stored in the extras. If it is no longer cached, nothing is removed, and
                        // success is still reported.
                        Device deletedDevice = DevicesManager.getInstance().getDeviceById(deviceToBeDeletedId);
                        if (deletedDevice != null) {
                            DevicesManager.getInstance().removeDevice(deletedDevice.getDeviceAlias());
                        }

                        if (request.getListener() != null) {
                            ((DeviceDeleteListener) request.getListener()).onDeviceDeleteSucceeded();
                        }
                    } else {
                        final ErrorResponse errorResponse =
                                GsonFactory.getGson().fromJson(response.getJson(), ErrorResponse.class);
                        if (request.getListener() != null) {
                            ((DeviceDeleteListener) request.getListener()).onDeviceDeleteFailed(
                                    responseCode, errorResponse
                            );
                        }

                    }
                    break;
                case DEVICES_CAM_FRAME:
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        byte[] rawImageBytes = null;
                        // Bytes are passed on only when ApiClient produced a BinaryResponse. Any
                        // other 200 response reaches the listener with null.
                        if (response instanceof BinaryResponse) {
                            rawImageBytes = ((BinaryResponse) response).getData();
                        }
                        if (request.getListener() != null) {
                            ((CameraFrameRetrievalListener) request.getListener())
                                    .onCameraFrameRetrievalSucceeded(rawImageBytes);
                        }
                    }
                    else {
                        final ErrorResponse errorResponse =
                                GsonFactory.getGson().fromJson(response.getJson(), ErrorResponse.class);
                        if (request.getListener() != null) {
                            ((CameraFrameRetrievalListener) request.getListener())
                                    .onCameraFrameRetrievalFailed(
                                    responseCode, errorResponse
                            );
                        }
                    }
                    break;
                case DEVICES_PLAY_AUDIO_TRACK:
                    // The only result this handler reports is STARTED, taken from the HTTP 200
                    // alone.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        String audioTrackPlayDeviceId = request.getExtra("deviceId");

                        // a 200 response from this endpoint is reported as a started playback
                        if (request.getListener() != null) {
                            ((AudioTrackStatusListener) request.getListener())
                                    .onAudioTrackStatusChanged(audioTrackPlayDeviceId,
                                                                AudioTrackStatus.STARTED);
                        }
                    }
                    else {
                        final ErrorResponse errorResponse =
                                GsonFactory.getGson().fromJson(response.getJson(), ErrorResponse.class);
                        if (request.getListener() != null) {
                            ((AudioTrackStatusListener) request.getListener())
                                    .onAudioTrackStatusChangeFailed(
                                            responseCode, errorResponse
                            );
                        }

                    }
                   break;
                case DEVICES_GET_AUDIO_TRACK_LIST:
                    // Parses the "items" array into a list of AudioTrack and sets it on the cached
                    // device. Success is reported even if "items" was missing and nothing was
                    // stored.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        String trackListDeviceId = request.getExtra("deviceId");
                        JsonObject responseJsonObject = response.getJson();
                        
                        // The TypeToken subclass keeps the generic element type, which Gson needs
                        // to build AudioTrack objects rather than untyped maps.
                        Type audioTrackListType = new TypeToken<ArrayList<AudioTrack>>(){}.getType();
                        List<AudioTrack> audioTrackList = null;
                        if (responseJsonObject != null && responseJsonObject.get("items") != null) {
                            audioTrackList = GsonFactory.getGson().fromJson(responseJsonObject.get("items"),
                                                                            audioTrackListType);
                            DeviceInfo device = (DeviceInfo)
                                    DevicesManager.getInstance().getOriginalDeviceById(trackListDeviceId);
                            if (device != null) {
                                // The parsed list replaces the device's track list; an empty
                                // "items" array leaves the device with an empty list.
                                device.setAudioTrackList(audioTrackList);
                            }
                        }
                        
                        if (request.getListener() != null) {
                            ((AudioTrackListListener) request.getListener())
                                    .onAudioTrackListRetrievalSucceeded(trackListDeviceId);
                        }
                    }
                    else {
                        final ErrorResponse errorResponse =
                                GsonFactory.getGson().fromJson(response.getJson(), ErrorResponse.class);
                        if (request.getListener() != null) {
                            ((AudioTrackListListener) request.getListener())
                                    .onAudioTrackListRetrievalFailed(
                                            responseCode, errorResponse
                            );
                        }

                    }
                   break;
                case DEVICES_GET_PRIVACY_LIST:
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        String devicePrivacyIdForPrivacyListRetrieval = request.getExtra("deviceId");
                        JsonObject responseJsonObject = response.getJson();

                        Type devicePrivacyListType = new TypeToken<ArrayList<DevicePrivacy>>() {
                        }.getType();
                        List<DevicePrivacy> devicePrivacyList = null;
                        // The privacy list is read from the "privacyList" key, not "items" as in
                        // the other list responses.
                        if (responseJsonObject != null && responseJsonObject.get("privacyList") != null) {
                            devicePrivacyList = GsonFactory
                                    .getGson().fromJson(responseJsonObject.get("privacyList"), devicePrivacyListType);
                            DeviceInfo device = (DeviceInfo) DevicesManager.getInstance()
                                    .getOriginalDeviceById(devicePrivacyIdForPrivacyListRetrieval);
                            if (device != null) {
                                device.setDevicePrivacyList(devicePrivacyList);
                            }
                        }

                        // Each entry's privacy level is logged; nothing else is done with the list
                        // here.
                        if (devicePrivacyList != null) {
                            for (DevicePrivacy devicePrivacy : devicePrivacyList) {
                                LogUtils.println("------ privacy level: " + devicePrivacy.getPrivacyLevel());
                            }
                        }

                        if (request.getListener() != null) {
                            ((PrivacyListListener) request.getListener())
                                    .onPrivacyListRetrievalSucceeded(devicePrivacyIdForPrivacyListRetrieval);
                        }
                    }
                    else {
                        final ErrorResponse errorResponse =
                                GsonFactory.getGson().fromJson(response.getJson(), ErrorResponse.class);
                        if (request.getListener() != null) {
                            ((PrivacyListListener) request.getListener())
                                    .onPrivacyListRetrievalFailed(
                                            responseCode, errorResponse
                            );
                        }

                    }
                   break;
                case DEVICES_ADD_PRIVACY:
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        String devicePrivacyIdForAdd = request.getExtra("deviceId");

                        // The cached entry is rebuilt from the JSON stored when the request was
                        // sent, not from the response body.
                        String devicePrivacyJsonStrForAdd = request.getExtra("privacy_json_str");

                        if (devicePrivacyJsonStrForAdd != null) {
                            DevicePrivacy addedDevicePrivacy = GsonFactory.getGson().fromJson(devicePrivacyJsonStrForAdd, DevicePrivacy.class);
                            if (addedDevicePrivacy != null) {
                                DeviceInfo deviceInfo = (DeviceInfo) DevicesManager.getInstance()
                                        .getOriginalDeviceById(devicePrivacyIdForAdd);
                                if (deviceInfo != null) {
                                    // The device's updateDevicePrivacy takes the rebuilt entry,
                                    // the same method the update branch uses.
                                    deviceInfo.updateDevicePrivacy(addedDevicePrivacy);
                                }
                            }
                        }
                        if (request.getListener() != null) {
                            ((PrivacyAddListener) request.getListener())
                                    .onPrivacyAddSucceeded(devicePrivacyIdForAdd);
                        }
                    }
                    else {
                        final ErrorResponse errorResponse =
                                GsonFactory.getGson().fromJson(response.getJson(), ErrorResponse.class);
                        if (request.getListener() != null) {
                            ((PrivacyAddListener) request.getListener())
                                    .onPrivacyAddFailed(
                                            responseCode, errorResponse
                            );
                        }
                    }
                   break;
                case DEVICES_UPDATE_PRIVACY:
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        String devicePrivacyIdForUpdate = request.getExtra("deviceId");

                        String devicePrivacyJsonStrForUpdate = request.getExtra("privacy_json_str");

                        if (devicePrivacyJsonStrForUpdate != null) {
                            // As with adding, the stored request JSON is parsed back and applied
                            // to the cached device, and the listener gets the device id.
                            DevicePrivacy updatedDevicePrivacy = GsonFactory.getGson().fromJson(devicePrivacyJsonStrForUpdate, DevicePrivacy.class);
                            if (updatedDevicePrivacy != null) {
                                DeviceInfo deviceInfo = (DeviceInfo) DevicesManager.getInstance()
                                        .getOriginalDeviceById(devicePrivacyIdForUpdate);
                                if (deviceInfo != null) {
                                    deviceInfo.updateDevicePrivacy(updatedDevicePrivacy);
                                }
                            }
                        }

                        if (request.getListener() != null) {
                            ((PrivacyUpdateListener) request.getListener())
                                    .onPrivacyUpdateSucceeded(devicePrivacyIdForUpdate);
                        }
                    }
                    else {
                        final ErrorResponse errorResponse =
                                GsonFactory.getGson().fromJson(response.getJson(), ErrorResponse.class);
                        if (request.getListener() != null) {
                            ((PrivacyUpdateListener) request.getListener())
                                    .onPrivacyUpdateFailed(
                                            responseCode, errorResponse
                            );
                        }
                    }
                   break;
                case DEVICES_DELETE_PRIVACY:
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        // Only the listener is told of the deletion; the cached privacy list is
                        // left as it is.
                        String devicePrivacyIdForDelete = request.getExtra("deviceId");
                        if (request.getListener() != null) {
                            ((PrivacyDeleteListener) request.getListener())
                                    .onPrivacyDeleteSucceeded(devicePrivacyIdForDelete);
                        }
                    }
                    else {
                        final ErrorResponse errorResponse =
                                GsonFactory.getGson().fromJson(response.getJson(), ErrorResponse.class);
                        if (request.getListener() != null) {
                            ((PrivacyDeleteListener) request.getListener())
                                    .onPrivacyDeleteFailed(
                                            responseCode, errorResponse
                            );
                        }
                    }
                   break;
               case DEVICES_GET_USER_ACCESS_LIST:
                   if (responseCode == HttpURLConnection.HTTP_OK) {
                       String deviceIdForUserAccessListRetrieval = request.getExtra("deviceId");
                       JsonObject responseJsonObject = response.getJson();

                       Type deviceUserAccessListType = new TypeToken<ArrayList<UserAccess>>() {
                       }.getType();
                       List<UserAccess> deviceUserAccessList = null;
                       // The list is read from "userAccessList". The parsed list replaces the
                       // cached device's user access list.
                       if (responseJsonObject != null && responseJsonObject.get("userAccessList") != null) {
                           deviceUserAccessList = GsonFactory
                                   .getGson().fromJson(responseJsonObject.get("userAccessList"),
                                   deviceUserAccessListType);
                           DeviceInfo device = (DeviceInfo) DevicesManager.getInstance()
                                   .getOriginalDeviceById(deviceIdForUserAccessListRetrieval);
                           if (device != null) {
                               device.setUserAccessList(deviceUserAccessList);
                           }
                       }

                       // Each entry's access type is logged; nothing else is done with the list
                       // here.
                       if (deviceUserAccessList != null) {
                           for (UserAccess userAccess : deviceUserAccessList) {
                               LogUtils.println("------ user access type: " + userAccess.getAccessType());
                           }
                       }

                       if (request.getListener() != null) {
                           ((UserAccessListListener) request.getListener())
                                   .onUserAccessListRetrievalSucceeded(deviceIdForUserAccessListRetrieval);
                       }
                   }
                   else {
                       final ErrorResponse errorResponse =
                               GsonFactory.getGson().fromJson(response.getJson(), ErrorResponse.class);
                       if (request.getListener() != null) {
                           ((UserAccessListListener) request.getListener())
                                   .onUserAccessListRetrievalFailed(
                                           responseCode, errorResponse
                           );
                       }

                   }
                  break;
                case DEVICES_ADD_USER_ACCESS:
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        String deviceIdForAdd = request.getExtra("deviceId");

                        String deviceUserAccessJsonStrForAdd = request.getExtra("user_access_json_str");

                        if (deviceUserAccessJsonStrForAdd != null) {
                            // The cached entry is rebuilt from the JSON stored at send time and
                            // passed to the device's updateUserAccess.
                            UserAccess addedUserAccess = GsonFactory.getGson().fromJson(deviceUserAccessJsonStrForAdd, UserAccess.class);
                            if (addedUserAccess != null) {
                                DeviceInfo deviceInfo = (DeviceInfo) DevicesManager.getInstance()
                                        .getOriginalDeviceById(deviceIdForAdd);
                                if (deviceInfo != null) {
                                    deviceInfo.updateUserAccess(addedUserAccess);
                                }
                            }
                        }
                        if (request.getListener() != null) {
                            ((UserAccessAddListener) request.getListener())
                                    .onUserAccessAddSucceeded(deviceIdForAdd);
                        }
                    }
                    else {
                        final ErrorResponse errorResponse =
                                GsonFactory.getGson().fromJson(response.getJson(), ErrorResponse.class);
                        if (request.getListener() != null) {
                            ((UserAccessAddListener) request.getListener())
                                    .onUserAccessAddFailed(
                                            responseCode, errorResponse
                            );
                        }
                    }
                    break;
                case DEVICES_UPDATE_USER_ACCESS:
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        String deviceIdForUpdate = request.getExtra("deviceId");

                        String deviceUserAccessJsonStrForUpdate = request.getExtra("user_access_json_str");

                        if (deviceUserAccessJsonStrForUpdate != null) {
                            // Same flow as adding: the stored request JSON becomes the entry
                            // applied to the cached device.
                            UserAccess updatedUserAccess = GsonFactory.getGson().fromJson(deviceUserAccessJsonStrForUpdate, UserAccess.class);
                            if (updatedUserAccess != null) {
                                DeviceInfo deviceInfo = (DeviceInfo) DevicesManager.getInstance()
                                        .getOriginalDeviceById(deviceIdForUpdate);
                                if (deviceInfo != null) {
                                    deviceInfo.updateUserAccess(updatedUserAccess);
                                }
                            }
                        }

                        if (request.getListener() != null) {
                            ((UserAccessUpdateListener) request.getListener())
                                    .onUserAccessUpdateSucceeded(deviceIdForUpdate);
                        }
                    }
                    else {
                        final ErrorResponse errorResponse =
                                GsonFactory.getGson().fromJson(response.getJson(), ErrorResponse.class);
                        if (request.getListener() != null) {
                            ((UserAccessUpdateListener) request.getListener())
                                    .onUserAccessUpdateFailed(
                                            responseCode, errorResponse
                            );
                        }
                    }
                    break;
                case DEVICES_DELETE_USER_ACCESS:
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        // The listener gets the device id from the extras. The cached user access
                        // list is not changed in this branch.
                        String deviceIdForDelete = request.getExtra("deviceId");
                        if (request.getListener() != null) {
                            ((UserAccessDeleteListener) request.getListener())
                                    .onUserAccessDeleteSucceeded(deviceIdForDelete);
                        }
                    }
                    else {
                        final ErrorResponse errorResponse =
                                GsonFactory.getGson().fromJson(response.getJson(), ErrorResponse.class);
                        if (request.getListener() != null) {
                            ((UserAccessDeleteListener) request.getListener())
                                    .onUserAccessDeleteFailed(
                                            responseCode, errorResponse
                            );
                        }
                    }
                    break;
                case DEVICES_GET_USER_ACCESS_FOR_ALL_DEVICES:
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        JsonObject responseJsonObject = response.getJson();

                        Type deviceUserAccessListType = new TypeToken<ArrayList<UserAccess>>() {
                        }.getType();
                        List<UserAccess> deviceUserAccessList = null;
                        // If the response has no "items", the list stays null, the grouping and
                        // assignment below are skipped, and the cached lists keep their old
                        // values.
                        if (responseJsonObject != null && responseJsonObject.get("items") != null) {
                            deviceUserAccessList = GsonFactory.getGson()
                                    .fromJson(responseJsonObject.get("items"), deviceUserAccessListType);
                        }

                        // organise the user accesses according to deviceId on a map
                        HashMap<String, List<UserAccess>> groupedUserAccessesMap = new HashMap<String, List<UserAccess>>();
                        // Groups the entries by deviceId, creating each list on first sight of an
                        // id. For example, items for devices A, B and A give A two entries and B
                        // one; a third own device C finds no entry in the map.
                        if (deviceUserAccessList != null) {
                            for (UserAccess userAccess : deviceUserAccessList) {
                                if (userAccess != null) {
                                    String deviceId = userAccess.getDeviceId();
                                    // An entry with a null deviceId is grouped under the null key,
                                    // which HashMap allows, and is not assigned to any device.
                                    List<UserAccess> userAccesses = groupedUserAccessesMap.get(deviceId);
                                    if (userAccesses == null) {
                                        userAccesses = new ArrayList<UserAccess>();
                                        groupedUserAccessesMap.put(deviceId, userAccesses);
                                    }
                                    userAccesses.add(userAccess);
                                }
                            }

                            // now add user accesses to my devices; a device without user accesses gets null
                            List<String> myDeviceIdList = DevicesManager.getInstance()
                                    .getDeviceIdList(DevicesManager.DeviceOwner.MINE, false);
                            // Only devices listed as MINE receive lists; entries for any other
                            // device id stay in the map and are dropped.
                            for (String deviceId : myDeviceIdList) {
                                DeviceInfo device = (DeviceInfo)
                                        DevicesManager.getInstance().getOriginalDeviceById(deviceId);
                                if (device != null) {
                                    device.setUserAccessList(groupedUserAccessesMap.get(deviceId));
                                }
                            }
                        }

                        if (request.getListener() != null) {
                            ((UserAccessForAllDevicesListener) request.getListener())
                                    .onUserAccessForAllDevicesRetrievalSucceeded();
                        }
                    }
                    else {
                        final ErrorResponse errorResponse =
                                GsonFactory.getGson().fromJson(response.getJson(), ErrorResponse.class);
                        if (request.getListener() != null) {
                            ((UserAccessForAllDevicesListener) request.getListener())
                                    .onUserAccessForAllDevicesRetrievalFailed(
                                            responseCode, errorResponse
                            );
                        }

                    }
                    break;
                case DEVICES_SEND_USER_INVITATION:
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        if (request.getListener() != null) {
                            ((UserInvitationListener) request.getListener()).onUserInvitationSendSucceeded();
                        }
                    } else {
                        final ErrorResponse errorResponse =
                                GsonFactory.getGson().fromJson(response.getJson(), ErrorResponse.class);
                        if (request.getListener() != null) {
                            ((UserInvitationListener) request.getListener())
                                    .onUserInvitationSendFailed(
                                    responseCode, errorResponse
                            );
                        }
                    }
                    break;
                case DEVICES_GET_USER_INVITATION_FOR_ALL_DEVICES:
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        JsonObject responseJsonObject = response.getJson();

                        Type invitationListType = new TypeToken<ArrayList<UserInvitation>>() {
                        }.getType();
                        List<UserInvitation> userInvitationList = null;
                        // Invitations are read from "items"; if the key is missing, no device
                        // receives an invitation and success is still reported.
                        if (responseJsonObject != null && responseJsonObject.get("items") != null) {
                            userInvitationList = GsonFactory.getGson().fromJson(
                                    responseJsonObject.get("items"), invitationListType);
                        }

                        // add the invitations to their corresponding devices
                        if (userInvitationList != null) {
                            for (UserInvitation userInvitation : userInvitationList) {
                                if (userInvitation != null) {
                                    String deviceId = userInvitation.getDeviceId();

                                    DeviceInfo device = (DeviceInfo)
                                            DevicesManager.getInstance().getOriginalDeviceById(deviceId);
                                    if (device != null) {
                                        // Each invitation is added to its own device's
                                        // invitations, so one device can gather several from this
                                        // response.
                                        device.addUserInvitation(userInvitation);
                                    }
                                }
                            }
                        }

                        if (request.getListener() != null) {
                            ((InvitationListForAllDevicesListener) request.getListener())
                                    .onInvitationListForAllDevicesRetrievalSucceeded();
                        }
                    }
                    else {
                        final ErrorResponse errorResponse =
                                GsonFactory.getGson().fromJson(response.getJson(), ErrorResponse.class);
                        if (request.getListener() != null) {
                            ((InvitationListForAllDevicesListener) request.getListener())
                                    .onInvitationListForAllDevicesRetrievalFailed(
                                            responseCode, errorResponse
                            );
                        }

                    }
                   break;
                case DEVICES_RETRIEVE_FIRMWARE_INFO:
                    // The device id is read before the status check, so both the success and the
                    // failure callbacks report it.
                    final String deviceIdOfFirmwareInfo = request.getExtra("deviceId");
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        if (deviceIdOfFirmwareInfo != null) {
                            final DeviceInfo device = (DeviceInfo)
                                    DevicesManager.getInstance().getDeviceById(deviceIdOfFirmwareInfo);
                            JsonObject responseJsonObject = response.getJson();
                            if (device != null && responseJsonObject != null) {
                                LogUtils.println("firmware info from REST API: \n" + response.getResponse());

                                try {
                                    FirmwareInfo firmwareInfo = GsonFactory.getGson().fromJson(responseJsonObject,
                                            FirmwareInfo.class);
                                    // The cached device must have a hardware object; a null one
                                    // throws into the catch and is reported as a failure.
                                    device.getHardware().setFirmwareInfo(firmwareInfo);
                                    // Any non-null upgradeAvailable value marks the device as out
                                    // of date. A missing value, or a null FirmwareInfo, marks it
                                    // as up to date.
                                    if (firmwareInfo != null && firmwareInfo.getUpgradeAvailable() != null) {
                                        device.setFirmwareStatus(Device.FirmwareStatusType.FIRMWARE_STATUS_OUT_OF_DATE);
                                    }
                                    else {
                                        device.setFirmwareStatus(Device.FirmwareStatusType.FIRMWARE_STATUS_UP_TO_DATE);
                                    }

                                    DevicesManager.getInstance().addDevice(device, true);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    if (request.getListener() != null) {
                                        ((FirmwareInfoListener) request.getListener())
                                                .onFirmwareInfoRetrievalFailed(deviceIdOfFirmwareInfo, 0, null);
                                    }
                                    // The break skips the success callback, so the listener hears
                                    // only the failure.
                                    break;
                                }
                            }
                        }
                        // Success is also reported when the device is not cached or the body is
                        // not JSON, in which case nothing was stored.
                        if (request.getListener() != null) {
                            ((FirmwareInfoListener) request.getListener())
                                    .onFirmwareInfoRetrievalSucceeded(deviceIdOfFirmwareInfo);
                        }
                    } else {
                        final ErrorResponse errorResponse =
                                GsonFactory.getGson().fromJson(response.getJson(), ErrorResponse.class);
                        if (request.getListener() != null) {
                            ((FirmwareInfoListener) request.getListener()).onFirmwareInfoRetrievalFailed(
                                    deviceIdOfFirmwareInfo, responseCode, errorResponse
                            );
                        }
                    }
                    break;
            }
        }
    }
}
