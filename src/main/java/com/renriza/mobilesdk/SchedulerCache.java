package com.renriza.mobilesdk;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * Keeps schedulers in memory, indexed by id and by device.
 */
class SchedulerCache {
	/**
	 * Invariant: every id in a device set is a key of schedulersById, and no empty set is kept.
	 * Hashtable rejects null keys, so lookups need non-null ids.
	 */
	private Hashtable<String, Scheduler> schedulersById = new Hashtable<String, Scheduler>();
	private Hashtable<String, HashSet<String>> schedulerIdsByDevice = new Hashtable<String, HashSet<String>>();
	
	Scheduler getScheduler(String id) {
		return schedulersById.get(id);
	}

	/**
	 * Always returns a new list, empty for an unknown device. Its order follows the HashSet and is
	 * unspecified.
	 */
	ArrayList<Scheduler> getSchedulersForDevice(String deviceId) {
		ArrayList<Scheduler> schedulers = new ArrayList<Scheduler>();
		HashSet<String> set = schedulerIdsByDevice.get(deviceId);
		if(set != null) {
			for(String id : set) {
				schedulers.add(schedulersById.get(id));
			}
			return schedulers;
		}
		return schedulers;
	}
	
	void addScheduler(Scheduler scheduler) {
		String id = scheduler.getId();
		String deviceId = scheduler.getDeviceId();
		// Schedulers without an id or device id are never cached.
		if((id == null) || (deviceId == null))
			return;
		// Remove the scheduler if it's already in the cache (i.e. we're updating it) before adding
		removeScheduler(id);
		
		// The earlier removal also takes the id out of its old device's set if the device id
		// changed.
		schedulersById.put(id, scheduler);
		//do device list
		HashSet<String> deviceSet = schedulerIdsByDevice.get(deviceId);
		if(deviceSet == null)
			deviceSet = new HashSet<String>();
		deviceSet.add(id);
		// Needed for a newly created set; for an existing one it puts the same set again.
		schedulerIdsByDevice.put(deviceId, deviceSet);		
	}

	/**
	 * An unknown id is a no-op.
	 */
	void removeScheduler(String id) {
		Scheduler scheduler = schedulersById.remove(id);
		if(scheduler != null) {
			String deviceId = scheduler.getDeviceId();
			HashSet<String> deviceSet = schedulerIdsByDevice.get(deviceId);
			if(deviceSet != null) {
				deviceSet.remove(id);
			}
			if((deviceSet == null) || deviceSet.isEmpty()) {
				// Clean up the table if this is the last scheduler
				schedulerIdsByDevice.remove(deviceId);
			}
		}
	}
	
	/**
	 * Determine if provided deviceId already has an active notification filter scheduler
	 * @param deviceId The device to check if there is an active notification filter
	 * @return True if an active feed notification filter exists, false otherwise
	 */
	boolean hasActiveFeedNotificationFilter(String deviceId) {
		ArrayList<Scheduler> schedulers = getSchedulersForDevice(deviceId);
		
		// Iterate through all schedulers in cache for the device
		if (schedulers != null) {
			for (Scheduler s : schedulers) {
				// A matching scheduler must be:
				// (1) Valid i.e. nonnull
				// (2) Active
				// (3) Must be of type FILTER
				// (4) Must be for function FEED NOTIFICATION
				if (s != null && 
					s.isActive() && 
					s.isOfType(Scheduler.Type.FILTER) && 
					s.isForFunction(Scheduler.Function.FEED_NOTIFICATION)) {
						// The first match is enough.
						return true;
				} 
			}
		}
				
		return false;
	}
}
