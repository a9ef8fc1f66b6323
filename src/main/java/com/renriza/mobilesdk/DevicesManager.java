package com.renriza.mobilesdk;

import com.google.gson.JsonObject;
import com.renriza.im.ContactManager;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class DevicesManager extends PendingRequestStore
{
    /**
     * Specifies who the owner of the device is
     */
    public enum DeviceOwner {ALL, MINE, FRIENDS};

    /**
     * Master store of devices, keyed by alias. Being a Hashtable, it rejects null keys, so every
     * alias stored or removed here must be non-null.
     */
    private final Hashtable<String, Device> devicesByAlias = new Hashtable<>();
    /**
     * Aliases of the user's own devices, in insertion order and without duplicates. addDevice
     * enforces this with a contains check. The list-returning methods may hand this list out
     * directly.
     */
    private final List<String> myDeviceAliases = new ArrayList<>();
    /**
     * Aliases of friends' devices, kept under the same rules as myDeviceAliases. An alias first
     * added as mine and later as a friend's stays in both lists.
     */
    private final List<String> friendDeviceAliases = new ArrayList<>();
    /**
     * Maps device id to alias. Only devices with a non-empty id get an entry, so a device without
     * an id can be reached by alias only.
     */
    private final Hashtable<String,String> aliasById = new Hashtable<>();

    private DevicesApiHandler apiClient;
    private DeviceUpdateListener deviceUpdateListener;
    private DeviceUpdateListener myDeviceUpdateListener;
    private DeviceUpdateListener friendDeviceUpdateListener;
    private DeviceListChangeListener deviceListChangeListener;
    private DeviceListListener deviceListListener;

    private static DevicesManager instance;

    /**
     * Private constructor for this singleton
     */
    private DevicesManager()
    {
    }

    /**
     * Each construction calls ContactManager.init() again and starts with empty device stores.
     */
    private DevicesManager(DeviceUpdateListener deviceUpdateListener,
                           DeviceListChangeListener deviceListChangeListener)
    {
        // Initialize contact manager
        ContactManager.init();

        // Save references
        this.deviceUpdateListener = deviceUpdateListener;
        this.deviceListChangeListener = deviceListChangeListener;

        // Create new API client
        apiClient = new DevicesApiHandler();
    }

    /**
     * Query the singleton instance
     * @return The sole instance
     */
    public static DevicesManager getInstance()
    {
        // Returns null until init has been called.
        return instance;
    }

    /**
     * Initialize this singleton
     * @param deviceUpdateListener Listener for notification when device data become available or refreshed
     */
    public static void init(DeviceUpdateListener deviceUpdateListener)
    {
        init(deviceUpdateListener, null);
    }

    /**
     * Initialize this singleton
     * @param deviceUpdateListener Listener for notification when device data become available or refreshed
     * @param deviceListChangeListener Listener for notification when device added/deleted
     */
    public static void init(DeviceUpdateListener deviceUpdateListener,
                            DeviceListChangeListener deviceListChangeListener)
    {
        // Every call replaces the singleton. Devices already stored are dropped, as are the
        // listeners set through the setters, including the own, friend and device-list listeners.
        // Callers holding the old instance keep using it.
        instance = new DevicesManager(deviceUpdateListener, deviceListChangeListener);
    }

    /**
     * Sets the listener for notification on device updates
     * @param listener
     */
    public void setDeviceUpdateListener(DeviceUpdateListener listener)
    {
        this.deviceUpdateListener = listener;
    }

    /**
     * Retrieves the current device update listener
     * @return The current listener
     */
    public DeviceUpdateListener getDeviceUpdateListener()
    {
        return deviceUpdateListener;
    }

    /**
     * Sets the listener for notification on own device updates
     * @param listener
     */
    public void setMyDeviceUpdateListener(DeviceUpdateListener listener)
    {
        this.myDeviceUpdateListener = listener;
    }

    /**
     * Sets the listener for notification on friends device updates
     * @param listener
     */
    public void setFriendDeviceUpdateListener(DeviceUpdateListener listener)
    {
        this.friendDeviceUpdateListener = listener;
    }

    /**
     * Sets the listener for notification on device list updates
     * @param listener
     */
    public void setDeviceListChangeListener(DeviceListChangeListener listener)
    {
        this.deviceListChangeListener = listener;
    }

    /**
     * Retrieves the current device list update listener
     * @return The current listener
     */
    public DeviceListChangeListener getDeviceListChangeListener()
    {
        return deviceListChangeListener;
    }

    /**
     * Sets the device list listener
     * @param listener
     */
    public void setDeviceListListener(DeviceListListener listener)
    {
        this.deviceListListener = listener;
    }

    /**
     * Retrieves the current device list listener
     * @return The current listener
     */
    public DeviceListListener getDeviceListListener()
    {
        return deviceListListener;
    }
    
    /**
     * Retrieve the device list which are associated to the current user
     */
    public void retrieveDeviceList(StateFlags filterParam, DeviceListListener deviceListListener)
    {
        // Generate requestId
        String requestId = generateId();

        // Request list from API
        apiClient.requestDeviceList(requestId, filterParam, deviceListListener);
    }

    /**
     * Retrieve lightweight device info
     * @param listener Listener for notification on retrieval failed or success
     */
    public void retrieveDevicesLightweight(OnDevicesLightweightInfoRetrievalFinishedListener listener)
    {
        // Generate requestId
        String requestId = generateId();

        // Request lightweight list from API
        apiClient.requestLightweightDeviceList(requestId, listener);
    }

    /**
     * Encapsulates the request for the settings of the device from the indicated aliasId and return it
     * on the SettingsRetrievalListener
     * @param aliasId The device's aliasId to query
     * @param listener A listener to fire with the result
     */
    public void retrieveSettings(String aliasId, SettingsRetrievalListener listener)
    {
        // Generate requestId
        String requestId = generateId();

        // Ask API
        apiClient.requestDeviceSettings(requestId, aliasId, listener);
    }

    /**
     * Encapsulates the request for service info from the indicated deviceId and return on ServiceInfoRetrievalListener
     * @param deviceId The id of the device
     * @param listener A listener to fire when the service info is available
     */
    public void retrieveServiceInfo(String deviceId, ServiceInfoListener listener)
    {
        // Generate requestId
        String requestId = generateId();

        // Ask API
        apiClient.requestServiceInfo(requestId, deviceId, listener);
    }

    /**
     * Retrieve service capabilities for the indicated deviceId
     * @param deviceId
     * @param listener A listener to fire when the capabilities are available
     */
    public void retrieveServiceCapabilities(String deviceId, ServiceCapabilitiesListener listener)
    {
        // Generate requestId
        String requestId = generateId();

        // Ask API
        apiClient.requestServiceCapabilities(requestId, deviceId, listener);
    }

    /**
     * Encapsulates the update of device name and settings to API
     * @param device The device with updated name and/or settings
     * @param listener A listener to fire after the update
     */
    public void updateDevice(Device device, DeviceUpdateListener listener)
    {
        // Validate
        if(device == null || device.getDeviceId() == null)
        {
            // An invalid device is reported as code 400 with a null ErrorResponse, and no request
            // is sent.
            if(listener != null)
            {
                listener.onDeviceUpdateFailed(400, null);
            }
            return;
        }

        // Push update
        try
        {
            // Generate requestId
            String requestId = generateId();

            // Ask API
            apiClient.updateDevice(requestId, device, listener);
        }
        catch(Exception e) { e.printStackTrace(); }
    }

    /**
     * Updates the view state on the indicated device
     * @param deviceId
     * @param viewState
     * @param listener A listener to fire after the update
     */
    public void updateViewState(String deviceId, ViewState viewState, ViewStateUpdateListener listener)
    {
        // Generate requestId
        String requestId = generateId();

        // Ask API
        apiClient.updateViewState(requestId, deviceId, viewState, listener);
    }

    /**
     * Initiate upgrade of firmware for the indicated device
     * @param listener A listener to fire after the upgrade is queued
     */
    public void upgradeFirmware(Device device, FirmwareUpgradeListener listener)
    {
        // Failure is reported the same way on two paths: no upgrade being available, and any
        // exception thrown while checking or sending. Both give code 0 and a null ErrorResponse.
        // With a null listener, neither path reports anything.
        try
        {
            // Validate: a known upgrade flag allows the upgrade, otherwise the device is asked
            boolean newFirmwareAvailable = device != null
                    && device.getHardware() != null
                    && device.getHardware().getFirmwareInfo() != null
                    && device.getHardware().getFirmwareInfo().getUpgradeAvailable() != null
                    || device != null && device.isNewFirmwareAvailable();
            // Because && binds tighter than ||, this is true when the whole hardware/firmware-info
            // chain is non-null, or else when the device itself reports new firmware. A null
            // device makes both sides false.
            if(newFirmwareAvailable)
            {
                // Generate requestId
                String requestId = generateId();

                // Ask API
                apiClient.upgradeFirmware(requestId, device, listener);
                // Return so that the failure callback below is reached only when the request was
                // not sent.
                return;
            }
            if(listener != null)
            {
                // A null device gives a null device id in the callback.
                listener.onFirmwareUpgradeFailed(device != null ? device.getDeviceId() : null, 0, null);
            }
        }
        catch(Exception e)
        {
            // The exception is printed and then turned into a failure callback, so callers never
            // see it thrown.
            e.printStackTrace();
            if(listener != null)
            {
                listener.onFirmwareUpgradeFailed(device != null ? device.getDeviceId() : null, 0, null);
            }
        }
    }

    /**
     * Deletes the indicated device from device management
     * @param deviceId
     * @param listener A listener to fire after the removal
     */
    public void deleteDevice(String deviceId, DeviceDeleteListener listener)
    {
        // Generate requestId
        String requestId = generateId();

        // Ask API
        apiClient.deleteDevice(requestId, deviceId, listener);
    }

    /**
     * Retrieve a camera image from the indicated device
     * @param deviceId
     * @param listener A listener to fire when the frame has been retrieved
     */
    public void retrieveCameraFrame(String deviceId, CameraFrameRetrievalListener listener)
    {        
        // Generate requestId
        String requestId = generateId();

        // Ask API
        apiClient.requestCameraFrame(requestId, deviceId, listener);
    }

    /**
     * Retrieve a current list of audio-tracks
     * @param deviceId
     * @param listener A listener to fire when the list is available
     */
    public void retrieveAudioTrackList(String deviceId, AudioTrackListListener listener)
    {        
        // Generate requestId
        String requestId = generateId();

        // Ask API
        apiClient.requestAudioTrackList(requestId, deviceId, listener);
    }

    /**
     * Play/stop an audio track on the indicated device
     * @param deviceId
     * @param trackId
     * @param listener A listener to fire when track playback has been started/stopped
     */
    public void playAudioTrack(String deviceId, String trackId, AudioTrackStatusListener listener)
    {        
        // Generate requestId
        String requestId = generateId();

        // Ask API
        apiClient.playAudioTrack(requestId, deviceId, trackId, listener);
    }

    /**
     * Retrieve list of all devices privacies
     * @param deviceId
     * @param listener A listener to fire when the list is available
     */
    public void retrievePrivacyList(String deviceId, PrivacyListListener listener)
    {
        // Generate requestId
        String requestId = generateId();

        // Ask API
        apiClient.requestPrivacyList(requestId, deviceId, listener);
    }

    /**
     * Add a new privacy to the indicated deviceId
     * @param deviceId
     * @param privacyLevel
     * @param accessType
     * @param listener A listener to fire when privacy has been added
     */
    public void addPrivacy(String deviceId, DevicePrivacyLevel privacyLevel, DeviceAccessType accessType, PrivacyAddListener listener)
    {
        // Generate requestId
        String requestId = generateId();

        // Ask API
        apiClient.addPrivacy(requestId, deviceId, privacyLevel, accessType, listener);
    }

    /**
     * Update an existing privacy on the indicated deviceId
     * @param deviceId
     * @param devicePrivacy
     * @param listener A listener to fire when privacy has been updated
     */
    public void updatePrivacy(String deviceId, DevicePrivacy devicePrivacy, PrivacyUpdateListener listener)
    {
        // Generate requestId
        String requestId = generateId();

        // Ask API
        apiClient.updatePrivacy(requestId, deviceId, devicePrivacy, listener);
    }

    /**
     * Delete an existing device privacy
     * @param deviceId
     * @param privacyId
     * @param listener A listener to fire when privacy has been deleted
     */
    public void deletePrivacy(String deviceId, String privacyId, PrivacyDeleteListener listener)
    {
        // Generate requestId
        String requestId = generateId();

        // Ask API
        apiClient.deletePrivacy(requestId, deviceId, privacyId, listener);
    }

    /**
     * Retrieve the user access list of the indicated device
     * @param deviceId
     * @param listener A listener to fire when user access list has been retrieved
     */
    public void retrieveUserAccessList(String deviceId, UserAccessListListener listener)
    {
        // Generate requestId
        String requestId = generateId();

        // Ask API
        apiClient.requestUserAccessList(requestId, deviceId, listener);
    }

    /**
     * Add user access for the indicated device
     * @param deviceId
     * @param accessType Type of access to grant
     * @param listener A listener to fire when user access has been added
     */
    public void addUserAccess(String deviceId, DeviceAccessType accessType, UserAccessAddListener listener)
    {
        // Generate requestId
        String requestId = generateId();

        // Ask API
        apiClient.addUserAccess(requestId, deviceId, accessType, listener);
    }

    /**
     * Update an existing user access associated to the device
     * @param deviceId
     * @param userAccess Payload to send
     * @param listener A listener to fire when user access has been updated
     */
    public void updateUserAccess(String deviceId, UserAccess userAccess, UserAccessUpdateListener listener)
    {
        // Generate requestId
        String requestId = generateId();

        // Ask API
        apiClient.updateUserAccess(requestId, deviceId, userAccess, listener);
    }

    /**
     * Delete an existing user access associated to the device
     * @param deviceId
     * @param userAccessId
     * @param listener A listener to fire when user access has been deleted
     */
    public void deleteUserAccess(String deviceId, String userAccessId, UserAccessDeleteListener listener)
    {
        // Generate requestId
        String requestId = generateId();

        // Ask API
        apiClient.deleteUserAccess(requestId, deviceId, userAccessId, listener);
    }

    /**
     * Retrieve user access for all devices
     * @param listener A listener to fire when user access for all devices has been retrieved
     */
    public void retrieveUserAccessListForAllDevices(UserAccessForAllDevicesListener listener)
    {
        // Generate requestId
        String requestId = generateId();

        // Ask API
        apiClient.requestUserAccessForAllDevices(requestId, listener);
    }

    /**
     * Send accessInvitation to the system for the indicated device
     * @param deviceId
     * @param accessInvitation Invitation parameters
     * @param listener A listener to fire when invitation has been sent to system
     */
    public void sendUserInvitation(String deviceId, UserInvitation accessInvitation, UserInvitationListener listener)
    {
        // Generate requestId
        String requestId = generateId();

        // Ask API
        apiClient.sendUserInvitation(requestId, deviceId, accessInvitation, listener);
    }

    /**
     * Retrieve user access invitation list for all devices
     * @param listener A listener to fire when user access invitation list for all a devices has been retrieved
     */
    public void retrieveUserInvitationListForAllDevices(InvitationListForAllDevicesListener listener)
    {
        // Generate requestId
        String requestId = generateId();

        // Ask API
        apiClient.requestInvitationListForAllDevices(requestId, listener);
    }

    /**
     * Add device to device manager
     * @param device
     * @param isMine if current user is the owner, false if it is a friend
     */
    public void addDevice(Device device, boolean isMine)
    {
        // Validate
        if(device == null)
            return;

        // Reset the flags to agree with isMine
        ((DeviceInfo)device).setMyDevice(isMine);
        ((DeviceInfo)device).setFriendDevice(!isMine);

        // Add the device to a list based on the "mine" flag
        String deviceAlias = device.getDeviceAlias();
        // Replaces any device already stored under the same alias. A null alias throws
        // NullPointerException here. The device must be a DeviceInfo, or the casts above throw
        // ClassCastException.
        devicesByAlias.put(deviceAlias, device);
        // The contains checks keep both lists free of duplicates when the same alias is added
        // again. Re-adding with the other ownership does not take the alias out of its old list.
        // Only the flags set above follow the latest call.
        if(isMine && !myDeviceAliases.contains(deviceAlias))
        {
            myDeviceAliases.add(deviceAlias);
        }
        else if(!isMine && !friendDeviceAliases.contains(deviceAlias))
        {
            friendDeviceAliases.add(deviceAlias);
        }

        // Alias map entry
        String deviceId = device.getDeviceId();
        // Devices without an id get no id mapping, so getDeviceById cannot find them until
        // parseDeviceInfo supplies one.
        if(deviceId != null && deviceId.length() > 0)
        {
            aliasById.put(deviceId, deviceAlias);
        }
    }

    /**
     * Remove a device from the device manager
     * @param deviceAlias
     */
    public void removeDevice(String deviceAlias)
    {
        // Get reference to the device
        Device device = getDeviceByAlias(deviceAlias);

        // The id is read from the stored device before its entry is removed below. Removing the
        // device first would leave a stale id-to-alias mapping.
        if(device != null && device.getDeviceId() != null)
        {
            // Remove the id mapping entry
            aliasById.remove(device.getDeviceId());
        }

        // Remove from alias lists
        myDeviceAliases.remove(deviceAlias);
        // Removed from both lists, because an alias can sit in both after being added with
        // different ownership.
        friendDeviceAliases.remove(deviceAlias);

        // Remove from the master list
        devicesByAlias.remove(deviceAlias);
    }

    public interface DeviceUpdateListener extends Marker
    {
        void onDeviceUpdated(String deviceId);
        void onDeviceUpdateFailed(int errorCode, ErrorResponse error);
    }

    public interface DeviceListListener extends Marker
    {
        void onDeviceListRetrievalSucceeded();
        void onDeviceListRetrievalFailed(int errorCode, ErrorResponse error);
    }

    public interface DeviceDeleteListener extends Marker
    {
        void onDeviceDeleteSucceeded();
        void onDeviceDeleteFailed(int errorCode, ErrorResponse error);
    }

    public interface ServiceCapabilitiesListener extends Marker
    {
        void onServiceCapabilitiesRetrievalSucceeded();
        void onServiceCapabilitiesRetrievalFailed();
    }

    public interface CapabilitiesListener extends Marker
    {
        void onCapabilitiesRetrievalSucceeded();
        void onCapabilitiesRetrievalFailed();
    }

    public interface OnDevicesLightweightInfoRetrievalFinishedListener extends Marker
    {
        void onDevicesLightweightInfoRetrievalSucceeded(JsonObject jsonObject);
        void onDevicesLightweightInfoRetrievalFailed(int errorCode, ErrorResponse error);
    }

    /**
     * Activates a free trial subscription of the indicated device
     * @param deviceId
     * @param freeTrialActivationListener A listener to fire when free trial is activated
     */
    public void activateFreeTrial(String deviceId, FreeTrialActivationListener freeTrialActivationListener)
    {
        // Generate requestId
        String requestId = generateId();

        // Ask API
        apiClient.activateFreeTrial(requestId, deviceId, freeTrialActivationListener);
    }

    /**
     * Retrieve firmware info for the indicated device
     * @param deviceId
     * @param listener A listener to fire when firmware info is available
     */
    public void retrieveFirmwareInfo(String deviceId, FirmwareInfoListener listener)
    {
        // Generate requestId
        String requestId = generateId();

        // Ask API
        apiClient.requestFirmwareInfo(requestId, deviceId, listener);
    }

    /**
     * Parse device info into the indicated device
     * @param deviceAlias pass device alias (NOT "real" deviceID)
     * @param rawInfo The raw data string to parse
     */
    public void parseDeviceInfo(String deviceAlias, String rawInfo)
    {
        // Test existence
        DeviceInfo di = (DeviceInfo)devicesByAlias.get(deviceAlias);

       // Parse the info
        if(di != null)
        {
            // The id mapping is refreshed only after parsing, since the parsed info may be what
            // first supplies or changes the device id.
            di.parseInfo(rawInfo, false);

            // Alias map entry
            String deviceId = di.getDeviceId();
            if(deviceId != null && !deviceId.equals(""))
            {
                // A previous mapping for a different id is left in place. Only the current id is
                // added or overwritten.
                aliasById.put(deviceId, deviceAlias);
            }

            // Notify subscribers
            notifyListeners(di);
        }
    }

    // ----------------------------------------------------------------------
    // INTERNALS
    // ----------------------------------------------------------------------
    /**
     * Handle indications of status changes
     * @param deviceAlias
     */
    public void handleDeviceStatusChange(String deviceAlias)
    {
        // Aliases that are not stored are ignored silently, and no listener is called.
        DeviceInfo di = (DeviceInfo)devicesByAlias.get(deviceAlias);
        if(di != null)
        {
            notifyListeners(di);
        }
    }

    /**
     * Notify subscribers
     * @param device
     */
    private void notifyListeners(Device device)
    {
        // The generic listener is always called first. The own and friend listeners are then
        // called according to the device's flags, which addDevice keeps mutually exclusive.
        if(device == null)
            return;

        // --- Subscription listeners
        // Generic listener
        if(deviceUpdateListener != null)
        {
            deviceUpdateListener.onDeviceUpdated(device.getDeviceId());
        }

        // Own devices
        if(myDeviceUpdateListener != null && device.isMyDevice())
        {
            myDeviceUpdateListener.onDeviceUpdated(device.getDeviceId());
        }

        // Friend devices
        if(friendDeviceUpdateListener != null && device.isFriendDevice())
        {
            friendDeviceUpdateListener.onDeviceUpdated(device.getDeviceId());
        }
    }

    /**
     * Device list change listener
     */
    public interface DeviceListChangeListener
    {
        void onDeviceAdded(String alias);
        void onDeviceRemoved(String alias);
    }

    /**
     * Retrieve a copy of the current device list. Beware, this operation is "expensive".
     * @param mine Use TRUE to indicate user's own devices. FALSE to indicate "Shared" devices.
     * @param onlineOnly Use TRUE to include only ONLINE devices
     * @return The list
     */
    public List<Device> getDevices(boolean mine, boolean onlineOnly)
    {
        // Build the list
        List<Device> deviceList = new ArrayList<>();
        // Aliases without a stored device are skipped. Devices are returned as getDeviceByAlias
        // gives them, not as the stored objects.
        for(String deviceAlias : mine ? myDeviceAliases : friendDeviceAliases)
        {
            Device device = getDeviceByAlias(deviceAlias);
            if(device != null)
            {
                // In online-only mode, a device whose status is null counts as offline.
                if(!onlineOnly)
                    deviceList.add(device);
                else if(device.getStatus() != null && device.getStatus().isOnline())
                    deviceList.add(device);
            }
        }
        return deviceList;
    }

    /**
     * Gets a list of all available device indexes
     * @param mine Indicates if the list should contain user's own devices
     * @param onlineOnly Indicates that only online devices are to be included
     * @return List of aliases
     */
    public List<String> getDeviceAliasList(boolean mine, boolean onlineOnly)
    {
        // Without onlineOnly, this returns the internal alias list itself. Changes made by the
        // caller alter the manager's membership, and later adds or removes show up in the caller's
        // list.
        List<String> result = mine ? myDeviceAliases : friendDeviceAliases;
        if(onlineOnly)
        {
            // Build the list
            List<String> onlineResult = new ArrayList<>();
            // Aliases with no stored device are left out of the online list. They stay in the list
            // returned when onlineOnly is false.
            for (String alias : result)
            {
                Device device = getDeviceByAlias(alias);
                if (device != null && device.getStatus() != null && device.getStatus().isOnline())
                {
                    onlineResult.add(alias);
                }
            }
            return onlineResult;
        }
        return result;
    }


    /**
     * Gets a list of all available device IDs
     * @param mine Indicates if the list should contain user's own devices
     * @param onlineOnly Indicates that only online devices are to be included
     * @return List of IDs
     */
    public List<String> getDeviceIdList(boolean mine, boolean onlineOnly)
    {
        // The internal list is only iterated here, and a new list is always returned.
        List<String> list = mine ? myDeviceAliases : friendDeviceAliases;
        List<String> result = new ArrayList<>();
        for(String alias : list)
        {
            Device device = getDeviceByAlias(alias);
            if(device != null)
            {
                // A stored device without an id adds a null entry to the result.
                if(!onlineOnly)
                    result.add(device.getDeviceId());
                else if(onlineOnly && device.getStatus() != null && device.getStatus().isOnline())
                    result.add(device.getDeviceId());
            }
        }
        return result;
    }
    /**
     * Retrieve a copy of the current device list. Beware, this operation is "expensive".
     * @param deviceOwner Indicates whether to retrieve a list based on device ownership
     * @param onlineOnly Use TRUE to include only ONLINE devices
     * @return The list
     */
    public List<Device> getDevices(DeviceOwner deviceOwner, boolean onlineOnly)
    {
        // Empty list builder
        List<Device> deviceList = new ArrayList<>();
        // A null deviceOwner throws NullPointerException at the switch. For ALL, this fresh list
        // gets own aliases first and then friends' aliases, so an alias held in both lists shows
        // up twice. MINE and FRIENDS use the internal list directly, which is only read here.
        List<String> tempAliasList = new ArrayList<>();

        // Prepare a list based on device type
        switch(deviceOwner)
        {
            case ALL:
                tempAliasList.addAll(myDeviceAliases);
                tempAliasList.addAll(friendDeviceAliases);
                break;
            case MINE:
                tempAliasList = myDeviceAliases;
                break;
            case FRIENDS:
                tempAliasList = friendDeviceAliases;
                break;
        }

        // Build the list
        for(String deviceAlias : tempAliasList)
        {
            Device device = getDeviceByAlias(deviceAlias);
            if(device != null)
            {
                if(!onlineOnly)
                    deviceList.add(device);
                else if(device.getStatus() != null && device.getStatus().isOnline())
                    deviceList.add(device);
            }
        }
        return deviceList;
    }

    /**
     * Gets a list of all available device indexes
     * @param deviceOwner Indicates whether to retrieve a list based on device ownership
     * @param onlineOnly Indicates that only online devices are to be included
     * @return List of aliases
     */
    public List<String> getDeviceAliasList(DeviceOwner deviceOwner, boolean onlineOnly)
    {
        // With MINE or FRIENDS and onlineOnly false, the internal list itself is returned, under
        // the same ownership rule as the boolean overload. ALL always returns a new list.
        List<String> tempAliasList = new ArrayList<>();

        // Prepare a list based on the device type
        switch(deviceOwner)
        {
            case ALL:
                tempAliasList.addAll(myDeviceAliases);
                tempAliasList.addAll(friendDeviceAliases);
                break;
            case MINE:
                tempAliasList = myDeviceAliases;
                break;
            case FRIENDS:
                tempAliasList = friendDeviceAliases;
                break;
        }

        // In online-only mode, a new list is always built. A null status or a missing stored
        // device counts as offline.
        if(onlineOnly)
        {
            // Build the online only list to return
            List<String> result = new ArrayList<>();
            for(String alias : tempAliasList)
            {
                Device device = getDeviceByAlias(alias);
                if(device != null && device.getStatus() != null && device.getStatus().isOnline())
                    result.add(alias);
            }
            return result;
        }
        else
            return tempAliasList;
    }

    /**
     * Gets a list of all available device IDs
     * @param deviceOwner Indicates whether to retrieve a list based on device ownership
     * @param onlineOnly Indicates that only online devices are to be included
     * @return List of IDs
     */
    public List<String> getDeviceIdList(DeviceOwner deviceOwner, boolean onlineOnly)
    {
        // As in getDevices, ALL concatenates own then friend aliases, and a null deviceOwner
        // throws at the switch.
        List<String> tempAliasList = new ArrayList<>();
        // Prepare a list based on the device type
        switch(deviceOwner)
        {
            case ALL:
                tempAliasList.addAll(myDeviceAliases);
                tempAliasList.addAll(friendDeviceAliases);
                break;
            case MINE:
                tempAliasList = myDeviceAliases;
                break;
            case FRIENDS:
                tempAliasList = friendDeviceAliases;
                break;
        }

        // Build the list
        List<String> result = new ArrayList<>();
        for(String alias : tempAliasList)
        {
            Device device = getDeviceByAlias(alias);
            if(device != null)
            {
                // Devices without an id contribute null entries. An alias held in both lists
                // contributes its id twice under ALL.
                if(!onlineOnly)
                    result.add(device.getDeviceId());
                else if(onlineOnly && device.getStatus() != null && device.getStatus().isOnline())
                    result.add(device.getDeviceId());
            }
        }
        return result;
    }

    /**
     * Retrieve device from device manager based on device alias
     * @param deviceAlias
     * @return The device
     */
    public Device getDeviceByAlias(String deviceAlias)
    {
        // Null and empty aliases return null before the Hashtable is touched, because the
        // Hashtable would throw on a null key.
        if(deviceAlias == null || deviceAlias.equals(""))
            return null;

        if(devicesByAlias.containsKey(deviceAlias))
        {
            // Returns clone() of the stored DeviceInfo, unlike getOriginalDeviceByAlias, which
            // returns the stored object itself.
            return ((DeviceInfo)devicesByAlias.get(deviceAlias)).clone();
        }
        return null;
    }

    /**
     * Retrieve device from the device manager based on "real" device ID, NOT INDEX
     * @param deviceId
     * @return The matching device
     */
    public Device getDeviceById(String deviceId)
    {
        // A null deviceId throws NullPointerException in Hashtable.get. An unknown id returns null
        // through the alias guard below.
        return getDeviceByAlias(aliasById.get(deviceId));
    }

    /**
     * Retrieve the ORIGINAL device from device manager based on the "real" device ID
     * @param deviceId
     * @return The matching device
     */
    public Device getOriginalDeviceById(String deviceId)
    {
        // Same lookup rules as getDeviceById, except that it returns the stored object rather than
        // its clone.
        return getOriginalDeviceByAlias(aliasById.get(deviceId));
    }

    /**
     * Retrieve the ORIGINAL device from device manager based on device alias
     * @param deviceAlias
     * @return The device
     */
    public Device getOriginalDeviceByAlias(String deviceAlias)
    {
        if(deviceAlias == null || deviceAlias.equals(""))
            return null;

        if(devicesByAlias.containsKey(deviceAlias))
        {
            // This is the object held in the store, so changes made to it by the caller affect
            // what every later lookup returns.
            return devicesByAlias.get(deviceAlias);
        }
        return null;
    }

    /**
     * Check if the device is one of the current user's own device
     * @param device The device to test
     * @return TRUE if the device is user's own device. FALSE if not or indeterminate.
     */
    public boolean isDeviceMine(Device device)
    {
        if(device == null)
            return false;

        // Test
        final String deviceAlias = device.getDeviceAlias();
        // Ownership is decided by membership in the own alias list, not by the device's own flag.
        // A device not yet added returns false.
        return myDeviceAliases.contains(deviceAlias);
    }

    /**
     * Clear all stored devices
     */
    void clearAll()
    {
        // Listeners and the singleton are kept. Only the device stores and the id mapping are
        // emptied.
        devicesByAlias.clear();
        myDeviceAliases.clear();
        friendDeviceAliases.clear();
        aliasById.clear();
    }

    // ----------------------------------------------------------------------

    public interface ServiceInfoListener extends Marker
    {
        void onServiceInfoRetrievalSucceeded(String serviceInfo);
        void onServiceInfoFailed(String deviceId, int errorCode, ErrorResponse errorResponse);
    }

    public interface CameraFrameRetrievalListener extends Marker
    {
        void onCameraFrameRetrievalSucceeded(byte[] cameraFrame);
        void onCameraFrameRetrievalFailed(int errorCode, ErrorResponse errorResponse);
    }

    public interface AudioTrackListListener extends Marker
    {
        void onAudioTrackListRetrievalSucceeded(String audioTrackList);
        void onAudioTrackListRetrievalFailed(int errorCode, ErrorResponse errorResponse);
    }

    public interface AudioTrackStatusListener extends Marker
    {
        void onAudioTrackStatusChanged(String trackId, AudioTrackStatus audioTrackStatus);
        void onAudioTrackStatusChangeFailed(int errorCode, ErrorResponse errorResponse);
    }

    public interface PrivacyListListener extends Marker
    {
        void onPrivacyListRetrievalSucceeded(String privacyList);
        void onPrivacyListRetrievalFailed(int errorCode, ErrorResponse errorResponse);
    }

    public interface PrivacyAddListener extends Marker
    {
        void onPrivacyAddSucceeded(String privacyId);
        void onPrivacyAddFailed(int errorCode, ErrorResponse errorResponse);
    }

    public interface PrivacyUpdateListener extends Marker
    {
        void onPrivacyUpdateSucceeded(String privacyId);
        void onPrivacyUpdateFailed(int errorCode, ErrorResponse errorResponse);
    }

    public interface PrivacyDeleteListener extends Marker
    {
        void onPrivacyDeleteSucceeded(String privacyId);
        void onPrivacyDeleteFailed(int errorCode, ErrorResponse errorResponse);
    }

    public interface UserAccessListListener extends Marker
    {
        void onUserAccessListRetrievalSucceeded(String userAccessList);
        void onUserAccessListRetrievalFailed(int errorCode, ErrorResponse errorResponse);
    }

    public interface UserAccessAddListener extends Marker
    {
        void onUserAccessAddSucceeded(String userAccessId);
        void onUserAccessAddFailed(int errorCode, ErrorResponse errorResponse);
    }

    public interface UserAccessUpdateListener extends Marker
    {
        void onUserAccessUpdateSucceeded(String userAccessId);
        void onUserAccessUpdateFailed(int errorCode, ErrorResponse errorResponse);
    }

    public interface UserAccessDeleteListener extends Marker
    {
        void onUserAccessDeleteSucceeded(String userAccessId);
        void onUserAccessDeleteFailed(int errorCode, ErrorResponse errorResponse);
    }

    public interface UserAccessForAllDevicesListener extends Marker
    {
        void onUserAccessForAllDevicesRetrievalSucceeded();
        void onUserAccessForAllDevicesRetrievalFailed(int errorCode, ErrorResponse errorResponse);
    }

    public interface InvitationListForAllDevicesListener extends Marker
    {
        void onInvitationListForAllDevicesRetrievalSucceeded();
        void onInvitationListForAllDevicesRetrievalFailed(int errorCode, ErrorResponse errorResponse);
    }

    public interface UserInvitationListener extends Marker
    {
        void onUserInvitationSendSucceeded();
        void onUserInvitationSendFailed(int errorCode, ErrorResponse errorResponse);
    }

    public interface SettingsRetrievalListener extends Marker
    {
        void onSettingsRetrievalSucceeded(String deviceId, DeviceSettings settings);
        /**
         * This failure callback carries no error code, error details or device id.
         */
        void onSettingsRetrievalFailed();
    }

    public interface FreeTrialActivationListener extends Marker
    {
        void onFreeTrialSucceeded(String deviceId);
        /**
         * Both outcomes carry only the device id, so the cause of a failure is not passed on.
         */
        void onFreeTrialFailed(String deviceId);
    }

    public interface FirmwareInfoListener extends Marker
    {
        void onFirmwareInfoRetrievalSucceeded(String deviceId);
        void onFirmwareInfoRetrievalFailed(String deviceId, int errorCode, ErrorResponse errorResponse);
    }

    public interface ViewStateUpdateListener extends Marker
    {
        void onViewStateUpdateSucceeded(String deviceId);
        void onViewStateUpdateFailed(int errorCode, ErrorResponse errorResponse);
    }

    public interface FirmwareUpgradeListener extends Marker
    {
        void onFirmwareUpgradeSucceeded(String deviceId);
        void onFirmwareUpgradeFailed(String deviceId, int errorCode, ErrorResponse errorResponse);
    }
}
