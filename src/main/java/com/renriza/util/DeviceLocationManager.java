package com.renriza.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.renriza.mobilesdk.SdkConfig;

import java.util.Locale;

/**
 * Tells which country the device is in, to pick the nearest server.
 */
public class DeviceLocationManager {

	/**
	 * The upper-case ISO 3166 code of the mobile network's country, else the SIM's, else the
	 * locale's; null when none is known.
	 */
	public String getDeviceCountryCode() {
		String code = null;
		Context context = SdkConfig.getAppContext();
		if (context != null) {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				code = tm.getNetworkCountryIso();
				if (code == null || code.length() == 0) {
					code = tm.getSimCountryIso();
				}
			}
		}
		if (code == null || code.length() == 0) {
			code = Locale.getDefault().getCountry();
		}
		return (code == null || code.length() == 0) ? null : code.toUpperCase(Locale.US);
	}
}
