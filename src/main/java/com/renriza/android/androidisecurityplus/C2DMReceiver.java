/*
 * Handles cloud-to-device push callbacks: on registration it hands itself to
 * C2DMessaging.sendC2DMinfoToRenrizaServer and shows a shortened token on every placed widget, and
 * on each message it writes the payload to those widgets and then alerts the user. When the app is
 * in the background the alert is a status-bar notification that opens TabFragmentActivity with the
 * device alias and event id. When the app is in the foreground the payload goes through a Handler
 * that shows a custom toast at the top of the screen. updateAppWidget is the shared path both
 * callbacks use for widget text, and the mute preference only decides whether sound and vibration
 * are added.
 */
package com.renriza.android.androidisecurityplus;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.c2dm.C2DMBaseReceiver;
import com.google.android.c2dm.C2DMessaging;
import com.renriza.mobilesdk.LogUtils;
import com.renriza.util.MyStaticObject;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class C2DMReceiver extends C2DMBaseReceiver {

    /**
     * Created when the receiver is constructed, and the Handler takes no Looper argument, so toast
     * messages run on the Looper of the thread that builds the receiver.
     */
    private final C2DMToastHandler mToastHandler = new C2DMToastHandler(this);

    /**
     * Holds the receiver through a WeakReference so a queued toast message does not keep the
     * receiver reachable; being a static nested class it has no hidden outer reference.
     */
    private static class C2DMToastHandler extends Handler {

        WeakReference<C2DMReceiver> mC2DMReceiver;

        C2DMToastHandler(C2DMReceiver c2dmReceiver) {
            this.mC2DMReceiver = new WeakReference<>(c2dmReceiver);
        }

        @Override
        public void handleMessage(Message msg) {

            LayoutInflater li;
            Toast toast;
            // msg.obj must be the payload String put there by onMessage; it becomes the text of
            // the inflated toast layout, stretched across the top of the screen.
            C2DMReceiver c2dmReceiver = mC2DMReceiver.get();

            li = (LayoutInflater) c2dmReceiver.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = li.inflate(R.layout.push_notification_toast, null);

            TextView text = (TextView) layout.findViewById(R.id.Toast2TextView);
            toast = new Toast(c2dmReceiver.getApplicationContext());

            text.setText((String) msg.obj);
            toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.TOP, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
            toast.show();
        }
    }

    public C2DMReceiver() {
        super("YOUR_C2DM_SENDER_ID");
    }

    /**
     * Only the token argument is passed to updateAppWidget, so the widget's message text is not
     * set here.
     */
    @Override public void onRegistered(Context context, String registration) throws IOException {
        LogUtils.println("C2DM Registration ID arrived: Fantastic!!!");
        LogUtils.println("C2DM " + registration);

        //Lets send the registration info to the Renriza server
        C2DMessaging.sendC2DMinfoToRenrizaServer(this);

        //Lets update the widget with the registration id
        updateAppWidget(null, registration);
    }

    public static final String FROM_NOTIFICATION = "fromNotification";

    @Override protected void onMessage(Context context, Intent intent) {
        LogUtils.println("C2DM Message: Fantastic!!!");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing preference reads as false, so sound and vibration stay on until the user mutes
        // them.
        boolean isMuteNotificationOn = prefs.getBoolean("mute_push_notification", false);

        Bundle extras = intent.getExtras();
        // An intent with no extras is ignored entirely: no widget update, notification or toast.
        if (extras != null) {
            boolean isMyAppInForeground = MyStaticObject.isAppInForeground();

            // key1 carries the device alias and key2 the event id; an absent key gives null, and a
            // null payload still reaches updateAppWidget, which then sets no message text.
            String payload = (String) extras.get("payload");
            String deviceAlias = (String) extras.get("key1");
            String eventId = (String) extras.get("key2");

            LogUtils.println("C2DM payload=" + payload);
            LogUtils.println("C2DM key1=" + deviceAlias);
            LogUtils.println("C2DM key2=" + eventId);

            // The widget is updated whether or not the app is in the foreground.
            updateAppWidget(payload, null);

            if (!isMyAppInForeground) {
                Class<?> activity = TabFragmentActivity.class;
                Intent notificationIntent = new Intent(this, activity);

                notificationIntent.putExtra("deviceAlias", deviceAlias);
                notificationIntent.putExtra("eventId", eventId);
                // These extras tell TabFragmentActivity which device and event the tap refers to
                // and that it came from the notification; FLAG_ACTIVITY_CLEAR_TOP clears
                // activities above an existing instance in the task.
                notificationIntent.putExtra(FROM_NOTIFICATION, true);
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // Request code 0 with FLAG_CANCEL_CURRENT drops any earlier matching pending
                // intent, so a tap always carries the extras of the newest message.
                PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                //Lets construct the notification
                NotificationCompat.Builder nb = new NotificationCompat.Builder(context);
                nb.setSmallIcon(R.drawable.ic_stat);
                nb.setTicker(this.getString(R.string.app_name));
                nb.setWhen(System.currentTimeMillis());
                nb.setContentTitle(this.getString(R.string.app_name));
                nb.setContentText(payload);
                // BigTextStyle lets the expanded notification show the whole payload instead of
                // one truncated line.
                nb.setStyle(new NotificationCompat.BigTextStyle().bigText(payload));
                nb.setContentIntent(contentIntent);
                Notification newNotification = nb.build();

                if (!isMuteNotificationOn) {
                    newNotification.defaults |= Notification.DEFAULT_SOUND;
                    newNotification.defaults |= Notification.DEFAULT_VIBRATE;
                }
                // Default lights are cleared so the custom LED settings below take effect: opaque
                // green, 300 ms on and 1000 ms off, switched on by FLAG_SHOW_LIGHTS.
                newNotification.defaults &= ~Notification.DEFAULT_LIGHTS;
                newNotification.ledARGB = 0xff00ff00;
                newNotification.ledOnMS = 300;
                newNotification.ledOffMS = 1000;
                newNotification.flags |= Notification.FLAG_SHOW_LIGHTS;
                // FLAG_AUTO_CANCEL removes the notification once the user taps it.
                newNotification.flags |= Notification.FLAG_AUTO_CANCEL;

                NotificationManager m_notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                //Lets make sure all previous notifications are cleared first, to avoid accumulation.
                m_notificationManager.cancelAll();

                //Lets go ... fire the notification ... and yes, there is just one instance, always.
                m_notificationManager.notify(0x01, newNotification);
            }

            else {
                //Lets just show a correct toast

                Message msg = new Message();
                // Posting through the handler shows the toast on the handler's Looper thread
                // instead of the thread running onMessage.
                msg.obj = payload;
                mToastHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Errors are only logged; nothing is retried or shown to the user.
     */
    @Override public void onError(Context context, String errorId) {
        LogUtils.println("C2DM Error occured!!! " + errorId);
    }

    /**
     * Each argument is optional: a non-null push_message sets the message view and a non-null
     * push_token sets the token view, and every AndroidRenrizaWidgetProvider instance gets its own
     * fresh RemoteViews with those values.
     */
    private void updateAppWidget(final String push_message, final String push_token) {
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        final ComponentName renrizaWidget = new ComponentName(this, AndroidRenrizaWidgetProvider.class);

        final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(renrizaWidget);
        // With no placed widgets the id array is empty and nothing is sent.
        if (appWidgetIds.length > 0) {
            for (int appWidgetId : appWidgetIds) {
                RemoteViews remoteView = new RemoteViews(this.getPackageName(), R.layout.appwidgetlayout);
                if (push_message != null) {
                    remoteView.setTextViewText(R.id.appwidget_textview2, push_message);
                }
                if (push_token != null) {

                    String _push_token = push_token.trim();
                    String dispPushToken = _push_token;
                    try {
                        // Keeps the first ten characters, a line break, then the last nine: for a
                        // 30-character token that is indexes 0 to 9, then 21 to 29. A token under
                        // ten characters makes substring throw and lands in the catch.
                        dispPushToken = _push_token.substring(0, 10);
                        dispPushToken = dispPushToken + "\n";
                        dispPushToken = dispPushToken + _push_token.substring(_push_token.length() - 10 + 1, _push_token.length());
                    } catch (Exception e) {
                        // Tokens too short to shorten are shown as they are
                        dispPushToken = _push_token;
                    }
                    remoteView.setTextViewText(R.id.appwidget_textview3, dispPushToken);
                }
                appWidgetManager.updateAppWidget(appWidgetId, remoteView);
            }
        }

    }
}
