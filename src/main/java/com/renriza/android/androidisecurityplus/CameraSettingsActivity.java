/*
 * Hosts a camera's settings screen: it reads the device alias from its launch intent, places a
 * CameraSettingsFragment in the fragment container and sends results back to the activity that
 * launched it. The firmware-update and highlight-reel callbacks from child fragments each set
 * RESULT_OK with a flag extra and then finish. A broadcast receiver registered in onCreate and
 * removed in onDestroy closes the screen on logout. When an EventsFragment is shown, back presses
 * go through it first so its page can step up before the activity itself goes back.
 */
package com.renriza.android.androidisecurityplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.ValueCallback;

import com.renriza.mobilesdk.LogUtils;
import com.renriza.util.MyStaticObject;

@SuppressLint("NewApi")
public class CameraSettingsActivity extends AppCompatActivity
        implements FirmwareUpdateFragment.FirmwareUpdateListener,
        PetHighlightReelFragment.ViewHighlightReelsButtonListener {

    /**
     * Extra key under which the caller passes the alias of the camera to configure.
     */
    public static final String KEY_DEVICE_ALIAS = "device_alias";
    /**
     * Result extra that is true when the firmware update succeeded and false when it failed.
     */
    public static final String KEY_FIRMWARE_UPDATE_SUCCESS = "firmware_update_success";
    /**
     * Result extra set to true when the user asks to view highlight reels.
     */
    public static final String KEY_NAVIGATE_TO_EVENTS_TAB = "navigate_to_events_tab";
    /**
     * Finishes this screen when an event_logout broadcast arrives and ignores any other action.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent != null && "event_logout".equals(intent.getAction())) {
                    LogUtils.println("BroadcastReceiver", "finishing CameraSettingsActivity...");
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_settings_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.camera_settings_fragment_title);
        }

        BroadcastManager.registerReceiver(this, broadcastReceiver, "event_logout");

        // Only on first creation: after a configuration change the fragment manager restores the
        // existing fragment, and adding another would stack a duplicate.
        if (savedInstanceState == null) {
            startCameraSettingsFragment();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Marks the app as in the foreground while this screen is visible; onPause clears the
        // flag.
        MyStaticObject.setAppInForeground(true);
    }

    @Override
    public void onPause() {
        super.onPause();

        MyStaticObject.setAppInForeground(false);
    }

    @Override
    protected void onDestroy() {
        // Unregistered here so the receiver does not outlive the activity.
        BroadcastManager.unregisterReceiver(this, broadcastReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.camera_settings, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // Handle item selection
        switch (item.getItemId()) {
            // Up pops a pushed fragment first and only leaves for the parent activity when the
            // back stack is empty.
            case android.R.id.home:
                FragmentManager fm = this.getSupportFragmentManager();
                if (fm.getBackStackEntryCount() > 0) {
                    fm.popBackStack();
                } else {
                    NavUtils.navigateUpFromSameTask(this);
                }
                result = true;
                break;
            // Left to the fragments
            case R.id.action_save:
            case R.id.action_send:
            case R.id.action_invite:
            case R.id.action_save_sharing:
                // Returning false means the activity did not handle these items, so the selection
                // is passed on to the fragments' onOptionsItemSelected.
                result = false;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * When an EventsFragment is present, the back press waits on an asynchronous JavaScript check.
     * The callback then either moves the fragment's page up or falls back to the normal back
     * behaviour.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(EventsFragment.class.getSimpleName());
        if (null != fragment && fragment instanceof EventsFragment) {

            EventsFragment eventsFragment = (EventsFragment) fragment;
            ValueCallback<String> callback = new JavaScriptResultCallback(eventsFragment);
            eventsFragment.checkCanGoUp(callback);
        } else {
            onSuperBackPressed();
        }
    }

    /**
     * Lets the inner callback class run the superclass back behaviour of this activity.
     */
    private void onSuperBackPressed() {
        super.onBackPressed();
    }

    /**
     * A missing intent or missing extras leave alias null, and null is still passed on. The
     * fragment receives it under the deviceAlias argument key, not KEY_DEVICE_ALIAS.
     */
    private void startCameraSettingsFragment() {
        String alias = null;
        try {
            Intent intent = getIntent();
            alias = intent.getExtras().getString(KEY_DEVICE_ALIAS);
        } catch (Exception e) {
            e.printStackTrace();
        }

        FragmentManager fm = this.getSupportFragmentManager();
        Fragment cameraSettings = new CameraSettingsFragment();
        Bundle args = new Bundle();
        args.putString("deviceAlias", alias);
        cameraSettings.setArguments(args);

        // Create the cameraSettings fragment that is our detail view, replacing whatever is in the current fragment container.
        fm.beginTransaction().replace(R.id.fragment_container, cameraSettings,
                CameraSettingsFragment.class.getSimpleName()).commit();
    }

    /**
     * Both firmware outcomes return RESULT_OK; the caller tells them apart only by the
     * KEY_FIRMWARE_UPDATE_SUCCESS extra.
     */
    @Override
    public void onFirmwareUpdateSucceeded() {
        Intent data = new Intent();
        data.putExtra(KEY_FIRMWARE_UPDATE_SUCCESS, true);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    public void onFirmwareUpdateFailed() {
        Intent data = new Intent();
        data.putExtra(KEY_FIRMWARE_UPDATE_SUCCESS, false);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    // PetHighlightReelFragment callbacks
    @Override
    public void onViewHighlightReelsButtonClicked() {
        Intent data = new Intent();
        data.putExtra(KEY_NAVIGATE_TO_EVENTS_TAB, true);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * Receives the string result of the fragment's JavaScript check. Boolean.parseBoolean treats
     * anything other than "true" (any case), including null, as false, so an unexpected value
     * falls back to a normal back press.
     */
    private class JavaScriptResultCallback implements ValueCallback<String> {

        private EventsFragment eventsFragment;

        JavaScriptResultCallback(EventsFragment fragment) {
            eventsFragment = fragment;
        }
        @Override
        public void onReceiveValue(String value) {
            boolean canGoUp = Boolean.parseBoolean(value);
            if (canGoUp) {
                eventsFragment.goUp();
            } else {
                onSuperBackPressed();
            }
        }
    }
}
