/*
 * Holds process-wide SDK settings in static fields. prepareSdk validates and stores the
 * application context, partner id and language id, and the REST base URL is delegated to RestApi.
 * The getters return null until prepareSdk has succeeded once.
 */
package com.renriza.mobilesdk;

import android.content.Context;

public class SdkConfig {

    private static Context appContext = null;
    private static String partnerId = null;
    private static String languageId = null;

    public static void prepareSdk(Context context, String partnerId, String languageId) throws InvalidConfigException {
        // If any argument is null, it throws before assigning anything, so a failed call leaves
        // earlier values intact.
        if (context == null || partnerId == null || languageId == null) {
            throw new InvalidConfigException();
        }

        // Stores the application context rather than the passed one, so a static field never holds
        // an Activity.
        SdkConfig.appContext = context.getApplicationContext();
        SdkConfig.partnerId = partnerId;
        SdkConfig.languageId = languageId;
    }

    public static void setRestApiBaseUrl(String apiBaseUrl) {
        RestApi.setBaseUrl(apiBaseUrl);
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static String getPartnerId() {
        return partnerId;
    }

    public static String getLanguageId() {
        return languageId;
    }

    public static String getRestApiBaseUrl() {
        return RestApi.getBaseUrl();
    }

    public static class InvalidConfigException extends Exception {

        private static final long serialVersionUID = -4694259157256480032L;

        InvalidConfigException(String msg) {
            super(msg);
        }

        InvalidConfigException() {
            this("Example SDK was not configured correctly.");
        }
    }
}
