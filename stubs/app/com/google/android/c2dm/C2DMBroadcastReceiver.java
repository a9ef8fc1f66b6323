/*
 * Stand-in for Google's C2DM client helper: the manifest's receiver for the push service's
 * REGISTRATION and RECEIVE intents, handed on to the app's C2DMBaseReceiver service.
 */
package com.google.android.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class C2DMBroadcastReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        C2DMBaseReceiver.runIntentInService(context, intent);
        setResult(-1 /* Activity.RESULT_OK */, null, null);
    }
}
