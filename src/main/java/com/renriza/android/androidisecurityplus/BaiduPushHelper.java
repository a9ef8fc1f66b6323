/*
 * Keeps the Baidu push registration id in the app's default SharedPreferences under one key.
 * BaiduPushMessageReceiver.onBind sets it, onUnbind clears it, and sendBaiduInfoToRenrizaServer
 * reads it.
 */
package com.renriza.android.androidisecurityplus;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class BaiduPushHelper {
	public static final String BAIDU_REGISTRATION_PREF_KEY = "baidu_registration";
	
	public static void setBaiduRegistration(Context context, String baiduRegistration) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(BAIDU_REGISTRATION_PREF_KEY, baiduRegistration);
		// commit is synchronous, so a read right after this call sees the new value.
		editor.commit();
	}

	public static String getBaiduRegistration(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns "" rather than null when nothing is stored.
		return prefs.getString(BAIDU_REGISTRATION_PREF_KEY, "");
	}
	
	public static void clearBaiduRegistration(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(BAIDU_REGISTRATION_PREF_KEY);
		editor.commit();
	}

}
