/*
 * Singleton entry point for sending activity logs: sendLog takes a fresh pending id from the
 * shared instance's generateId, then passes it with the item and the listener to one shared
 * ActivityLogSender.
 */
package com.renriza.mobilesdk;

public class ActivityLogManager extends PendingRequestStore {
	
	private static final ActivityLogManager INSTANCE = new ActivityLogManager();
	private static final ActivityLogSender logSender = new ActivityLogSender();

	public interface LogPostListener extends Marker {
		void onLogPostSucceeded();
		void onLogPostFailed(int errorCode, ErrorResponse response);
	}
	
	/**
	 * Sends a new activity log
	 * 
	 * @param item
	 * @param listener
	 */
	public static void sendLog(LogItem item, LogPostListener listener) {
		String pendingId = INSTANCE.generateId();
		logSender.postActivityLog(pendingId, item, listener);
	}
}
