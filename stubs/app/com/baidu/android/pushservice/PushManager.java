/*
 * Stand-in for Baidu's push SDK, which no package registry serves. startWork plays the push
 * service: it binds at once and reports the ids through the RECEIVE intent to the app's
 * PushMessageReceiver; stopWork unbinds the same way.
 */
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class PushManager {
    public static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";
    public static final String ACTION_MESSAGE = "com.baidu.android.pushservice.action.MESSAGE";
    public static final String ACTION_NOTIFICATION_CLICK = "com.baidu.android.pushservice.action.notification.CLICK";

    public static void startWork(Context context, int loginType, String apiKey) {
        Intent bind = new Intent(ACTION_RECEIVE);
        bind.setPackage(context.getPackageName());
        bind.putExtra(PushMessageReceiver.EXTRA_METHOD, PushMessageReceiver.METHOD_BIND);
        bind.putExtra(PushMessageReceiver.EXTRA_APP_ID, apiKey);
        bind.putExtra(PushMessageReceiver.EXTRA_USER_ID, UUID.randomUUID().toString().replace("-", ""));
        bind.putExtra(PushMessageReceiver.EXTRA_CHANNEL_ID, Long.toString(UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE));
        bind.putExtra(PushMessageReceiver.EXTRA_REQUEST_ID, UUID.randomUUID().toString());
        context.sendBroadcast(bind);
    }

    public static void stopWork(Context context) {
        Intent unbind = new Intent(ACTION_RECEIVE);
        unbind.setPackage(context.getPackageName());
        unbind.putExtra(PushMessageReceiver.EXTRA_METHOD, PushMessageReceiver.METHOD_UNBIND);
        unbind.putExtra(PushMessageReceiver.EXTRA_REQUEST_ID, UUID.randomUUID().toString());
        context.sendBroadcast(unbind);
    }
}
