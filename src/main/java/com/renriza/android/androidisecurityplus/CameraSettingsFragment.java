/*
 * Shows and edits one camera's settings, with the device looked up by its alias in the devices
 * manager. Dialogs, switches and the volume slider write only into the in-memory device object and
 * update their row; tapping Save sends that object through updateDevice, and the result comes back
 * to onDeviceUpdated or onDeviceUpdateFailed. When the view is first shown it starts background
 * requests for capabilities, the scheduler list and full service status. numRetrievalProcesses
 * counts the open requests, keeping one progress dialog up and holding back any view rebuild until
 * the count reaches zero. showConfigDialog rebuilds every row and stores the row views in
 * ConfigureDevStruct, which the handlers then update.
 */
package com.renriza.android.androidisecurityplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renriza.android.view.TwoLineSettingsItem;
import com.renriza.mobilesdk.AuthenticationManager;
import com.renriza.mobilesdk.CamSettings;
import com.renriza.mobilesdk.Device;
import com.renriza.mobilesdk.DeviceNetworkEth;
import com.renriza.mobilesdk.DeviceServiceCapabilitiesSimple;
import com.renriza.mobilesdk.DeviceServiceSettings;
import com.renriza.mobilesdk.DeviceStatus;
import com.renriza.mobilesdk.DevicesManager;
import com.renriza.mobilesdk.ErrorResponse;
import com.renriza.mobilesdk.FriendsManager;
import com.renriza.mobilesdk.LogUtils;
import com.renriza.mobilesdk.NotificationCapabilities;
import com.renriza.mobilesdk.NotificationSettings;
import com.renriza.mobilesdk.Resolution;
import com.renriza.mobilesdk.Scheduler;
import com.renriza.mobilesdk.SchedulersApiListener;
import com.renriza.mobilesdk.RenrizaUser;
import com.renriza.mobilesdk.ServiceStatusFull;
import com.renriza.mobilesdk.ServicesManager;
import com.renriza.mobilesdk.Sharing;
import com.renriza.mobilesdk.WifiExtenderCapabilities;
import com.renriza.mobilesdk.WifiExtenderSettings;
import com.renriza.util.AlertDialogManager;
import com.renriza.util.MyStaticObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * One instance receives every asynchronous reply it starts: sharing results, the time zone choice,
 * service info, the device update, scheduler operations and full service status. This is why the
 * request counter and the pending-reload flag can live in plain fields.
 */
public class CameraSettingsFragment extends Fragment implements SharingFragment. Listener,
        TimeZoneList.ZoneSelectionListener, DevicesManager.ServiceInfoListener,
        DevicesManager.DeviceUpdateListener, SchedulersApiListener,
        ServicesManager.ServiceStatusFullListener {

    private static final String TAG = CameraSettingsFragment.class.getSimpleName();

    /**
     * Becomes true only after capabilities arrive. While it is false, each showSettings call
     * starts the capability and scheduler requests again, for example when the view is rebuilt
     * after returning from a screen added to the back stack.
     */
    private boolean deviceCapabilitiesReady = false;

    /**
     * Every dialog and toggle writes into this object's settings, and Save sends it.
     * refreshDeviceConfig replaces it with a fresh lookup whenever the view is reloaded after
     * retrieval.
     */
    private Device mDevice = null;
    private String deviceAlias;

    /**
     * File name added after the partner folder and the density folder to build the asset path in
     * showConfigDialog.
     */
    private String mBrandImage = "brandImage_config.png";

    /**
     * Created once in showSettings and reused. It is asked whether an active notification filter
     * exists and receives the schedule changes made in the scheduler dialog.
     */
    private ISecuritySchedulersManager mSchedulersManager; //scheduler setting manager
    private SchedulerCfgDialog mSchedulerCfgDialog; //scheduler configuration dialog

    /**
     * Goes up just before each background request and down in that request's callback. Both
     * dismissProgressDialog and reloadConfigDialog act only when it is zero.
     */
    private int numRetrievalProcesses = 0;
    /**
     * Created on first use and reused for every request. It is only shown again, never recreated,
     * and onDestroy releases it.
     */
    private ProgressDialog progressDialog;

    /**
     * Set when a view reload had to wait for requests still in flight.
     */
    private boolean reloadPending = false;

    /**
     * Holds the row views found by the latest showConfigDialog, so dialog handlers can change a
     * row's value text without searching the view tree again.
     */
    private ConfigureDevStruct m_configureDevObj = new ConfigureDevStruct();

    /**
     * Three states: null until the preferences are first read, then the cached answer for as long
     * as this fragment instance lives.
     */
    private Boolean isFirstTimeUser;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment would get neither onCreateOptionsMenu nor the Save item's
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.configuredev, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // showSettings and everything it calls look rows up through getView(), so this is the
        // earliest point where it can run.
        showSettings();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The camera_settings menu group lives on the activity's shared toolbar. It is shown on
        // resume and hidden again in onPause, so Save is offered only while this screen is in
        // front.
        ActionBar actionbar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if (actionbar != null) {
            actionbar.setTitle(R.string.camera_settings_fragment_title);

            Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
            if (toolbar != null) {
                toolbar.getMenu().setGroupVisible(R.id.camera_settings, true);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ActionBar actionbar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if (actionbar != null) {
            Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
            if (toolbar != null) {
                toolbar.getMenu().setGroupVisible(R.id.camera_settings, false);
            }
        }
    }

    @Override
    public void onDestroy() {
        // A dialog still showing when the fragment goes away would be left attached to the window,
        // so it is dismissed and the reference dropped.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.setGroupVisible(R.id.camera_settings, true);
        LogUtils.println(TAG, "onCreateOptionsMenu -----");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LogUtils.println(TAG, "onOptionsItemSelected -----");

        boolean handled;

        switch (item.getItemId()) {
            // Save does not raise numRetrievalProcesses. The progress dialog it shows is therefore
            // dismissed by the update callbacks only when no retrieval is still open.
            case R.id.action_save:
                showProgressDialog();
                DevicesManager.getInstance().updateDevice(mDevice, this);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Tells onSingelChoiceItemSelected which setting and which row a chosen index belongs to.
     */
    private enum DialogType {
        STATUS,
        TIMEZONE,
        NIGHT_VISION,
        ROTATION,
        QUALITY,
        FPS,
        RESOLUTION,
        SENSITIVITY,
        MOBILE_NOTIFICATION
    }

    /**
     * Builds a one-choice list dialog. items holds the values to store and itemNames the labels to
     * show; selectedItem is the index to pre-check, where -1 (what indexOf returns for a current
     * value missing from the list) checks nothing.
     */
    private void showSingleChoiceDialog(final CameraSettingsFragment.DialogType type,
                                        CharSequence title,
                                        final List<?> items,
                                        final CharSequence[] itemNames,
                                        int selectedItem) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // An empty or null title leaves the dialog untitled instead of showing a blank title bar.
        if (title != null && !title.equals("")) {
            builder.setTitle(title);
        }

        CharSequence[] values = itemNames;
        // With no labels, each item's own string form is shown. For example a Double 15.0 shows as
        // "15.0", and an Integer 7 as "7".
        if (itemNames == null) {
            values = new CharSequence[items.size()];
            for (int i = 0; i < items.size(); i++) {
                values[i] = "" + items.get(i);
            }
        }

        // Tapping a choice applies it and closes the dialog at once. There is no OK step, and
        // Cancel leaves the setting as it was.
        builder.setSingleChoiceItems(values, selectedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                onSingelChoiceItemSelected(type, items, itemNames, whichButton );
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.cancel_button_title, null /*listener*/);

        builder.create().show();
    }

    /**
     * Writes the chosen value into the device's camera settings and copies the label into the
     * matching row. Nothing reaches the cloud until Save.
     */
    private  void  onSingelChoiceItemSelected(CameraSettingsFragment.DialogType type,
                                              List<?> items,
                                              CharSequence[] itemNames,
                                              int index ) {
        // For every type but MOBILE_NOTIFICATION, the index must lie inside items. Notification
        // labels have an extra "Off" entry at index 0, and in the plain on/off case items is
        // empty, so only a negative index or a null list is rejected there.
        if ( index < 0 || items == null ||
                (type != DialogType.MOBILE_NOTIFICATION && index >= items.size())) {
            return;
        }

        CamSettings camSettings = mDevice.getSettings().getCamSettings();

        switch ( type ) {
            case STATUS:
                // Index 0 is the viewable-by-friends entry and index 1 the private entry, matching
                // the order built in showStatusDialog.
                boolean hidden = (index == 1);
                mDevice.getSettings().getSharing().setHidden( hidden );
                m_configureDevObj.statusLayout.setValueText( itemNames[ index] );
                break;
            case NIGHT_VISION:
                Device.IRMode irMode = (Device.IRMode )items.get( index );
                camSettings.setIrMode( irMode );
                m_configureDevObj.nightVisionLayout.setValueText( itemNames[index] );
                break;
            case ROTATION:
                Device.Rotation rotation = (Device.Rotation )items.get( index );
                camSettings.setRotation( rotation );
                m_configureDevObj.rotationLayout.setValueText( itemNames[index] );
                break;
            case FPS:
                // showFpsDialog always supplies Double values, both from capabilities and from the
                // integer range it builds, so this cast holds for lists made there.
                double fps = (Double )items.get( index );
                camSettings.setFps( fps );
                m_configureDevObj.fpsLayout.setValueText( "" + items.get( index ) );
                break;
            case QUALITY:
                int quality = (Integer )items.get( index );
                camSettings.setQuality( quality );
                m_configureDevObj.qualityLayout.setValueText( "" + items.get( index ) );
                break;
            case RESOLUTION:
                Resolution res = (Resolution )items.get( index );
                camSettings.setResolution( res );
                m_configureDevObj.resolutionLayout.setValueText( itemNames[index] );
                break;
            case SENSITIVITY:
                int sens = (Integer )items.get( index );
                camSettings.setMotionSensitivity( sens );
                m_configureDevObj.sensitivityLayout.setValueText( itemNames[ index ] );
                break;
            case MOBILE_NOTIFICATION:
                NotificationSettings ns = camSettings.getMotionServiceSettings().getNotificationSettings();
                // Index 0 is always the "Off" label. Turning push off leaves the stored filter as
                // it is.
                if ( index == 0 ) {
                    ns.setPushNotificationEnabled(false);
                } else {
                    ns.setPushNotificationEnabled(true);
                    // In the plain on/off case validFilters is empty, so choosing "On" only
                    // enables push and keeps the current filter.
                    if (items != null && items.size() > 0) {
                        // Labels sit one place ahead of filters because of "Off". For example,
                        // with filters [OBJECTS_OR_PEOPLE, PEOPLE_ONLY], index 2 selects
                        // items.get(1), which is PEOPLE_ONLY.
                        NotificationCapabilities.Filter filter = (NotificationCapabilities.Filter)items.get(index - 1);
                        ns.setFilter(filter);
                    }

                    // Turning on push also marks the recording switch as on. If
                    // updateMotionDectionViews gave that switch a listener, the change also sets
                    // motion recording on in the settings.
                    m_configureDevObj.cloudDVREnabledBtn.setChecked( true );
                }

                m_configureDevObj.mobileNotificationLayout.setValueText( itemNames[index] );
                // The schedule row is enabled only while email or push is on, so it has to be
                // redrawn after push changes.
                updateSchedulerNotificationView();
                break;
            case TIMEZONE:
                break;
            default:
                break;
        }
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        if (args != null){
            deviceAlias = args.getString("deviceAlias");
        }
        // The device is looked up here, as soon as arguments arrive, so mDevice is already set
        // when onViewCreated runs showSettings.
        refreshDeviceConfig();
    }

    private void refreshDeviceConfig(){
        // A null result means no device with this alias is known. In that case the user is told
        // the camera cannot be configured, and mDevice stays null.
        mDevice = DevicesManager.getInstance().getDeviceByAlias(deviceAlias);

        if( mDevice == null ) {
            new AlertDialog.Builder(getActivity()).setTitle( R.string.main_title)
                    .setMessage( R.string.camera_is_not_online_no_config)
                    .setPositiveButton( R.string.close_button_title, null )
                    .show();
        } else {
            mDevice.getCapabilities();
            mDevice.getSettings();
        }
    }

    //implementation of SharingFragment.Listener interface
    @Override public void returnData(int result) {
        // The sharing screen changed its own copy of the device and the stored one; this copy
        // takes their share list (keeping its own private flag), so the count shown when this
        // view is rebuilt and the diff sent by Save do not undo the sharing.
        Sharing sharing = DevicesManager.getInstance().getDeviceByAlias(deviceAlias).getSettings().getSharing();
        sharing.setHidden(mDevice.getSettings().getSharing().isHidden());
        mDevice.getSettings().setSharing(sharing);
        // Replaces the friend count shown after sharing changes, for example "2 friends". A screen
        // rebuilt while sharing was open has no rows yet; they are filled from mDevice later.
        if (m_configureDevObj.sharingLayout != null) {
            m_configureDevObj.sharingLayout.setValueText(result + " " + getString(R.string.friends));
        }
    }

    /***************************************************************
     //Sharing methods and listeners
     ****************************************************************/
    private void launchSharingFragment() {
        // Sharing reports back through returnData and is also given this fragment as its target.
        // Because the change goes on the back stack, pressing back rebuilds this view and runs
        // showSettings again.
        final FragmentManager fm = getFragmentManager();
        final SharingFragment sharingFragment = new SharingFragment();
        sharingFragment.setSelectedUsername(mDevice.getDeviceAlias());
        sharingFragment.setListener(this);
        sharingFragment.setTargetFragment(this, 0);
        fm.beginTransaction()
                .replace(R.id.fragment_container, sharingFragment, SharingFragment.class.getSimpleName())
                .addToBackStack(null)
                .commit();
    }

    /**
     * ***********************************************************************************************
     * Time Zone
     * ***********************************************************************************************
     */
    private void showTimeZoneDialog() {
        // Opens the zone picker with up to two zones to list first. The choice arrives later in
        // onZoneSelected.
        LogUtils.println("timezone clicked!");

        String savedZone = "";
        if (mDevice != null) {
            savedZone = mDevice.getSettings().getTimezone();
        }

        // The camera's saved zone goes in first and the phone's default zone second. A phone zone
        // equal to the saved one is not added twice.
        String devcieZone = TimeZone.getDefault().getID();
        ArrayList<String> priorityZones = new ArrayList<>();
        if ( !priorityZones.contains(savedZone) ){
            priorityZones.add(savedZone);
        }
        if ( !priorityZones.contains(devcieZone) ){
            priorityZones.add(devcieZone);
        }

        TimeZoneList timeZoneList = new TimeZoneList(getActivity(), priorityZones);

        timeZoneList.setZoneSelectionListener(this);
        // will go back to onZoneSelected method when a time zone is selected
    }

    @Override
    public void onZoneSelected(String zoneId) {
        // Only the zone ID is stored. The row shows the longer name built by
        // getTimeZoneDisplayName, and the value is sent to the cloud only on Save.
        String zoneDisplayName = getTimeZoneDisplayName(zoneId);
        mDevice.getSettings().setTimezone(zoneId);
        m_configureDevObj.timeZoneLayout.setValueText( zoneDisplayName );
        // will be saved to cloud when save is pressed in configuredev activity
    }

    /**
     * Returns the zone's name in the default locale, with "GMT±HH:MM, " added in front when the
     * name does not already start with GMT or UTC.
     */
    private String getTimeZoneDisplayName(String zoneId){
        long date = Calendar.getInstance().getTimeInMillis();

        TimeZone tz = TimeZone.getTimeZone( zoneId );
        String displayName;
        // While daylight time is in effect, the long daylight name is used. Otherwise the
        // no-argument getDisplayName gives the long standard name in the default locale.
        if ( tz.inDaylightTime( new Date() )) {
            displayName = tz.getDisplayName( true, TimeZone.LONG, Locale.getDefault() );
        } else {
            displayName = tz.getDisplayName();
        }

        // The offset is taken at the current instant, so it includes daylight saving. For example,
        // +19,800,000 ms gives "GMT+05:30, " followed by the name.
        if ( !displayName.startsWith("GMT") && !displayName.startsWith("UTC") ) {
            //display is not GMT based. Prepend GMT(+/-)HH:MM, Time Zone
            int offset = tz.getOffset( date );
            long p = Math.abs(offset);
            StringBuilder name = new StringBuilder();
            name.append("GMT");

            if ( offset < 0 ) {
                name.append('-');
            } else {
                name.append('+');
            }

            // Whole hours of the absolute offset, padded to two digits. For 19,800,000 ms this is
            // 5, written "05".
            int hour = (int)(p / (60*60*1000));
            if ( hour < 10 ) {
                name.append('0');
            }
            name.append(hour);
            name.append(':');

            // Total minutes, with the whole hours removed. For 19,800,000 ms this is 330 % 60 =
            // 30.
            int min = (int)(p / (60*1000));
            min %= 60;
            if ( min < 10 ) {
                name.append('0');
            }
            name.append(min);

            displayName = name.toString() + ", " + displayName;
        }

        return displayName;
    }

    /**
     * Edits the camera name in a text field that starts with the current name. Only names that
     * pass the checks below are written to the settings and shown in the name row.
     */
    private void showDisplayNameDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.camera_name);

        final EditText nameField = new EditText( getActivity() );
        String displayName = mDevice.getSettings().getDisplayName();
        nameField.setText( displayName);
        builder.setView( nameField);

        builder.setNegativeButton(R.string.cancel_button_title, null/*listener*/);
        // The OK button is given no listener here because AlertDialog would dismiss the dialog on
        // any tap. The real handler is attached after show().
        builder.setPositiveButton(R.string.ok_button_title, null/*listener*/);

        final AlertDialog dialog = builder.create();
        dialog.show();

        View.OnClickListener positiveButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newName = nameField.getText().toString();
                int errorMessageId = 0;
                // Empty names are refused, as are names containing a colon, semicolon, pipe,
                // ampersand, equals sign, newline or double quote. The error appears on the field
                // and the dialog stays open for another try.
                if (newName == null || newName.equals("")) { //check if name is valid.
                    errorMessageId = R.string.cam_name_cannot_be_blank;
                } else if (newName.contains(":") ||
                        newName.contains(";") ||
                        newName.contains("|") ||
                        newName.contains("&")||
                        newName.contains("=") ||
                        newName.contains("\n") ||
                        newName.contains("\"") ) {
                    errorMessageId = R.string.cam_name_cannot_contain_such_charactor;
                }

                if (errorMessageId != 0) {
                    nameField.setError(getActivity().getText(errorMessageId));
                } else {
                    mDevice.getSettings().setDisplayName( newName);
                    m_configureDevObj.nameLayout.setValueText( newName);
                    // will be saved to cloud when save is pressed in configuredev activity
                    dialog.dismiss();
                }
            }
        };
        // getButton returns the button only once the dialog is shown. Replacing its click listener
        // here keeps the dialog open when the name is refused.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(positiveButtonListener);
    }

    /**
     * Offers the two sharing states. The stored flag is changed only by the choice handler, and
     * the row shows the chosen label.
     */
    private void showStatusDialog() {
        CharSequence itemNames[] = new CharSequence[] {getString(R.string.cameraViewableByFriends),
                getString(R.string.cameraPrivate)};
        // The list mirrors the labels only so that onSingelChoiceItemSelected passes its
        // index-range check. For STATUS its values are never read.
        List<Object> items = new ArrayList<>(Arrays.asList((Object[])itemNames));
        LogUtils.println("dummy list size: " + items.size());
        // A null hidden flag counts as not hidden, so index 0, the viewable-by-friends entry, is
        // pre-checked.
        int selectedIndex = (
                mDevice.getSettings().getSharing().isHidden() == null ||
                        !mDevice.getSettings().getSharing().isHidden()
        ) ? 0 : 1;

        CharSequence title = getActivity().getString(R.string.change_camera_status);
        showSingleChoiceDialog( DialogType.STATUS, title, items, itemNames, selectedIndex );
    }

    private void showNightVisionDialog() {
        // The order is always AUTO, ON, OFF, whatever the camera reports. If the current mode is
        // null or not in the list, indexOf gives -1 and nothing is pre-checked.
        List<Device.IRMode> modes = new ArrayList<>();
        modes.add(Device.IRMode.AUTO);
        modes.add(Device.IRMode.ON);
        modes.add(Device.IRMode.OFF);

        CharSequence itemNames[] = new CharSequence[modes.size()];
        for (int i = 0; i < modes.size(); i++) {
            itemNames[i] = getNightVisionValueStr( modes.get(i) );
        }

        int selectedIndex = modes.indexOf(mDevice.getSettings().getCamSettings().getIrMode());
        CharSequence title = getActivity().getString(R.string.ir_config);
        showSingleChoiceDialog(DialogType.NIGHT_VISION, title, modes, itemNames, selectedIndex);
    }

    private void showRotationDialog() {
        // Rotations come only from the camera's capabilities. When that list is null, tapping the
        // row does nothing.
        List<Device.Rotation> rotations = mDevice.getCapabilities().getCamCapabilities().getRotationList();
        if (rotations != null) {
            CharSequence itemNames[] = new CharSequence[rotations.size()];
            for (int i = 0; i < rotations.size(); i++) {
                itemNames[i] = getRotationValueStr( rotations.get(i) );
            }

            int selectedIndex = rotations.indexOf(mDevice.getSettings().getCamSettings().getRotation());
            CharSequence title = getActivity().getString(R.string.rotation);
            showSingleChoiceDialog(DialogType.ROTATION, title, rotations, itemNames, selectedIndex);
        }
    }

    /**
     * Offers the camera's FPS list. When the camera reports no list, a list of whole numbers
     * across its allowed range is built instead.
     */
    private void showFpsDialog() {
        double fps = mDevice.getSettings().getCamSettings().getFps();

        List<Double> fpsList = mDevice.getCapabilities().getCamCapabilities().getFpsList();
        // Fallback example: fpsMin 1.5 and fpsMax 5.0 give 1.0, 2.0, 3.0, 4.0 and 5.0, because the
        // start is cut down to an int before counting.
        if( fpsList == null || fpsList.size() == 0 ) {
            double fpsMin = mDevice.getCapabilities().getCamCapabilities().getFpsMin();
            double fpsMax = mDevice.getCapabilities().getCamCapabilities().getFpsMax();
            fpsList = new ArrayList<>();
            for (int i = (int)fpsMin; i <= fpsMax; i++) {
                fpsList.add((double)i);
            }
        }

        // The match uses Double equality. A current value such as 7.5 with no exact entry leaves
        // nothing pre-checked.
        int selectedIndex = fpsList.indexOf(fps);
        CharSequence title = getActivity().getString(R.string.fps_prompt);
        showSingleChoiceDialog(DialogType.FPS, title, fpsList, null, selectedIndex );
    }

    /**
     * Builds every whole quality from min to max, both included. For example, min 1 and max 5 give
     * five choices, and a current value outside that range gives index -1.
     */
    private void showQualityDialog() {
        int quality = mDevice.getSettings().getCamSettings().getQuality();
        int qualityMin = mDevice.getCapabilities().getCamCapabilities().getQualityMin();
        int qualityMax = mDevice.getCapabilities().getCamCapabilities().getQualityMax();

        List<Integer> qualityList = new ArrayList<>();
        for (int i = qualityMin; i <= qualityMax; i++) {
            qualityList.add(i);
        }

        int selectedIndex = qualityList.indexOf(quality);
        CharSequence title = getActivity().getString(R.string.quality_prompt);
        showSingleChoiceDialog(DialogType.QUALITY, title, qualityList, null, selectedIndex);
    }

    /**
     * Resolutions are shown with their toString text, and the one whose ID matches the current
     * settings is pre-checked. If the list is null, the dialog is not opened.
     */
    private void showResolutionDialog() {
        List<Resolution> resolutions = mDevice.getCapabilities().getCamCapabilities().getResolutionList();
        if (resolutions != null ) {
            CharSequence itemNames[] = new CharSequence[resolutions.size()];
            for (int i = 0; i < resolutions.size(); i++) {
                itemNames[i] = getResolutionValueStr( resolutions.get(i) );
            }

            String resId = mDevice.getSettings().getCamSettings().getResolutionId();
            int selectedIndex = -1;
            // The loop runs through the whole list, so if two entries share the same ID, the last
            // one is selected.
            for (int i = 0; i < resolutions.size(); i++) {
                if (resId.equals(resolutions.get(i).getId())) {
                    selectedIndex = i;
                }
            }
            CharSequence title = getActivity().getString(R.string.size_config);
            showSingleChoiceDialog(DialogType.RESOLUTION, title, resolutions, itemNames, selectedIndex);
        }
    }

    /**
     * Offers every sensitivity from the camera's min to max, each named by
     * getSensitivityDescByValue.
     */
    private void showSensitivityDialog() {
        Integer sens = mDevice.getSettings().getCamSettings().getMotionSensitivity();
        if ( sens == null ) {
            sens = 3; //default to medium sensitivity if not in cloud yet
        }
        int sensitivityMin = mDevice.getCapabilities().getCamCapabilities().getMotionSensitivityMin();
        int sensitivityMax = mDevice.getCapabilities().getCamCapabilities().getMotionSensitivityMax();

        List<Integer> sensitivityList = new ArrayList<>();
        // Each label sits at the value minus min. With min 1 and max 5, value 3 goes to slot 2 and
        // gets the medium label.
        String[] sensitivityNameList = new String[sensitivityMax - sensitivityMin + 1];
        for (int i = sensitivityMin; i <= sensitivityMax; i++) {
            sensitivityList.add(i);
            sensitivityNameList[i-sensitivityMin] = getSensitivityDescByValue(i);
        }

        int selectedIndex = sensitivityList.indexOf(sens);
        CharSequence title = getActivity().getString(R.string.motion_sensitivity);
        showSingleChoiceDialog(DialogType.SENSITIVITY, title, sensitivityList,
                sensitivityNameList, selectedIndex);
    }

    /**
     * Values 1 to 5 map to lowest, low, medium, high and highest. Any other value gives an empty
     * label.
     */
    private String getSensitivityDescByValue(int sens) {
        String resStr = "";
        switch (sens) {
            case 1:
                resStr = getString(R.string.motion_sensitivity_lowest);
                break;
            case 2:
                resStr = getString(R.string.motion_sensitivity_low);
                break;
            case 3:
                resStr = getString(R.string.motion_sensitivity_medium);
                break;
            case 4:
                resStr = getString(R.string.motion_sensitivity_high);
                break;
            case 5:
                resStr = getString(R.string.motion_sensitivity_highest);
                break;
        }
        return resStr;
    }

    /**
     * Offers push notification choices. When the camera supports only basic motion, or reports no
     * filters, these are Off and On. Otherwise they are Off followed by one entry per supported
     * filter.
     */
    private void showMobileNotificationDialog() {
        List<NotificationCapabilities.Filter> filters = mDevice.getCapabilities().getCamCapabilities().
                getMotionServiceCapabilities().getNotificationCapabilities().getFilterList(); //Filters
        // Three filters in a fixed order. Filters the camera reports that are not among these
        // three are never offered.
        List<NotificationCapabilities.Filter> validFilters = new ArrayList<>(Arrays.asList(new NotificationCapabilities.Filter[]{
                NotificationCapabilities.Filter.BASIC_MOTION, NotificationCapabilities.Filter.OBJECTS_OR_PEOPLE,
                NotificationCapabilities.Filter.PEOPLE_ONLY}));

        if (filters != null) {
            // retainAll keeps this list's own order, not the camera's. For example, a capability
            // list [PEOPLE_ONLY, BASIC_MOTION] gives [BASIC_MOTION, PEOPLE_ONLY].
            validFilters.retainAll(filters);
        } else {
            validFilters.clear();
        }

        //try to get current notification settings for current monitor
        NotificationSettings ns = mDevice.getSettings().getCamSettings().getMotionServiceSettings().getNotificationSettings();

        // Without notification settings there is no state to show or change, so no dialog opens.
        if ( ns != null) {
            List<String> itemNames = new ArrayList<>();
            itemNames.add(getString(R.string.off));

            NotificationCapabilities.Filter filter;
            int selectedIndex = 0;

            // In this plain case items stays empty, and the choice handler only turns push on or
            // off.
            if (validFilters.size() == 0 || (validFilters.size() == 1 && validFilters.get(0) == NotificationCapabilities.Filter.BASIC_MOTION)) {
                itemNames.add(getString(R.string.on));

                if (ns.isPushNotificationEnabled()) {
                    selectedIndex = 1;
                }
            } else {
                filter = ns.getFilter();

                for (int i = 0; i < validFilters.size(); i++) {
                    itemNames.add(getActivity().getString(getPushNotificationStatusStrId(validFilters.get(i))));
                }

                // When push is on, the stored filter's position plus one is pre-checked. A filter
                // not offered, or push off, leaves index 0, "Off".
                if (ns.isPushNotificationEnabled()) {
                    int index = validFilters.indexOf(filter);
                    if(index >= 0) {
                        selectedIndex = index + 1;
                    }
                }
            }

            CharSequence title = getActivity().getString(R.string.push_notify);
            showSingleChoiceDialog(DialogType.MOBILE_NOTIFICATION, title, validFilters,
                    itemNames.toArray(new String[itemNames.size()]), selectedIndex);
        }
    }

    /**
     * Maps a rotation to its label. A null rotation or any value not named below gives an empty
     * string.
     */
    private CharSequence getRotationValueStr( Device.Rotation rotation ) {
        if ( rotation == null ) {
            return "";
        } else {
            String rotationValueStr;
            switch (rotation) {
                case MIRROR:
                    rotationValueStr = getActivity().getString(R.string.rotation_mirror);
                    break;
                case REGULAR:
                    rotationValueStr = getActivity().getString(R.string.rotation_regular);
                    break;
                case UPSIDE_DOWN:
                    rotationValueStr = getActivity().getString(R.string.rotation_vflip);
                    break;
                case UPSIDE_DOWN_MIRROR:
                    rotationValueStr = getActivity().getString(R.string.rotation_mirrorvflip);
                    break;
                default:
                    rotationValueStr = "";
                    break;
            }
            return rotationValueStr;
        }
    }

    /**
     * Maps an IR mode to its label. A null mode or any value not named below gives an empty
     * string.
     */
    private CharSequence getNightVisionValueStr( Device.IRMode irMode ) {
        if ( irMode == null ) {
            return "";
        } else {
            String irModeValueStr;
            switch (irMode) {
                case AUTO:
                    irModeValueStr = getActivity().getString(R.string.auto);
                    break;
                case OFF:
                    irModeValueStr = getActivity().getString(R.string.off);
                    break;
                case ON:
                    irModeValueStr = getActivity().getString(R.string.on);
                    break;
                default:
                    irModeValueStr = "";
                    break;
            }
            return irModeValueStr;
        }
    }

    private CharSequence getResolutionValueStr( Resolution res ) {
        return (res == null) ? "" : res.toString();
    }

    /**
     * Row text for push notification: "Off", "On", or the filter's own label. The filter label is
     * used only when the camera supports filters beyond basic motion and the stored filter has a
     * string.
     */
    private CharSequence getMobileNotificationValueStr() {
        CharSequence statusString; //final return value

        statusString = getActivity().getString( R.string.off );
        // Check push notification settings.
        if (mDevice.getSettings().getCamSettings().getMotionServiceSettings().getNotificationSettings().isPushNotificationEnabled()) {
            statusString = getActivity().getString( R.string.on );

            NotificationCapabilities.Filter filter  = mDevice.getSettings().getCamSettings().getMotionServiceSettings().getNotificationSettings().getFilter();
            List<NotificationCapabilities.Filter> filterList = mDevice.getCapabilities().getCamCapabilities().getMotionServiceCapabilities().
                    getNotificationCapabilities().getFilterList();

            if (filter != null && filterList != null) {
                boolean isFilterEmpty = false;
                // A capability list holding only BASIC_MOTION means there is no real filter
                // choice, so plain "On" is kept.
                if (filterList.size() == 1 && filterList.get(0) == NotificationCapabilities.Filter.BASIC_MOTION) {
                    isFilterEmpty = true;
                }

                if (!isFilterEmpty) {
                    int strId = getPushNotificationStatusStrId(filter);
                    // 0 means the filter has no label, so "On" is kept rather than an empty
                    // string.
                    if( strId != 0 ) {
                        statusString = getActivity().getString( strId );
                    }
                }
            }
        }

        return statusString;
    }

    /**
     * True unless the camera's filter list is null or holds only BASIC_MOTION. Any exception while
     * reading the capability chain also gives false, which selects the plain push switch.
     */
    private boolean hasComplexPushNotificationFilters() {
        boolean hasComplexPushNotificationFilters = true;
        try {
            List<NotificationCapabilities.Filter> filterList = mDevice.getCapabilities().getCamCapabilities().
                    getMotionServiceCapabilities().getNotificationCapabilities().getFilterList();

            if (filterList == null || (filterList.size() == 1) && filterList.get(0) == NotificationCapabilities.Filter.BASIC_MOTION) {
                hasComplexPushNotificationFilters = false;
            }
        } catch ( Exception e ) { hasComplexPushNotificationFilters = false; }

        return hasComplexPushNotificationFilters;
    }

    /**
     * Returns the label string ID for a filter. null or an unnamed filter gives 0, which callers
     * treat as "no label".
     */
    private int getPushNotificationStatusStrId(NotificationCapabilities.Filter filter) {
        int strId = 0;

        if (filter != null) {
            switch (filter) {
                case BASIC_MOTION:
                    strId = R.string.smart_notification_filter_any_motion;
                    break;
                case OBJECTS_OR_PEOPLE:
                    strId = R.string.smart_notification_filter_activities;
                    break;
                case PEOPLE_ONLY:
                    strId = R.string.smart_notification_filter_people;
                    break;
            }
        }

        return strId;
    }

    /**
     * The height comes before the width in this parameter list. Each axis is scaled on its own, so
     * the aspect ratio is kept only if the caller keeps it.
     */
    public Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {

        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);

        // "RECREATE" THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);

        return resizedBitmap;
    }

    /**
     * Runs when the view is created. It draws the rows from whatever is cached, then starts the
     * requests still needed and counts each one in numRetrievalProcesses.
     */
    @SuppressLint({"InflateParams", "ClickableViewAccessibility"})
    public void showSettings() {
        // Created only once per fragment instance, because showSettings runs again each time the
        // view is rebuilt.
        if (mSchedulersManager == null) {
            this.mSchedulersManager = new ISecuritySchedulersManager("iSecurityPlus",
                    getActivity().getString(R.string.ap_language_id), this);
        }

        // The rows are drawn first from cached data, so the screen is filled before any reply
        // comes back. Replies later trigger reloadConfigDialog.
        showConfigDialog();

        if (!deviceCapabilitiesReady) {
            retrieveDeviceCapabilities();
            retrieveDeviceSchedulers();
        }

        String deviceId = mDevice.getDeviceId();
        // Full service status is requested only when the services manager has none cached for this
        // device. It is the third counted request.
        if (ServicesManager.getInstance().getServiceStatusFull(deviceId) == null){
            numRetrievalProcesses++;
            showProgressDialog();
            ServicesManager.getInstance().retrieveServiceStatusFull(deviceId, this);
        }
    }

    /**
     * Fills every settings row from mDevice and its capabilities, then stores the views and
     * attaches click handlers. It runs again on each reload, so all listeners are attached afresh.
     */
    private void showConfigDialog() {
        try {
            String partnerID = mDevice.getHardware().getPartnerId();
            partnerID = partnerID.toLowerCase(Locale.ENGLISH);
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            LinearLayout brandImageLayout = (LinearLayout) getView().findViewById(R.id.brandImage_config_layout);
            // For one specific partner ID, the brand image is centered in its layout.
            if ( partnerID.equals( "heathco")) {
                brandImageLayout.setGravity(Gravity.CENTER);
            }

            String brandFileLocation;
            // The asset folder depends on the screen density. For example, 480 dpi or more uses
            // xxhdpi, 320 uses xhdpi, 240 uses hdpi, and lower values use mdpi.
            if ( metrics.densityDpi >= DisplayMetrics.DENSITY_XXHIGH ) {
                brandFileLocation = partnerID + "/xxhdpi/" + mBrandImage;
            } else if ( metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH ) {
                brandFileLocation = partnerID + "/xhdpi/" + mBrandImage;
            } else if ( metrics.densityDpi >= DisplayMetrics.DENSITY_HIGH ) {
                brandFileLocation = partnerID + "/hdpi/" + mBrandImage;
            } else {
                brandFileLocation = partnerID + "/mdpi/" + mBrandImage;
            }


            ImageView configBrandImage = (ImageView) getView().findViewById(R.id.brandImage_config);
            try {
                InputStream is = getActivity().getAssets().open(brandFileLocation);
                Bitmap bm = BitmapFactory.decodeStream(is);
                is.close();
                // On low-density screens the image is shrunk to four fifths. For example, 200x100
                // pixels becomes 160x80.
                if (metrics.densityDpi <= DisplayMetrics.DENSITY_LOW){
                    int pixHeight = bm.getHeight();
                    int pixWidth = bm.getWidth();
                    int newHeight = (pixHeight*4)/5;
                    int newWidth = (pixWidth*4)/5;
                    bm = getResizedBitmap(bm, newHeight, newWidth);
                }

                configBrandImage.setImageBitmap(bm);
            } catch (IOException e) {
            }

            LinearLayout newFirmwareLayout = (LinearLayout) getView().findViewById(R.id.camera_setting_new_firmware_layout);
            LinearLayout subscriptionExpiredLayout = (LinearLayout) getView().findViewById(R.id.camera_setting_subscription_expired);
            TextView subscriptionTitle = (TextView) getView().findViewById(R.id.camera_setting_subscription_expired_title);
            TextView subscriptionExpiredText = (TextView) getView().findViewById(R.id.camera_setting_subscription_expired_text);
            // The expired-subscription message gets the events tab title filled into its
            // placeholder.
            subscriptionExpiredText.setText(String.format(getActivity().getString(R.string.subscription_expired), getActivity().getString(R.string.events_tab_title)));
            LinearLayout firmwareUpToDateLayout = (LinearLayout) getView().findViewById(R.id.camera_setting_firmware_up_to_date_layout);
            TwoLineSettingsItem nameLayout = (TwoLineSettingsItem) getView().findViewById(R.id.nameLayout);
            TwoLineSettingsItem statusLayout = (TwoLineSettingsItem) getView().findViewById(R.id.statusLayout);
            TwoLineSettingsItem inviteLayout = (TwoLineSettingsItem) getView().findViewById(R.id.inviteLayout);
            TwoLineSettingsItem sharingLayout = (TwoLineSettingsItem) getView().findViewById(R.id.sharingLayout);
            TwoLineSettingsItem timeZoneLayout = (TwoLineSettingsItem) getView().findViewById(R.id.timezoneLayout);

            TwoLineSettingsItem nightVisionLayout = (TwoLineSettingsItem) getView().findViewById(R.id.night_vision_layout);
            TwoLineSettingsItem rotationLayout = (TwoLineSettingsItem) getView().findViewById(R.id.rotation_layout);
            LinearLayout autoAdjustButtonLayout = (LinearLayout) getView().findViewById(R.id.auto_adjust_button_layout);
            CompoundButton autoAdjustButton = (CompoundButton) getView().findViewById(R.id.auto_djust_button);
            LinearLayout autoAdjustableSettings = (LinearLayout) getView().findViewById(R.id.auto_adjustable_settings);
            TwoLineSettingsItem fpsLayout = (TwoLineSettingsItem) getView().findViewById(R.id.fps_layout);
            TwoLineSettingsItem qualityLayout = (TwoLineSettingsItem) getView().findViewById(R.id.quality_layout);
            TwoLineSettingsItem resolutionLayout = (TwoLineSettingsItem) getView().findViewById(R.id.resolution_layout);
            LinearLayout micLayout = (LinearLayout) getView().findViewById(R.id.microphone_settings);
            CompoundButton audioOnOffBtn = (CompoundButton) getView().findViewById(R.id.AudioOnOffBtn);
            TextView cloudDVRSep = (TextView) getView().findViewById(R.id.DVRSepTextView);
            LinearLayout cloudDVRLayout = (LinearLayout) getView().findViewById(R.id.DVRRoundLayout);
            LinearLayout cloudDVREnableLayout = (LinearLayout) getView().findViewById(R.id.MotionDVREnableLayout);
            TextView cloudDVREnabledTextView = (TextView) getView().findViewById(R.id.event_recording_settings_title);
            LinearLayout cloudDVREmailNotificationLayout = (LinearLayout) getView().findViewById(R.id.MotionEmailNotificationLayout);
            LinearLayout mobileNotificationSwitchLayout = (LinearLayout) getView().findViewById(R.id.MotionPushNotificationSwitchLayout);
            TwoLineSettingsItem mobileNotificationLayout = (TwoLineSettingsItem) getView().findViewById(R.id.MotionPushNotificationLayout);
            CompoundButton cloudDVREmailBtn = (CompoundButton) getView().findViewById(R.id.DVREmailBtn);
            CompoundButton cloudDVRPushBtn = (CompoundButton) getView().findViewById(R.id.DVRPushBtn);
            CompoundButton cloudDVREnabledBtn = (CompoundButton) getView().findViewById(R.id.DVREnableBtn);
            TwoLineSettingsItem sensitivityLayout = (TwoLineSettingsItem) getView().findViewById(R.id.MotionSensitivityLayout);

            LinearLayout speakerVolumeSettingsLayout = (LinearLayout)getView().findViewById(R.id.speaker_volume_settings);
            SeekBar speakerVolumeSeek = (SeekBar)getView().findViewById(R.id.SpeakerVolumeSeek);
            TwoLineSettingsItem schedulerNotificationLayout = (TwoLineSettingsItem) getView().findViewById(R.id.SchedulerNotificationLayout);
            View petHighlightReelBtn = getView().findViewById(R.id.pet_highlight_reel_title);
            LinearLayout motionBlockoutZonesLayout = (LinearLayout) getView().findViewById(R.id.MotionBlockoutZonesLayout);

            // From here on, dialog handlers reach the rows through m_configureDevObj, so every row
            // must be stored before any handler can fire.
            m_configureDevObj.nameLayout = nameLayout;
            m_configureDevObj.nameLayout.setTitleText( R.string.camera_name );
            m_configureDevObj.nameLayout.setValueText( mDevice.getSettings().getDisplayName());
            m_configureDevObj.statusLayout = statusLayout;
            m_configureDevObj.statusLayout.setTitleText( R.string.status );
            m_configureDevObj.inviteLayout = inviteLayout;
            m_configureDevObj.inviteLayout.setTitleText(R.string.InviteFriends);
            m_configureDevObj.sharingLayout = sharingLayout;
            m_configureDevObj.sharingLayout.setTitleText(R.string.share_menu_title_family_friends);
            m_configureDevObj.timeZoneLayout = timeZoneLayout;
            m_configureDevObj.timeZoneLayout.setTitleText( R.string.timezone );
            m_configureDevObj.nightVisionLayout = nightVisionLayout;
            m_configureDevObj.nightVisionLayout.setTitleText(R.string.ir_config);
            m_configureDevObj.rotationLayout = rotationLayout;
            m_configureDevObj.rotationLayout.setTitleText(R.string.rotation);
            m_configureDevObj.autoAdjustableSettings = autoAdjustableSettings;
            m_configureDevObj.autoAdjustButtonLayout = autoAdjustButtonLayout;
            m_configureDevObj.autoAdjustButton = autoAdjustButton;
            m_configureDevObj.fpsLayout = fpsLayout;
            m_configureDevObj.fpsLayout.setTitleText(R.string.fps_prompt);
            m_configureDevObj.qualityLayout = qualityLayout;
            m_configureDevObj.qualityLayout.setTitleText(R.string.quality_prompt);
            m_configureDevObj.resolutionLayout = resolutionLayout;
            m_configureDevObj.resolutionLayout.setTitleText(R.string.size_config);
            m_configureDevObj.cloudDVRSep = cloudDVRSep;
            m_configureDevObj.cloudDVRLayout = cloudDVRLayout;
            m_configureDevObj.cloudDVREnableLayout = cloudDVREnableLayout;
            m_configureDevObj.cloudDVREnabledTextView = cloudDVREnabledTextView;
            m_configureDevObj.cloudDVREmailNotificationLayout = cloudDVREmailNotificationLayout;
            m_configureDevObj.mobileNotificationSwitchLayout = mobileNotificationSwitchLayout;
            m_configureDevObj.cloudDVRPushBtn = cloudDVRPushBtn;
            m_configureDevObj.mobileNotificationLayout = mobileNotificationLayout;
            m_configureDevObj.cloudDVREmailBtn = cloudDVREmailBtn;
            m_configureDevObj.cloudDVREnabledBtn = cloudDVREnabledBtn;
            m_configureDevObj.sensitivityLayout = sensitivityLayout;
            m_configureDevObj.schedulerNotificationLayout = schedulerNotificationLayout;
            m_configureDevObj.petHighlightReelBtn = petHighlightReelBtn;

            m_configureDevObj.nameLayout.setOnClickListener( nameListener );
            m_configureDevObj.statusLayout.setOnClickListener( m_statusListener );
            m_configureDevObj.inviteLayout.setOnClickListener(m_invitationListener);
            m_configureDevObj.sharingLayout.setOnClickListener(m_sharingListener);
            m_configureDevObj.timeZoneLayout.setOnClickListener( m_timeZoneListener );
            m_configureDevObj.nightVisionLayout.setOnClickListener( nightVisionListener );
            m_configureDevObj.rotationLayout.setOnClickListener( rotationListener );
            m_configureDevObj.resolutionLayout.setOnClickListener(resolutionListener);
            m_configureDevObj.fpsLayout.setOnClickListener(fpsListener);
            m_configureDevObj.qualityLayout.setOnClickListener(qualityListener);
            m_configureDevObj.sensitivityLayout.setOnClickListener( sensitivityListener );

            boolean isDisabled = false;
            boolean isPrivate = false;

            // A missing status counts as offline. The private check runs only for online cameras,
            // because offline takes priority in the status row.
            DeviceStatus deviceStatus = mDevice.getStatus();
            isDisabled = deviceStatus == null || !deviceStatus.isOnline();
            if (!isDisabled) {
                //status
                if (mDevice.getSettings().getSharing().isHidden() != null &&
                        mDevice.getSettings().getSharing().isHidden() ) {
                    isPrivate = true;
                }
            }

            // Firmware data is copied into the struct so the update button's click handler can
            // read it later.
            m_configureDevObj.mFirmwareStatus = mDevice.getFirmwareStatus();
            m_configureDevObj.mCurFirmwareVersion = mDevice.getHardware().getFirmwareVersion();
            m_configureDevObj.mNewFirmwareVersion = mDevice.getNewFirmwareVersion();
            m_configureDevObj.mSystemModel = mDevice.getBrandName() + ":" + mDevice.getModelName();

            m_configureDevObj.speakerVolumeSettingsLayout = speakerVolumeSettingsLayout;
            m_configureDevObj.speakerVolumeSeek = speakerVolumeSeek;
            m_configureDevObj.motionBlockoutZonesLayout = motionBlockoutZonesLayout;

            updatePetHighlightReelDescriptionView();

            // Status row priority: offline, then private, then viewable by friends.
            if (isDisabled) {
                m_configureDevObj.statusLayout.setValueText(R.string.offline);
            } else if ( isPrivate ) {
                m_configureDevObj.statusLayout.setValueText(R.string.cameraPrivate);
            } else {
                m_configureDevObj.statusLayout.setValueText(R.string.cameraViewableByFriends);
            }

            //sharing
            int sharingCount = 0;
            // Counts only known friends whose alias is on the device's share list. Aliases shared
            // with but not in the friends list are not counted.
            List<RenrizaUser> friends = FriendsManager.getInstance().getFriends();
            if (friends != null) {
                for (RenrizaUser friend : friends) {
                    boolean isInThere = mDevice.getSettings().getSharing().isSharedWith(friend.getAlias());
                    if (isInThere) {
                        sharingCount++;
                    }
                }
            }
            m_configureDevObj.sharingLayout.setValueText(sharingCount + " " + getString(R.string.friends));

            //timezone
            String timeZone = mDevice.getSettings().getTimezone();
            // A null or empty zone leaves the time zone row without any value text.
            if (timeZone != null && !timeZone.equals("")) {
                String timeZoneName = getTimeZoneDisplayName(timeZone);
                m_configureDevObj.timeZoneLayout.setValueText(timeZoneName);
            }

            DeviceNetworkEth network = null;
            // A missing network section throws while the getter chain is followed. The exception
            // is caught so the strength indicator is simply hidden.
            try{
                network = mDevice.getNetwork().getEthernet();
            } catch(NullPointerException e){
            }

            LinearLayout wifiStrengthLayout = (LinearLayout)getView().findViewById(R.id.wifi_strength_indicator);
            // Four glyphs from the app's icon font show the strength. For example, 60 falls in the
            // band from 50 up to 75, and anything below 25 keeps the first glyph assigned.
            if (network != null && network.getStrength() != null){
                wifiStrengthLayout.setVisibility( View.VISIBLE);

                TextView iconView = (TextView)wifiStrengthLayout.findViewById(R.id.wifi_strength_icon);
                iconView.setTypeface( MyStaticObject.getRenrizaFonts());
                int strength = network.getStrength();
                String icon = "\uf087";
                if( strength >= 75 ){
                    icon = "\uf084";
                } else if( strength >= 50 ){
                    icon = "\uf085";
                } else if( strength >= 25 ){
                    icon = "\uf086";
                }
                iconView.setText(icon);
            } else{
                wifiStrengthLayout.setVisibility( View.GONE);
            }

            // Out of date shows the update panel with new and current versions. Up to date shows
            // the up-to-date panel. Any other status hides both.
            if ( m_configureDevObj.mFirmwareStatus == Device.FirmwareStatusType.FIRMWARE_STATUS_OUT_OF_DATE ) {
                TextView tv1 = (TextView) newFirmwareLayout.findViewById( R.id.new_firmware_version);
                TextView tv2 = (TextView) newFirmwareLayout.findViewById( R.id.current_firmware_version);
                tv1.setText(String.format(getActivity().getString(R.string.new_firmware_version), m_configureDevObj.mNewFirmwareVersion ));
                tv2.setText(String.format(getActivity().getString(R.string.cur_firmware_version), m_configureDevObj.mCurFirmwareVersion ));

                Button button = (Button) newFirmwareLayout.findViewById( R.id.btn_firmware_update);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // The firmware screen gets the alias, current version and "brand:model"
                        // string. Back returns here, and the view is then rebuilt.
                        Fragment firmwareUpdate = FirmwareUpdateFragment.newInstance(
                                deviceAlias,
                                m_configureDevObj.mCurFirmwareVersion,
                                m_configureDevObj.mSystemModel );

                        getFragmentManager().beginTransaction()
                                .replace(R.id.fragment_container, firmwareUpdate,
                                        FirmwareUpdateFragment.class.getSimpleName())
                                .addToBackStack(null).commit();
                    }
                });

                newFirmwareLayout.setVisibility( View.VISIBLE );
                firmwareUpToDateLayout.setVisibility( View.GONE );
            } else if ( m_configureDevObj.mFirmwareStatus == Device.FirmwareStatusType.FIRMWARE_STATUS_UP_TO_DATE ) {
                newFirmwareLayout.setVisibility(View.GONE);
                firmwareUpToDateLayout.setVisibility( View.VISIBLE );
            } else {
                newFirmwareLayout.setVisibility(View.GONE);
                firmwareUpToDateLayout.setVisibility( View.GONE );
            }

            // check subscription expiration
            try {
                // The expired banner appears only while the storage end time falls within the last
                // three days and the firmware panel is hidden. The firmware visibility must
                // therefore be set before this check.
                if (mDevice != null) {
                    Date expirationDate = mDevice.getCapabilities().getCamCapabilities().getMotionServiceCapabilities().getStorageServiceEndTime();
                    // 259,200,000 ms is 3 × 24 × 60 × 60 × 1000, which is three days.
                    Date threeDaysAgo = new Date((System.currentTimeMillis() - 259200000L));
                    Date now = new Date();

                    // show for expiration date between 3 days ago and now
                    // hide if the update firmware layout is showing
                    if ( expirationDate != null &&
                            expirationDate.before( now ) &&
                            threeDaysAgo.before( expirationDate ) &&
                            newFirmwareLayout.getVisibility() != View.VISIBLE) {
                        subscriptionExpiredLayout.setVisibility( View.VISIBLE );
                        subscriptionTitle.setVisibility( View.VISIBLE );
                    }
                }
            } catch( Exception ee ) {
                ee.printStackTrace();
            }


            //audio
            if(  mDevice.getCapabilities().getMicCapabilities() == null
                    && mDevice.getCapabilities().getSpeakerCapabilities() == null ){
                // The audio heading is hidden only when the camera has neither microphone nor
                // speaker capabilities.
                getView().findViewById(R.id.audio_settings_title_view).setVisibility( View.GONE);
            }

            if ( mDevice.getCapabilities().getMicCapabilities() != null ) {
                micLayout.setVisibility( View.VISIBLE );

                // The switch is checked before its listener is attached, so setting the starting
                // state does not write back to the settings.
                audioOnOffBtn.setChecked(mDevice.getSettings().getMicSettings().isEnabled());
                audioOnOffBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            mDevice.getSettings().getMicSettings().setEnabled(true);
                        } else {
                            mDevice.getSettings().getMicSettings().setEnabled(false);
                        }
                    }
                });
            } else {
                micLayout.setVisibility( View.GONE );
            }

            //speaker volume settings
            if ( mDevice.getCapabilities().getSpeakerCapabilities() != null ) {
                // The heading is made visible again here, because an earlier check may have hidden
                // it.
                getView().findViewById(R.id.audio_settings_title_view).setVisibility(View.VISIBLE);

                m_configureDevObj.speakerVolumeSettingsLayout.setVisibility(View.VISIBLE);

                // The slider starts at 0, so values are shifted by the minimum. For example, min
                // 10, max 90 and volume 50 give max 80 and progress 40. Moving to 60 stores 70.
                int volumeMin = mDevice.getCapabilities().getSpeakerCapabilities().getVolumeMin();
                int volumeRange = mDevice.getCapabilities().getSpeakerCapabilities().getVolumeMax() - volumeMin;
                int currentVolume = mDevice.getSettings().getSpeakerSettings().getVolume();
                m_configureDevObj.speakerVolumeSeek.setMax( volumeRange );
                m_configureDevObj.speakerVolumeSeek.setProgress(currentVolume - volumeMin);

                m_configureDevObj.speakerVolumeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        mDevice.getSettings().getSpeakerSettings().setVolume(
                                volumeMin + progress);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
            } else {
                m_configureDevObj.speakerVolumeSettingsLayout.setVisibility(View.GONE);
            }

            // Fills the stream rows. An exception in there is caught inside, so the steps below
            // still run.
            showRegularStreamSettings();

            // The rotation row is hidden when the camera lists no rotations. Otherwise it shows
            // the current rotation label.
            List<Device.Rotation> rotationList = mDevice.getCapabilities().getCamCapabilities().getRotationList();
            if( rotationList == null || rotationList.isEmpty() ) {
                rotationLayout.setVisibility(View.GONE);
            } else {
                Device.Rotation rotation = mDevice.getSettings().getCamSettings().getRotation();
                rotationLayout.setValueText( getRotationValueStr( rotation ));
            }

            // These run last because they use the rows stored above and change their visibility.
            updateMotionDectionViews();
            updateSchedulerNotificationView();
            updateWifiRangeExtenderView();
            updatePetHighlightReelView();
            updateMotionBlockoutZonesView();
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }


    /**
     * Holds the row views from the latest layout plus firmware data. It is refilled on every
     * showConfigDialog, so old view references are replaced.
     */
    class ConfigureDevStruct {
        TwoLineSettingsItem nameLayout;
        TwoLineSettingsItem statusLayout;
        TwoLineSettingsItem inviteLayout;
        TwoLineSettingsItem sharingLayout;
        TwoLineSettingsItem timeZoneLayout;
        TwoLineSettingsItem nightVisionLayout;
        TwoLineSettingsItem rotationLayout;
        LinearLayout autoAdjustableSettings;
        LinearLayout autoAdjustButtonLayout;
        CompoundButton autoAdjustButton;
        TwoLineSettingsItem fpsLayout;
        TwoLineSettingsItem qualityLayout;
        TwoLineSettingsItem resolutionLayout;
        TextView cloudDVRSep;
        LinearLayout cloudDVRLayout;
        LinearLayout cloudDVREnableLayout;
        TextView cloudDVREnabledTextView;
        CompoundButton cloudDVREnabledBtn;
        TextView cloudDVREmailTextView;
        LinearLayout cloudDVREmailNotificationLayout;
        CompoundButton cloudDVREmailBtn;
        CompoundButton cloudDVRPushBtn;
        TwoLineSettingsItem mobileNotificationLayout;
        LinearLayout mobileNotificationSwitchLayout;
        TwoLineSettingsItem sensitivityLayout;

        TwoLineSettingsItem schedulerNotificationLayout;
        View petHighlightReelBtn;
        LinearLayout speakerVolumeSettingsLayout;
        SeekBar speakerVolumeSeek;
        LinearLayout motionBlockoutZonesLayout;

        /**
         * Default values used until showConfigDialog copies the device's firmware data.
         */
        Device.FirmwareStatusType  mFirmwareStatus = Device.FirmwareStatusType.FIRMWARE_STATUS_UNKNOWN;
        String mCurFirmwareVersion = "";
        String mNewFirmwareVersion = "";
        String mSystemModel = "";
    }

    // click name layout
    private OnClickListener nameListener = new OnClickListener() {
        // Each row listener only opens its dialog. The dialogs read mDevice when opened, so they
        // always show the current in-memory values.
        public void onClick(View v) {
            showDisplayNameDialog();
        }
    };

    // click status layout
    private OnClickListener m_statusListener = new OnClickListener() {
        public void onClick(View v) {
            showStatusDialog();
        }
    };

    //invitation
    private OnClickListener m_invitationListener = new OnClickListener() {
        public void onClick(View v) {
            launchInvitationFragment();
        }
    };

    //sharing
    private OnClickListener m_sharingListener = new OnClickListener() {
        public void onClick(View v) {
            launchSharingFragment();
        }
    };

    //timezone
    private OnClickListener m_timeZoneListener = new OnClickListener() {
        public void onClick(View v) {
            showTimeZoneDialog();
        }
    };

    private OnClickListener nightVisionListener = new OnClickListener() {
        public void onClick(View v) {
            showNightVisionDialog();
        }
    };

    private OnClickListener rotationListener = new OnClickListener() {
        public void onClick(View v) {
            showRotationDialog();
        }
    };

    private OnClickListener fpsListener = new OnClickListener() {
        public void onClick(View v) {
            showFpsDialog();
        }
    };

    private OnClickListener qualityListener = new OnClickListener() {
        public void onClick(View v) {
            showQualityDialog();
        }
    };

    private OnClickListener resolutionListener = new OnClickListener() {
        public void onClick(View v) {
            showResolutionDialog();
        }
    };

    private OnClickListener sensitivityListener = new OnClickListener() {
        public void onClick(View v) {
            showSensitivityDialog();
        }
    };

    /**
     * Fills the IR, rotation, FPS, quality and resolution rows and sets up the auto-adjust switch.
     * Any exception is caught so showConfigDialog can go on.
     */
    private void showRegularStreamSettings(){
        try{
            final CamSettings camSettings = mDevice.getSettings().getCamSettings();

            if ( !mDevice.getCapabilities().getCamCapabilities().isIrAvailable() ) {
                m_configureDevObj.nightVisionLayout.setVisibility( View.GONE );
            } else {
                m_configureDevObj.nightVisionLayout.setVisibility(View.VISIBLE);
                m_configureDevObj.nightVisionLayout.setValueText( getNightVisionValueStr(
                        mDevice.getSettings().getCamSettings().getIrMode() ));
            }

            m_configureDevObj.rotationLayout.setValueText( getRotationValueStr(
                    mDevice.getSettings().getCamSettings().getRotation() ));
            m_configureDevObj.fpsLayout.setValueText("" + mDevice.getSettings().getCamSettings().getFps());
            m_configureDevObj.qualityLayout.setValueText("" + mDevice.getSettings().getCamSettings().getQuality());
            String resId = mDevice.getSettings().getCamSettings().getResolutionId();
            Resolution res = mDevice.getCapabilities().getCamCapabilities().getResolutionById( resId );
            // An exception here, for example from a resolution that cannot be found, ends this
            // method before the auto-adjust switch is set up.
            m_configureDevObj.resolutionLayout.setValueText( res.toString() );

            if ( !mDevice.getCapabilities().getCamCapabilities().isVideoAutoAdjustSupported() ) {
                m_configureDevObj.autoAdjustButtonLayout.setVisibility(View.GONE);
            } else {
                // The listener is attached before the switch state is set. setChecked fires it
                // only when the state actually changes, so an enabled setting hides the
                // auto-adjustable rows at once.
                m_configureDevObj.autoAdjustButton.setOnCheckedChangeListener(
                        new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            camSettings.setVideoAutoAdjust(true);
                        } else {
                            camSettings.setVideoAutoAdjust(false);
                        }
                        updateAutoAdjustViews(isChecked);
                    }

                });

                if ( mDevice.getSettings().getCamSettings().isVideoAutoAdjustEnabled()) {
                    m_configureDevObj.autoAdjustButton.setChecked(true);
                } else {
                    m_configureDevObj.autoAdjustButton.setChecked(false);
                }
            }
        } catch( Exception e ) {
        }
    }

    /**
     * When auto-adjust is on, each of FPS, quality and resolution is hidden if the camera can
     * adjust it on its own. When off, all three are shown.
     */
    private void updateAutoAdjustViews(boolean autoAdjust ) {
        View fpsView = getView().findViewById(R.id.fps_layout);
        View qualityView = getView().findViewById(R.id.quality_layout);
        View resView = getView().findViewById(R.id.resolution_layout);

        if ( autoAdjust ) {
            if ( mDevice.getCapabilities().getCamCapabilities().isFpsAutoAdjustable() ) {
                fpsView.setVisibility(View.GONE);
            } else {
                fpsView.setVisibility(View.VISIBLE);
            }

            if ( mDevice.getCapabilities().getCamCapabilities().isQualityAutoAdjustable() ) {
                qualityView.setVisibility(View.GONE);
            } else {
                qualityView.setVisibility(View.VISIBLE);
            }

            if ( mDevice.getCapabilities().getCamCapabilities().isResolutionAutoAdjustable() ) {
                resView.setVisibility(View.GONE);
            } else {
                resView.setVisibility( View.VISIBLE);
            }
        } else {
            fpsView.setVisibility(View.VISIBLE);
            qualityView.setVisibility(View.VISIBLE);
            resView.setVisibility( View.VISIBLE);
        }
    }

    /**
     * The invitation screen receives the alias under "deviceAlias", the same key setArguments
     * reads here.
     */
    private void launchInvitationFragment() {
        Fragment invitationFragment = new InvitationFragment();
        Bundle args = new Bundle();
        args.putString("deviceAlias", deviceAlias);
        invitationFragment.setArguments(args);
        getFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, invitationFragment,
                        InvitationFragment.class.getSimpleName())
                .addToBackStack(null)
                .commit();
    }

    // Enter pet highlight reel fragment
    private void launchPetHighlightReelFragment() {
        // Opens the highlight reel screen with the device ID under "deviceId". Nothing happens
        // without a device.
        if (mDevice != null) {
            String deviceId = mDevice.getDeviceId();
            Fragment petHighlightReelFragment = new PetHighlightReelFragment();
            Bundle args = new Bundle();
            args.putString("deviceId", deviceId);
            petHighlightReelFragment.setArguments(args);
            getFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, petHighlightReelFragment,
                            PetHighlightReelFragment.class.getSimpleName())
                    .addToBackStack(null)
                    .commit();
        }
    }

    // Enter motion blockout zones activity
    private void launchMotionBlockoutZonesFragment() {
        if (mDevice != null) {
            // Motion zones open as a separate activity that gets the alias under "devAlias", not
            // as a fragment on this back stack.
            Intent intent = new Intent(getActivity(), MotionBlockoutZonesActivity.class);
            intent.putExtra("devAlias", deviceAlias);
            startActivity(intent);
        }
    }

    // event live video recording
    private void updateMotionDectionViews() {
        // Fills the motion recording section: the record switch, sensitivity, email, push and the
        // highlight button. The whole section is hidden when motion is unsupported or motion
        // capabilities are missing.
        if ( mDevice == null) {
            return;
        }

        final CamSettings camSettings = mDevice.getSettings().getCamSettings();
        DeviceServiceCapabilitiesSimple motionServiceCaps = mDevice.getCapabilities().getCamCapabilities().getMotionServiceCapabilities();

        if ( !mDevice.getCapabilities().getCamCapabilities().isMotionSupported() || motionServiceCaps == null ) {
            m_configureDevObj.cloudDVRSep.setVisibility( View.GONE );
            m_configureDevObj.cloudDVRLayout.setVisibility( View.GONE );
        } else {
            m_configureDevObj.cloudDVRSep.setVisibility(View.VISIBLE);
            m_configureDevObj.cloudDVRLayout.setVisibility( View.VISIBLE );

            DeviceServiceSettings deviceServiceSettings = camSettings.getMotionServiceSettings();
            NotificationSettings notificationSettings = null;
            NotificationCapabilities notificaitonCaps = motionServiceCaps.getNotificationCapabilities();
            // Notification settings are read only when the camera reports notification
            // capabilities and the service settings exist. Otherwise the handlers below receive
            // null.
            if ( notificaitonCaps != null && deviceServiceSettings != null ) {
                notificationSettings = deviceServiceSettings.getNotificationSettings();
            }

            int storageDays = motionServiceCaps.getStorageDays();

            // "do not record" option
            if ( storageDays <= 0) {
                // With no storage days the record switch is hidden. Its listener is then never
                // attached, so turning on email or push checks the switch without writing the
                // motion flag.
                m_configureDevObj.cloudDVREnableLayout.setVisibility( View.GONE);
            } else {
                m_configureDevObj.cloudDVREnableLayout.setVisibility( View.VISIBLE);
                m_configureDevObj.cloudDVREnabledBtn.setChecked( camSettings.isMotionEnabled() );

                final NotificationSettings settings = notificationSettings;
                m_configureDevObj.cloudDVREnabledBtn.setOnCheckedChangeListener(
                        new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton btnView, boolean isChecked) {
                                try {
                                    // Turning recording off also turns off email and push and
                                    // refreshes the push row text. Turning it on only sets the
                                    // motion flag.
                                    if (isChecked) {
                                        camSettings.setMotionEnabled(true);
                                    } else {
                                        m_configureDevObj.cloudDVREmailBtn.setChecked(false);
                                        camSettings.setMotionEnabled(false);
                                        settings.setEmailNotificationEnabled(false);
                                        m_configureDevObj.cloudDVREmailBtn.setChecked(false);
                                        settings.setPushNotificationEnabled(false);
                                        m_configureDevObj.mobileNotificationLayout.setValueText( getMobileNotificationValueStr() );
                                    }
                                    updateSchedulerNotificationView();
                                } catch (Exception ee) {
                                }
                            }
                        }
                );
            }

            // event motion detection sensitivity setting
            m_configureDevObj.sensitivityLayout.setTitleText(R.string.motion_sensitivity);
            // Without a stored sensitivity the row keeps no value text, while the dialog
            // pre-selects 3.
            Integer sens = mDevice.getSettings().getCamSettings().getMotionSensitivity();
            if (sens != null) {
                m_configureDevObj.sensitivityLayout.setValueText( getSensitivityDescByValue(sens));
            }

            // email notification setting
            if ( !mDevice.getCapabilities().getCamCapabilities().getMotionServiceCapabilities().
                    getNotificationCapabilities().isEmailNotificationSupported() ) {
                m_configureDevObj.cloudDVREmailNotificationLayout.setVisibility( View.GONE );
            } else {
                m_configureDevObj.cloudDVREmailNotificationLayout.setVisibility( View.VISIBLE);
                // Email is shown as on only when recording is also enabled, whatever the stored
                // email flag says.
                m_configureDevObj.cloudDVREmailBtn.setChecked(
                        camSettings.isMotionEnabled() &&
                        notificationSettings.isEmailNotificationEnabled());

                final NotificationSettings settings = notificationSettings;
                m_configureDevObj.cloudDVREmailBtn.setOnCheckedChangeListener(
                        new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton btnView, boolean isChecked) {
                                try{
                                    // Enabling email forces the record switch on, which (when its
                                    // listener exists) also turns motion recording on.
                                    settings.setEmailNotificationEnabled( isChecked );
                                    if ( isChecked ) {
                                        m_configureDevObj.cloudDVREnabledBtn.setChecked( true );
                                    }
                                    updateSchedulerNotificationView();
                                } catch( Exception ee) {}
                            }
                        }
                );
            }

            // push notification setting
            if ( !mDevice.getCapabilities().getCamCapabilities().getMotionServiceCapabilities().
                    getNotificationCapabilities().isPushNotificationSupported()) {
                // Three cases: push unsupported hides both push rows; real filters use the row
                // that opens the filter dialog; otherwise a plain switch is used.
                m_configureDevObj.mobileNotificationSwitchLayout.setVisibility( View.GONE );
                m_configureDevObj.mobileNotificationLayout.setVisibility( View.GONE );
            } else if (hasComplexPushNotificationFilters()) {
                m_configureDevObj.mobileNotificationSwitchLayout.setVisibility( View.GONE );
                m_configureDevObj.mobileNotificationLayout.setVisibility( View.VISIBLE );
                m_configureDevObj.mobileNotificationLayout.setTitleText(R.string.push_notify);
                m_configureDevObj.mobileNotificationLayout.setValueText( getMobileNotificationValueStr() );

                m_configureDevObj.mobileNotificationLayout.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        showMobileNotificationDialog();
                    }
                } );
            } else {
                m_configureDevObj.mobileNotificationLayout.setVisibility( View.GONE );
                // Read directly from the settings, not from the notificationSettings local set
                // above.
                boolean pushNotificationEnabled =
                        mDevice.getSettings().getCamSettings().getMotionServiceSettings().getNotificationSettings().isPushNotificationEnabled();
                m_configureDevObj.cloudDVRPushBtn.setChecked( pushNotificationEnabled );

                final NotificationSettings ns = notificationSettings;
                m_configureDevObj.cloudDVRPushBtn.setOnCheckedChangeListener(
                        new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // Like email, enabling push forces the record switch on. The
                                // schedule row is refreshed either way.
                                ns.setPushNotificationEnabled(isChecked);
                                if ( isChecked ) {
                                    m_configureDevObj.cloudDVREnabledBtn.setChecked( true );
                                }
                                updateSchedulerNotificationView();
                            }
                        });
            }

            // The highlight button's click handler is attached only when the motion section is
            // shown. Its visibility is set by updatePetHighlightReelView.
            m_configureDevObj.petHighlightReelBtn.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    launchPetHighlightReelFragment();
                }
            } );
        }
    }

    /**
     * The schedule row is shown when email or push is supported. It can be used only while one of
     * them is enabled. Its text depends on whether an active notification filter exists.
     */
    private void updateSchedulerNotificationView(){
        try{
            // check if supported
            boolean isSupport = false;
            boolean isEnabled = false;
            CamSettings camSettings = mDevice.getSettings().getCamSettings();
            NotificationCapabilities notificaitonCaps = mDevice.getCapabilities().getCamCapabilities().
                    getMotionServiceCapabilities().getNotificationCapabilities();
            NotificationSettings notificationSettings = null;
            DeviceServiceSettings deviceServiceSettings = camSettings.getMotionServiceSettings();
            if ( notificaitonCaps != null && deviceServiceSettings != null ) {
                notificationSettings = deviceServiceSettings.getNotificationSettings();
            }
            if ( notificationSettings != null ) {
                boolean isEmailNotificationSupported = notificaitonCaps.isEmailNotificationSupported();
                boolean isPushNotificationSupported = notificaitonCaps.isPushNotificationSupported();
                isSupport = (isEmailNotificationSupported || isPushNotificationSupported );
                if ( isSupport ) {
                    isEnabled = notificationSettings.isEmailNotificationEnabled() ||
                            notificationSettings.isPushNotificationEnabled();
                }
            }

            if( isSupport ){
                // check if defined
                m_configureDevObj.schedulerNotificationLayout.setTitleText( R.string.notification_schedule );
                // Uses the scheduler list fetched by retrieveDeviceSchedulers. Before that
                // arrives, the answer comes from whatever the manager already holds.
                boolean isActive = mSchedulersManager.existsActiveNotificationFilter( mDevice.getDeviceId());
                if ( isActive ) {
                    m_configureDevObj.schedulerNotificationLayout.setValueText( R.string.within_set_times );
                } else {
                    m_configureDevObj.schedulerNotificationLayout.setValueText( R.string.always_send );
                }

                // show
                m_configureDevObj.schedulerNotificationLayout.setVisibility( View.VISIBLE);
                m_configureDevObj.schedulerNotificationLayout.setOnClickListener( new OnClickListener(){
                    public void onClick(View v){
                        showSchedulerDialog();
                    }
                });

                // Support and use are separate: a supported but switched-off notification leaves
                // the row visible but greyed and not clickable.
                schedulerNotificationEnable( isEnabled );
            } else{
                m_configureDevObj.schedulerNotificationLayout.setVisibility( View.GONE);
            }
        } catch(Exception e){
            e.printStackTrace();
            // Any failure while reading capabilities or scheduler state hides the row instead of
            // showing a stale value.
            m_configureDevObj.schedulerNotificationLayout.setVisibility( View.GONE);
        }
    }

    /**
     * Shows the highlight reel introduction and the "new" badge once per user alias, and only when
     * the service status includes a highlight service. Showing it records the alias.
     */
    private void updatePetHighlightReelDescriptionView() {
        ServiceStatusFull serviceStatus = null;
        if (ServicesManager.getInstance() != null && mDevice.getDeviceId() != null) {
            serviceStatus = ServicesManager.getInstance().getServiceStatusFull(mDevice.getDeviceId());
        }

        // The cached answer is reused, so within this fragment instance the introduction keeps
        // showing on later rebuilds, even after the alias has been stored.
        isFirstTimeUser = isFirstTimeHighlightReelUser();

        View highlightIntroductionView = getView().findViewById(R.id.camera_setting_highlight_reel_description);
        View highlightTitleNewIcon = getView().findViewById(R.id.pet_highlight_reel_title_new_icon);

        if (isFirstTimeUser && serviceStatus != null && serviceStatus.getHighlightServiceStatus() != null) {
            // first-time user populate introduction text in highlight description view
            TextView introductionTextView = (TextView) highlightIntroductionView.findViewById(R.id.pet_highlight_description_text_view);
            introductionTextView.setText(String.format(getString(R.string.highlight_reel_introduction), getString(R.string.highlight_reel_title)));
            highlightIntroductionView.setVisibility(View.VISIBLE);
            highlightTitleNewIcon.setVisibility(View.VISIBLE);
            rememberHighlightReelUser();
        } else {
            highlightIntroductionView.setVisibility(View.GONE);
            highlightTitleNewIcon.setVisibility(View.GONE);
        }
    }

    // Check if the current user is First Time User of Highlight Reel
    private boolean isFirstTimeHighlightReelUser() {
        // Preferences are read only on the first call. Afterwards the cached value is returned.
        if (isFirstTimeUser != null) {
            return isFirstTimeUser;
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        Set<String> highlightUsers = pref.getStringSet("highlight_users", null);
        // First time means no stored set, or a set that lacks the current user's alias.
        isFirstTimeUser = highlightUsers == null || !highlightUsers.contains(AuthenticationManager.getInstance().getCurrentUser().getAlias());
        return isFirstTimeUser;
    }

    // Remember the current user as First Time User of Highlight Reel
    private void rememberHighlightReelUser() {
        // Adds the current user's alias to the "highlight_users" set, so new instances of this
        // screen treat the user as seen.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        Set<String> highlightUsers = pref.getStringSet("highlight_users", null);
        if (highlightUsers == null) {
            highlightUsers = new HashSet<>();
        } else {
            // The set returned by getStringSet must not be changed in place, so a copy is edited
            // and stored.
            highlightUsers = new HashSet<>(highlightUsers);
        }
        highlightUsers.add(AuthenticationManager.getInstance().getCurrentUser().getAlias());
        SharedPreferences.Editor prefEditor = pref.edit();
        prefEditor.putStringSet("highlight_users", highlightUsers);
        // commit writes the preferences at once on this thread, rather than in the background as
        // apply does.
        prefEditor.commit();
    }

    /**
     * Greys out the schedule row and stops clicks on it when disabled. It restores the colors when
     * enabled.
     */
    private void schedulerNotificationEnable( boolean enabled ) {
        m_configureDevObj.schedulerNotificationLayout.setEnabled(enabled);
        m_configureDevObj.schedulerNotificationLayout.setClickable( enabled);

        int disableColor = Color.LTGRAY;
        TextView titleText = (TextView)m_configureDevObj.schedulerNotificationLayout.findViewById(
                R.id.settings_title);
        TextView valueText = (TextView)m_configureDevObj.schedulerNotificationLayout.findViewById(
                R.id.settings_value);

        if( enabled ) {
            titleText.setTextColor( Color.BLACK);
            // A fresh TextView supplies the theme's default text colors, so the value text looks
            // like other rows again.
            valueText.setTextColor( new TextView(getActivity()).getTextColors());
        } else {
            titleText.setTextColor( disableColor );
            valueText.setTextColor( disableColor );
        }
    }

    private CharSequence getSensitivityValueStr() {
        String sens;
        try {
            sens = mDevice.getSettings().getCamSettings().getMotionSensitivity() + "";
        } catch (NullPointerException e) {
            sens = null;
        }
        return sens;
    }

    /**
     * Shows the Wi-Fi range extender section only when the camera reports extender capabilities.
     * The SSID is filled into both the description and the SSID text.
     */
    private void updateWifiRangeExtenderView(){
        LinearLayout extenderLayout = (LinearLayout)getView().findViewById(R.id.wifi_range_extender_layout);
        TextView extenderTitleView   = (TextView)getView().findViewById(R.id.wifi_range_extender_title_view);
        TextView extenderDescView   = (TextView)getView().findViewById( R.id.wifi_range_extender_desc);

        WifiExtenderCapabilities extenderCaps = mDevice.getCapabilities().getWifiExtendCapabilities();

        if ( extenderCaps == null ) {
            extenderTitleView.setVisibility( View.GONE );
            extenderDescView.setVisibility( View.GONE);
            extenderLayout.setVisibility( View.GONE );
        } else {
            String ssid = extenderCaps.getSSID();

            extenderTitleView.setVisibility( View.VISIBLE );
            extenderDescView.setVisibility( View.VISIBLE);
            extenderLayout.setVisibility( View.VISIBLE );
            extenderDescView.setText(String.format(getActivity().getString(R.string.wifi_range_extender_desc), ssid));

            final WifiExtenderSettings extenderSettings = mDevice.getSettings().getWifiExtenderSettings();
            // Missing extender settings count as disabled, and the switch then changes nothing in
            // the settings.
            boolean extenderEnabled = (extenderSettings != null && extenderSettings.isEnabled());

            TextView ssidTextView = (TextView)getView().findViewById(R.id.wifi_range_extender_ssid_textview);
            ssidTextView.setText(String.format(getActivity().getString(R.string.wifi_range_extender_ssid), ssid));

            CompoundButton extenderBtn = (CompoundButton)getView().findViewById(R.id.wifi_range_extender_btn);
            extenderBtn.setChecked( extenderEnabled );
            extenderBtn.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (extenderSettings != null) {
                            extenderSettings.setEnabled( isChecked);
                        }
                    }
                }
            );
        }
    }

    /**
     * The highlight reel button is shown only when cached full service status includes a highlight
     * service. It is refreshed again once that status arrives.
     */
    private void updatePetHighlightReelView() {
        if(mDevice != null) {
            ServiceStatusFull serviceStatus = ServicesManager.getInstance().getServiceStatusFull(mDevice.getDeviceId());
            if(serviceStatus != null && serviceStatus.getHighlightServiceStatus() != null) {
                m_configureDevObj.petHighlightReelBtn.setVisibility(View.VISIBLE);

            } else {
                m_configureDevObj.petHighlightReelBtn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The blockout zones row appears only when the camera reports a zone mask width and height
     * that are both non-null and non-zero.
     */
    private void updateMotionBlockoutZonesView() {
        if(mDevice != null) {
            Integer width = mDevice.getCapabilities().getCamCapabilities().getMotionZoneMaskWidth();
            Integer height = mDevice.getCapabilities().getCamCapabilities().getMotionZoneMaskHeight();
            if(width == null || height == null || width == 0 || height == 0) {
                m_configureDevObj.motionBlockoutZonesLayout.setVisibility(View.GONE);
            } else {
                m_configureDevObj.motionBlockoutZonesLayout.setVisibility(View.VISIBLE);

                m_configureDevObj.motionBlockoutZonesLayout.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        launchMotionBlockoutZonesFragment();
                    }
                } );
            }
        }
    }

    /**
     * Reuses one dialog. Clicks outside it do not close it, though the back key is not blocked
     * here.
     */
    private void showProgressDialog(){
        if( progressDialog == null ){
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCanceledOnTouchOutside( false );
            progressDialog.setMessage(getActivity().getString( R.string.loading_wait));
        }

        progressDialog.show();
    }

    private void dismissProgressDialog(){
        // The dialog stays up while any counted request is still open, so one reply cannot hide
        // the spinner for the others.
        if( progressDialog != null && numRetrievalProcesses == 0 ){
            progressDialog.dismiss();
        }
    }


    /***************************************************************************
     * Refresh dialog
     ***************************************************************************/
    private void reloadConfigDialog() {
        // Rebuilds the view only after every counted request has returned. For example,
        // showSettings may start three requests: capabilities and schedulers each defer and set
        // reloadPending, and the last service status reply, seeing the flag, runs the rebuild.
        if( numRetrievalProcesses > 0 ){
            reloadPending = true;
            return;
        }

        reloadPending = false;
        // The device is looked up again so the rebuild uses the data the managers now hold.
        refreshDeviceConfig();
        showConfigDialog();
        dismissProgressDialog();
    }

    /**
     * Opens the schedule editor with the current scheduler. Finishing it either deactivates the
     * latest scheduler or sends the edited one, and the reply comes back in the scheduler
     * callbacks.
     */
    private void showSchedulerDialog(){
        mSchedulerCfgDialog = new SchedulerCfgDialog( getContext(),
                mSchedulersManager.getCurrentScheduler( mDevice.getDeviceId()),
                new SchedulerCfgDialog.OnScheduleConfigFinishedListener(){
                    @Override
                    public void onScheduleConfigFinished( final Scheduler scheduler ){
                        if( Scheduler.Status.INACTIVE.equals( scheduler.getStatus()) ){
                            numRetrievalProcesses++;
                            showProgressDialog();

                            // When the manager reports no REST call was made, nothing will call
                            // back, so the counter, spinner and editor are handled here. Otherwise
                            // they wait for a scheduler callback.
                            boolean isCallRestApi = mSchedulersManager.deactivateLatestScheduler( mDevice.getDeviceId());
                            if( !isCallRestApi ){
                                numRetrievalProcesses--;
                                dismissProgressDialog();

                                if( mSchedulerCfgDialog != null ){
                                    mSchedulerCfgDialog.dismiss();
                                }
                            }
                        } else{
                            numRetrievalProcesses++;
                            showProgressDialog();
                            // The count stays raised until an update, add or failure callback
                            // lowers it and closes the editor.
                            mSchedulersManager.sendSchedulerOperationRequest( scheduler);
                        }
                    }
                });
        mSchedulerCfgDialog.show();
    }

    /***************************************************************
     //Retrieving Information methods and listeners
     ****************************************************************/
    private void retrieveDeviceCapabilities() {
        // Counted before the request starts, so a fast reply still finds the counter raised.
        numRetrievalProcesses++;
        showProgressDialog();

        LogUtils.println("device ID : " + mDevice.getDeviceId());
        DevicesManager.getInstance().retrieveServiceInfo(mDevice.getDeviceId(), this);
    }

    private void retrieveDeviceSchedulers(){
        if( mSchedulersManager != null ){
            numRetrievalProcesses++;
            showProgressDialog();
            // The reply arrives in onSchedulerListReceived or onSchedulerListLoadingFailed, and
            // each one lowers the counter.
            mSchedulersManager.retrieveSchedulerList("CAMERA_STEEING_REQ_ID",
                    mDevice.getDeviceId());
        }
    }

    @Override
    public void onDeviceUpdated(String deviceId) {
        // Save never raised the counter, so this dismiss takes effect only when no retrieval is
        // still open.
        dismissProgressDialog();
        // A saved update ends the activity with RESULT_OK.
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }

    @Override
    public void onDeviceUpdateFailed(int responseCode, ErrorResponse errorResponse) {
        dismissProgressDialog();
        // A failed save keeps the screen and its edits, so Save can be tapped again.
        AlertDialogManager.alert(getActivity(), R.string.camera_settings_fragment_title, R.string.camera_settings_save_failed_message);
    }

    @Override
    public void onServiceInfoRetrievalSucceeded(String deviceId) {
        // Marks capabilities ready so later rebuilds of the view skip the request. The reload then
        // waits if other requests are still open.
        numRetrievalProcesses--;
        deviceCapabilitiesReady = true;
        reloadConfigDialog();
    }

    @Override
    public void onServiceInfoFailed(String deviceId, int responseCode, ErrorResponse error) {
        // deviceCapabilitiesReady stays false, so the next showSettings tries again. No reload
        // happens here.
        numRetrievalProcesses--;
        dismissProgressDialog();
    }


    /*****************************************************************
     //Scheduler Callbacks
     *****************************************************************/
    @Override
    public void onSchedulerListReceived(String requestId, List<Scheduler> schedulerList) {
        // After the list arrives, the reload can refresh the schedule row from the manager's new
        // data.
        numRetrievalProcesses--;
        reloadConfigDialog();
    }

    @Override
    public void onSchedulerReceived(String requestId, Scheduler scheduler) {
    }

    @Override
    public void onSchedulerUpdated(String requestId, Scheduler scheduler) {
        numRetrievalProcesses--;

        // Other notification schedulers are removed so that only the one just saved remains, then
        // the row is redrawn.
        mSchedulersManager.deleteAllOtherNotificationSchedulers(scheduler);
        // Reload for new status
        updateSchedulerNotificationView();

        dismissProgressDialog();

        if( mSchedulerCfgDialog != null ){
            mSchedulerCfgDialog.dismiss();
        }
    }

    @Override
    public void onSchedulerAdded(String requestId, Scheduler scheduler) {
        // Same steps as onSchedulerUpdated for a newly added scheduler.
        numRetrievalProcesses--;

        mSchedulersManager.deleteAllOtherNotificationSchedulers(scheduler);
        // Reload for new status
        updateSchedulerNotificationView();

        dismissProgressDialog();

        if( mSchedulerCfgDialog != null ){
            mSchedulerCfgDialog.dismiss();
        }
    }

    @Override
    public void onSchedulerDeleted(String requestId) {
    }

    @Override
    public void onSchedulerListLoadingFailed(String requestId, int responseCode, String reason) {
        // Only the counter and spinner are handled. A reloadPending set earlier is left for the
        // service status callbacks.
        numRetrievalProcesses--;
        dismissProgressDialog();
    }

    @Override
    public void onSchedulerLoadingFailed(String requestId, int responseCode, String reason) {
    }

    @Override
    public void onSchedulerUpdateFailed(String requestId, int responseCode, String reason) {
        // Closes the editor and tells the user the schedule was not saved. In-memory settings are
        // not changed.
        numRetrievalProcesses--;
        dismissProgressDialog();

        if( mSchedulerCfgDialog != null ){
            mSchedulerCfgDialog.dismiss();
        }

        scheduleSettingFailedAlert();
    }

    @Override
    public void onSchedulerAddFailed(String requestId, int responseCode, String reason) {
        // Same handling as onSchedulerUpdateFailed, for an add that failed.
        numRetrievalProcesses--;
        dismissProgressDialog();

        if( mSchedulerCfgDialog != null ){
            mSchedulerCfgDialog.dismiss();
        }

        scheduleSettingFailedAlert();
    }

    @Override
    public void onSchedulerDeleteFailed(String requestId, int responseCode, String reason) {
    }

    /**
     * A plain OK alert with no action, shown after a failed schedule update or add.
     */
    public void scheduleSettingFailedAlert(){
        String title = getActivity().getString( R.string.NotificationScheduleSetScheduleFailedAlertTitle );
        String message = getActivity().getString( R.string.NotificationScheduleSetScheduleFailedAlertMessage );

        AlertDialogManager.alert(getActivity(),
                title,
                message,
                android.R.string.ok, null
        );
    }

    /**
     * The service status reply is the only one that checks reloadPending. A reload another reply
     * had to defer runs here once the counter reaches zero.
     */
    @Override
    public void onServiceStatusFullRetrievalSucceeded(String deviceId) {
        numRetrievalProcesses--;
        if (reloadPending) {
            reloadConfigDialog();
        } else {
            dismissProgressDialog();
        }
        // Runs even when the reload is skipped, so the highlight button shows once status arrives.
        updatePetHighlightReelView();
    }

    @Override
    public void onServiceStatusFullRetrievalFailed(int responseCode, ErrorResponse errorResponse) {
        // A failure still lowers the counter and runs any deferred reload, so the view is rebuilt
        // without service status.
        numRetrievalProcesses--;
        if (reloadPending) {
            reloadConfigDialog();
        } else {
            dismissProgressDialog();
        }
    }
}
