package com.renriza.inappbilling;

/**
 * In-app billing helpers.
 */
public class IabHelper {

    private static final String[] RESPONSE_DESCRIPTIONS = {
        "0:OK",
        "1:User canceled",
        "2:Service unavailable",
        "3:Billing unavailable",
        "4:Item unavailable",
        "5:Developer error",
        "6:Error",
        "7:Item already owned",
        "8:Item not owned"
    };

    /**
     * The text for a Play billing response code, e.g. "1:User canceled".
     */
    public static String getResponseDesc(int code) {
        if (code >= 0 && code < RESPONSE_DESCRIPTIONS.length) {
            return RESPONSE_DESCRIPTIONS[code];
        }
        return code + ":Unknown";
    }
}
