/*
 * Holds process-wide static state shared across the app: foreground status with one optional
 * listener, a map of redirected hosts, valid in-app products, zoom level and derived crop offset,
 * decode FPS limits, a loaded typeface and a pending-events count kept in default shared
 * preferences. Most members are static; the product list is reached through the lazily created
 * singleton but is itself static, so all callers see one table. Also provides small string, IP and
 * resource-lookup helpers.
 */
package com.renriza.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Hashtable;

public class MyStaticObject {
	public static final int SHOW_VIDEO_ACTIVITY = 1;
	public static final int SHOW_CAMERAPREVIEW_ACTIVITY = 2;
	public static final int UPGRADE_FIRMWARE_ACTIVITY = 3;
	public static final int In_APP_BILLING_ACTIVITY = 4;
	public static final int RESEND_IN_APP_PURCHASE_TO_SERVER = 5;
	public static final int In_APP_BILLING_FLOW = 10341;
	private static boolean appInForeground = false;
	private static MyStaticObject instance = null;

	private static boolean needToReloadEvents = false;
	
	/**
	 * Maps each redirect host to the host it replaced; getOriginalHost walks these links back.
	 */
	private static final Hashtable<String, String> redirectHosts = new Hashtable<String, String>();
	
	private static Hashtable<String, ArrayList<String>> validProducts = new Hashtable<String, ArrayList<String>>();
	
	/**
	 * Zoom factors chosen by zoomRateIndex, which must stay within 0 to 5 for getOffset.
	 */
	public static float[] zoomRate = {1.0f, 1.2f, 1.4f, 1.6f, 1.8f, 2.0f};
	private static AppInForegroundChangeListener foregroundListener;
	private static Typeface renrizaTypeface;
	public static float offset;	// (1 - 1/zoomRate)/2
	
	public static int ACT_MAIN = 0;
	public static int ACT_TAB = 1;
	public static int ACT_LIST = 2;
	public static int ACT_VIDEO = 3;
	public static int ACT_MOTION = 4;
	public static int ACT_MOTION_PERCAM = 5;
	public static int ACT_MOTION_GALLERY = 6;
	public static int ACT_SETTING = 7;
	public static int ACT_BUYCAM = 8;
	public static int ACT_CLOUDDVR = 9;
	public static int ACT_CAMERA = 10;
	public static int ACT_SETUP_APCAM = 11;
	public static int ACT_TOTAL = 12;
	
	public static int zoomRateIndex = 0;
	
	private static int max720pFps = 0;
	private static int maxVgaFps = 0;

	public boolean m_isMine = true;
	
	
	private MyStaticObject()
	{
	}

	public static MyStaticObject getInstance()
	{
		// Created on first call and returned unchanged afterwards.
		if(instance == null)
			instance = new MyStaticObject();
		return instance;
	}
	
	public static void setNeedToReloadEventsFragment(boolean inputFlag){
		needToReloadEvents = inputFlag;
	}
	
	public static boolean needToReloadEventsFragment(){
		return needToReloadEvents;
	}
	

	public Hashtable<String, ArrayList<String>> getValidProductList(){
		return validProducts;
	}
	
	public void addValidProduct(String sku, ArrayList<String> pkgInfo){
		// A second call with the same sku replaces its package list.
		validProducts.put(sku, pkgInfo);
	}
	
	public void removeValidProduct(String sku){
		validProducts.remove(sku);
	}
	
	// value start with 'key', end with 'stop' 
	public static String getValueStr(String key, String s, String stop) {
		try {
			// Only the first occurrence of key is used; a missing key, null input or blank value
			// yields null.
			int i = s.indexOf(key);
			if (i >= 0) {
				String v;
				// The stop is searched from the end of the key. For example, key "id=" and
				// stop "&" in "id=42&x=1" give "42".
				int k = s.indexOf(stop, i + key.length());
				if (k >= 0) {
					v = s.substring(i + key.length(), k);
				} else {
					v = s.substring(i + key.length());
				}
				
				if (v != null && v.trim().length() > 0) {
					return v.trim();
				}
			}
		} catch (Exception e) {}
		
		return null;
	}
	
	public static void setAppInForegroundChangeListener(AppInForegroundChangeListener listener) {
		foregroundListener = listener;
	}
	
	public static boolean isAppInForeground() {
		return appInForeground;
	}

	public static void setAppInForeground(boolean appInForeground) {
		// The listener is called on every set, even when the value does not change.
		MyStaticObject.appInForeground = appInForeground;	
		if(foregroundListener != null) {
			foregroundListener.onAppInForegroundChanged(appInForeground);
		}
	}

	public static int getResourceId(Context context, String name, String type) {
		if (context == null) {
			return 0;
		}
		
		Resources resources = context.getResources();
		String resourcePackageId = context.getPackageName();
		// getIdentifier returns 0 when no resource matches, the same as a null context.
		return resources.getIdentifier(name, type, resourcePackageId);
	}
	
	public static int getPendingEventsCount(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context); // (MODE_PRIVATE)
		// Defaults to 0 until setPendingEventsCount has stored a value.
		return pref.getInt("PendingEventsCount", 0);
	}
	
	public static void setPendingEventsCount(Context context, int count) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context); // (MODE_PRIVATE)
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("PendingEventsCount", count);
		// commit writes synchronously before returning.
		editor.commit();
	}
	
	// Find the original host to which curHost was redirected to, or null if there's no redirection
	public static String getOriginalHost(String curHost) {
		// With b mapped to a and c mapped to b, getOriginalHost of c first finds b, then the loop
		// finds a and returns it.
		String origHost = redirectHosts.get(curHost);
		
		// loop search, just in case there's nested redirection
		for (int i = 0; origHost != null && i < 10; i++) {
			// At most ten further hops are followed, which also ends the walk on a cyclic mapping.
			String src = redirectHosts.get(origHost);
			if (src == null) {
				break;
			} else {
				origHost = src;
			}
		}
		
		return origHost;
	}
	
	public static void mapRedirectHostToOriginal(String redirectHost, String origHost) {
		redirectHosts.put(redirectHost, origHost);
	}

	
	public interface AppInForegroundChangeListener {
		public void onAppInForegroundChanged(boolean isActivityInForeground);
	}
	
	public static int getZoomRateIndex(){
		return zoomRateIndex;
	}
	
	public static void setZoomRateIndex(int index){
		zoomRateIndex = index;
	}
	
	public static float getOffset(){
		// With index 2 the rate is 1.4, so offset is (1 - 0.714) / 2, about 0.143; it is also
		// stored in the public field.
		offset = (1 - 1/zoomRate[getZoomRateIndex()])/2;
		return offset;
	}

	public static void loadRenrizaFonts(Context context, String fontPath){
		
		renrizaTypeface = Typeface.createFromAsset(context.getAssets(), fontPath);
	}
	
	public static Typeface getRenrizaFonts(){
		return renrizaTypeface;
	}
	
	public static byte[] getIpInByteArray(String ipAddr) {
		byte[] octets = new byte[4];
		// Split on a literal dot; anything other than four decimal parts each 0 to 255 returns
		// null.
		String[] ipTokens = ipAddr.split( "\\." );
		
		if ( ipTokens.length != 4)
			return null;

		int ipInt;
		for(int i = 0; i < 4; i++) {
			try {
				ipInt = Integer.parseInt(ipTokens[i]);
			} catch (NumberFormatException nfe) {
				return null;
			}
			
			if ( ipInt < 0 || ipInt > 255)
				return null;			
			// Values 128 to 255 become negative signed bytes, so 200 is stored as -56.
			octets[i] = (ipInt < 128) ? ((byte) ipInt) : ((byte) (ipInt - 256));
		}
		return octets;
	}
	
	public static void setMaxDecodeFPS(int fpsFor720P, int fpsForVGA) {
		// Stored only for later reads through the getters; both start at 0.
		max720pFps = fpsFor720P;
		maxVgaFps = fpsForVGA;
	}
	
	public  static int getMax720PFPS() {
		return max720pFps;
	}
	
	public static int getMaxVGAFPS() {
		return maxVgaFps;
	}
}
