/*
 * Shared string constants: preference keys for the mobile-data alert settings and asset paths of
 * two font files.
 */
package com.renriza.android.util;

public abstract class Constants {

    // PREFS
    public static final String PREF_KEY_ALERT_MOBILE_DATA = "alertMobileData";
    public static final String PREF_KEY_ALERT_MOBILE_DATA_NO_TIMEOUT = "alertMobileDataNoTimeout";

    // FONTS
    public static final String RENRIZA_FONT = "fonts/renriza-webfont.ttf";
    public static final String TEND_FONT = "fonts/tend-webfont.ttf";

}
