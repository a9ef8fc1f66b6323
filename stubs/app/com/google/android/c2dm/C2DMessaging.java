/*
 * Stand-in for Google's C2DM client helper, which no package registry serves. register() plays the
 * push service: it makes a registration id and hands it back through the REGISTRATION intent the
 * real service broadcasts. sendC2DMinfoToRenrizaServer is the app's own logic.
 */
package com.google.android.c2dm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.renriza.im.ServerManager;
import com.renriza.mobilesdk.AuthenticationManager;
import com.renriza.mobilesdk.LogUtils;
import com.renriza.util.MyStaticObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

public final class C2DMessaging {
    public static final String REGISTRATION_INTENT = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String RECEIVE_INTENT = "com.google.android.c2dm.intent.RECEIVE";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String PREFERENCE = "com.google.android.c2dm";
    private static final String REGISTRATION_ID = "dm_registration";

    public static void register(Context context, String senderId) {
        // senderId is ignored and nothing leaves the device: this stub at once broadcasts a random
        // registration id. The C2DM helper instead starts the push service's REGISTER intent with
        // the sender and waits for the service's REGISTRATION reply.
        Intent registration = new Intent(REGISTRATION_INTENT);
        registration.setPackage(context.getPackageName());
        registration.addCategory(context.getPackageName());
        registration.putExtra(EXTRA_REGISTRATION_ID, UUID.randomUUID().toString().replace("-", ""));
        context.sendBroadcast(registration);
    }

    public static String getRegistrationId(Context context) {
        return context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE).getString(REGISTRATION_ID, "");
    }

    static void setRegistrationId(Context context, String registrationId) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE).edit();
        editor.putString(REGISTRATION_ID, registrationId);
        editor.commit();
    }

    /**
     * Sends this device's registration id to the push-registration URL of the server, as
     * BaiduPushMessageReceiver.sendBaiduInfoToRenrizaServer does for Baidu.
     */
    public static boolean sendC2DMinfoToRenrizaServer(Context context) {
        String registrationId = getRegistrationId(context);
        if (registrationId.length() == 0 || AuthenticationManager.getInstance() == null
                || AuthenticationManager.getInstance().getCurrentUser() == null) {
            return false;
        }
        try {
            String appvers = "0.0.0";
            try {
                appvers = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            String url = ServerManager.getPushNotificationRegistrationURLString();
            url = ServerManager.replaceArgWithValue(url, "appName", context.getString(MyStaticObject.getResourceId(context, "c2dm_app_name", "string")));
            url = ServerManager.replaceArgWithValue(url, "appVersion", appvers);
            url = ServerManager.replaceArgWithValue(url, "deviceUuid", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            url = ServerManager.replaceArgWithValue(url, "deviceToken", registrationId);
            url = ServerManager.replaceArgWithValue(url, "deviceName", "whatever");
            url = ServerManager.replaceArgWithValue(url, "deviceModel", URLEncoder.encode(Build.MODEL, "UTF-8"));
            url = ServerManager.replaceArgWithValue(url, "deviceSystemVersion", URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8"));
            url = ServerManager.replaceArgWithValue(url, "pushBadge", "enabled");
            url = ServerManager.replaceArgWithValue(url, "pushAlert", "enabled");
            url = ServerManager.replaceArgWithValue(url, "pushSound", "enabled");
            url = ServerManager.replaceArgWithValue(url, "os", "android");
            url = ServerManager.replaceArgWithValue(url, "username", AuthenticationManager.getInstance().getCurrentUser().getAlias());

            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            InputStream in = connection.getInputStream();
            while (in.read() != -1) {
            }
            in.close();
            LogUtils.println("C2DM registration sent, HTTP " + connection.getResponseCode());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
