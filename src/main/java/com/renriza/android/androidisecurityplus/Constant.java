/*
 * Holds the partner id and the two regional server host names.
 */
package com.renriza.android.androidisecurityplus;

public class Constant {
	public static final String PARTNER_ID_VALUE = "iSecurityPlus";
	public static String cnServerIp = "mobileserver.vendor-cn.example";
	public static String usServerIp = "server.vendor.example";


}
