/*
 * Shows the camera setup tutorial in one fragment under a toolbar with an up arrow. Back presses
 * go to that fragment first, so it can step from its second page back to its first before the
 * activity closes. The fragment is added once, on first creation, and is found again by its class
 * simple name, which serves as its tag. Resume and pause keep a shared foreground flag in
 * MyStaticObject current.
 */
package com.renriza.android.androidisecurityplus;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.renriza.util.MyStaticObject;

public class DeviceSetupTutorialActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_setup_tutorial);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.setup_camera_button_title);
        }

        // Show the setup tutorial
        if (savedInstanceState == null) {
            // Add the fragment only on first creation. After recreation the fragment manager
            // restores it, and adding it again would stack a second copy in the container.
            addCamSetupTutorialOneFrag();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set true here and false in onPause, so the flag says whether this activity is between
        // resume and pause.
        MyStaticObject.setAppInForeground(true);
    }

    @Override
    public void onPause() {
        super.onPause();

        MyStaticObject.setAppInForeground(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean terminateProcess = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The fragment is added without addToBackStack, so while it is the only one shown
                // the count is zero and up finishes the activity. Both branches return true to
                // mark the item handled.
                FragmentManager fm = getSupportFragmentManager();
                if (fm.getBackStackEntryCount() > 0) {
                    fm.popBackStack();
                } else {
                    finish();
                }
                terminateProcess = true;
                break;

            default:
                terminateProcess = super.onOptionsItemSelected(item);
                break;
        }
        return terminateProcess;
    }

    public void addCamSetupTutorialOneFrag() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // This tag must equal the one onBackPressed searches for, or back presses skip the
        // fragment.
        ft.add(R.id.fragment_container, DeviceSetupTutorialFragment.newInstance(), DeviceSetupTutorialFragment.class.getSimpleName());
        ft.commit();
    }

    @Override
    public void onBackPressed() {
        // handle custom action for back press
        DeviceSetupTutorialFragment fragment = (DeviceSetupTutorialFragment) getSupportFragmentManager().findFragmentByTag(DeviceSetupTutorialFragment.class.getSimpleName());
        boolean terminateProcess = false;
        if (fragment != null) {
            terminateProcess = fragment.handleBackButtonPress();
        }
        if (!terminateProcess) {
            super.onBackPressed();
        }
    }

}
