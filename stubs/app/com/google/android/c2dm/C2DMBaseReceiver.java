/*
 * Stand-in for Google's C2DM client helper: the IntentService base that the app's C2DMReceiver
 * extends. It stores the registration id and dispatches registrations and messages.
 */
package com.google.android.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public abstract class C2DMBaseReceiver extends IntentService {
    public C2DMBaseReceiver(String senderId) {
        super(senderId);
    }

    protected abstract void onMessage(Context context, Intent intent);

    public abstract void onError(Context context, String errorId);

    public void onRegistered(Context context, String registrationId) throws IOException {
    }

    public void onUnregistered(Context context) {
    }

    @Override
    public final void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        if (C2DMessaging.REGISTRATION_INTENT.equals(intent.getAction())) {
            String registrationId = intent.getStringExtra(C2DMessaging.EXTRA_REGISTRATION_ID);
            String error = intent.getStringExtra("error");
            if (intent.getStringExtra("unregistered") != null) {
                C2DMessaging.setRegistrationId(context, "");
                onUnregistered(context);
            } else if (error != null) {
                onError(context, error);
            } else {
                C2DMessaging.setRegistrationId(context, registrationId);
                try {
                    onRegistered(context, registrationId);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else if (C2DMessaging.RECEIVE_INTENT.equals(intent.getAction())) {
            onMessage(context, intent);
        }
    }

    /** Starts the app's C2DMReceiver service with the push service's intent. */
    static void runIntentInService(Context context, Intent intent) {
        // No wake lock is taken here, unlike the C2DM helper, which acquires one before starting
        // the service and releases it after onHandleIntent.
        intent.setClassName(context, context.getPackageName() + ".C2DMReceiver");
        context.startService(intent);
    }
}
