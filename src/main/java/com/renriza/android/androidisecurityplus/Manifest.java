/*
 * Holds permission name strings as constants; C2D_MESSAGE is a permission name under this app's
 * package.
 */
package com.renriza.android.androidisecurityplus;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.renriza.android.androidisecurityplus.permission.C2D_MESSAGE";
        public static final String androidisecurityplus="android.permission.READ_EXTERNAL_STORAGE.com.renriza.android.androidisecurityplus";
    }
}
