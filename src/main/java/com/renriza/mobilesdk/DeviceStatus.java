/*
 * Holds a device's online and firmware-upgrade state, filled either by Gson from JSON or from a
 * bit mask in applyStatusFlags. Missing JSON values read as false. afterFirmwareUpdate stays set
 * once an upgrade is reported, until setIsAfterFirmwareUpdate clears it.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeviceStatus {
    @Expose
    @SerializedName("online")
    private Boolean online;

    @Expose
    @SerializedName("upgradeInProgress")
    private Boolean upgradeInProgress;
    
    private boolean afterFirmwareUpdate;

    public DeviceStatus() {
    	afterFirmwareUpdate = false;
    }

    public boolean isOnline() {
    	return online == null? false: online;
    }

    public boolean isFirmwareUpgradeInProgress() {
    	return upgradeInProgress == null? false: upgradeInProgress;
    }

    public void setFirmwareUpdateInProgress(boolean inProgress) {
    	upgradeInProgress = inProgress;
    	if (inProgress) {
    		afterFirmwareUpdate = true;
    	}
    }
    
    /**
     * Apply status flags to the current device status instance.
     * 
     * @param statusFlags
     * 		  bit 0 set means the device is offline
     * 		  bit 19 is interpreted as firmware update flag
     */
    void applyStatusFlags(int statusFlags) {
    	// Example: flags 0x80001 give offline, upgrade in progress, and afterFirmwareUpdate true.
    	if ((statusFlags & 0x0001) != 0) 
    		online = false;
    	else
    		online = true;
    	
    	if ((statusFlags & 0x80000) != 0) {
    		upgradeInProgress = true;
    		afterFirmwareUpdate = true;
    	} else
    		upgradeInProgress = false;
    }
    
    public boolean isAfterFirmwareUpdate() {
    	return this.afterFirmwareUpdate;
    }
    
    public void setIsAfterFirmwareUpdate(boolean value) {
    	this.afterFirmwareUpdate = value;
    }
}
