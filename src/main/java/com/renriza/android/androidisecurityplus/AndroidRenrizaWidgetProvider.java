/*
 * Drives the home-screen widget. Every update applies one RemoteViews layout to all widget ids,
 * and a tap on its container opens TabFragmentActivity. Enabling the first widget instance
 * triggers C2DM registration.
 */
package com.renriza.android.androidisecurityplus;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.google.android.c2dm.C2DMessaging;

public class AndroidRenrizaWidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
		        R.layout.appwidgetlayout);
		
		
		Intent intent = new Intent(context.getApplicationContext(), TabFragmentActivity.class);
		
		// Request code 1: the push notification's intent (code 0, FLAG_CANCEL_CURRENT) would otherwise cancel this one.
		PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// Set the action to perform on "click"
		remoteViews.setOnClickPendingIntent(R.id.appwidget_linearlayout, pendingIntent);
		
		// Passing the whole id array gives every instance the same views and the same click
		// target.
		appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
	}

    /**
     * The framework calls onEnabled when the first instance of this widget is added, not on every
     * update.
     */
    @Override
    public void onEnabled(Context context) {
        // C2DMessaging registration
        C2DMessaging.register(context, "YOUR_C2DM_SENDER_ID");
    }
}
