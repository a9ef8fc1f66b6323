package com.renriza.android.androidisecurityplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Broadcast manager that handles local broadcast transaction within the app
 * @see android.support.v4.content.LocalBroadcastManager
 */
class BroadcastManager {

	/**
	 * Logout event broadcast
	 */
	static final String EVENT_LOGOUT = "event_logout";

	/**
	 * Start listening to the broadcast of the given event
	 * @see android.support.v4.content.LocalBroadcastManager
	 */
	static void registerReceiver(Context context, BroadcastReceiver receiver, String event) {
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(event));
	}
	
	/**
	 * Unsubscribe the receiver from listening to broadcast transaction from the sender
	 * @see android.support.v4.content.LocalBroadcastManager
	 */
	static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
	}
	
	/**
	 * Send the broadcast from the sender
	 * @see android.support.v4.content.LocalBroadcastManager
	 */
	static void sendBroadcast(Context context, String event) {
        Intent intent = new Intent(event);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
}
