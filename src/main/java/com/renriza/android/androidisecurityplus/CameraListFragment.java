/*
 * Shows the account's cameras as a list of device aliases and keeps that list in step with
 * callbacks from DevicesManager and ServicesManager. onCreateView and onResume each rebuild a
 * CameraListAdapter from the manager's alias list, after registering this fragment as the
 * manager's listener. Tapping a row opens live video, tapping the last row opens the setup
 * tutorial, and a long press on a device the user owns opens its settings. Device add, remove and
 * update callbacks edit and re-sort the adapter on the UI thread. After the device list is
 * retrieved, one service-status request goes out per owned device, and retrievalProcessCount
 * counts the replies down so the list redraws once all have answered.
 */
package com.renriza.android.androidisecurityplus;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.renriza.mobilesdk.AuthenticationManager;
import com.renriza.mobilesdk.Device;
import com.renriza.mobilesdk.DeviceStatus;
import com.renriza.mobilesdk.DevicesManager;
import com.renriza.mobilesdk.ErrorResponse;
import com.renriza.mobilesdk.LogUtils;
import com.renriza.mobilesdk.ServicesManager;
import com.renriza.util.AlertDialogManager;

import java.util.ArrayList;
import java.util.List;

public class CameraListFragment extends ListFragment
        implements DevicesManager.DeviceUpdateListener,
        DevicesManager.DeviceListChangeListener, DevicesManager.DeviceListListener,
        ServicesManager.ServiceStatusFullListener {

    /**
     * Alias of the device whose settings were last opened by a long press.
     * handleFirmwareUpdateResult reads it back to find that device, so it must be set before a
     * firmware result is handled.
     */
    private String mContextMenuSelectedUsername = null;
    private String mViewerId = null;

    /**
     * Replaced with a fresh list from the manager on each adapter rebuild and by loadDeviceList.
     */
    private List<String> deviceAliasList = new ArrayList<String>();
    /**
     * Number of service-status requests still waiting for a reply. It goes up once per owned
     * device in onDeviceListRetrievalSucceeded, and both the success and failure callbacks bring
     * it down.
     */
    private int retrievalProcessCount = 0;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.my_listview, container, false);
        if (null != linearLayout) {
            // The first creation initialises the manager with this fragment as its listener. Later
            // creations re-point the update and list-change listeners at this instance, so
            // callbacks reach the current fragment.
            if (DevicesManager.getInstance() == null) {
                DevicesManager.init(this, this);
            } else {
                DevicesManager.getInstance().setDeviceUpdateListener(this);
                DevicesManager.getInstance().setDeviceListChangeListener(this);
            }
            // Set outside the branch so the list-retrieval listener is registered whether or not
            // the manager was just created.
            DevicesManager.getInstance().setDeviceListListener(this);
            if (DevicesManager.getInstance() != null) {
                deviceAliasList
                        = DevicesManager.getInstance().getDeviceAliasList(DevicesManager.DeviceOwner.ALL, false);

                CameraListAdapter cameraListAdapter = new CameraListAdapter(getActivity(), deviceAliasList);
                cameraListAdapter.sort();
                //to force displays the full category if category filter is not applied
                cameraListAdapter.getFilter().filter(null);
                this.setListAdapter(cameraListAdapter);
            }

            ListView mListView = (ListView) linearLayout.findViewById(android.R.id.list);
            mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // Maps the row position back to its alias through the adapter, then to the
                    // Device. A null device or one the user does not own leaves the press consumed
                    // but does nothing.
                    Device device = DevicesManager.getInstance().getDeviceByAlias(((CameraListAdapter) getListAdapter()).getItem(position));
                    if (device != null && device.isMyDevice()) {
                        showCameraSettingsDialog(device);
                    }
                    // Returning true consumes the long press, so onListItemClick does not also
                    // fire for it.
                    return true;
                }
            });
        }
        return linearLayout;

    }

    /**
     * Rebuilds the adapter from the manager's current aliases so changes made while the fragment
     * was hidden appear. It then handles any launch intent that names a camera.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (DevicesManager.getInstance() != null) {
            deviceAliasList
                    = DevicesManager.getInstance().getDeviceAliasList(DevicesManager.DeviceOwner.ALL, false);
            CameraListAdapter cameraListAdapter = new CameraListAdapter(getActivity(), deviceAliasList);
            cameraListAdapter.sort();
            //to force displays the full category if category filter is not applied
            cameraListAdapter.getFilter().filter(null);
            this.setListAdapter(cameraListAdapter);
        }
        processPushNotification();
    }

    /**
     * Opens live video for the camera named in the activity's launch extras, but only when the
     * user is logged in. Only a non-empty deviceAlias with a null or empty eventId counts:
     * deviceAlias "cam1" with no eventId opens cam1, while any eventId leaves the extras
     * untouched. Both extras are removed after use so a later onResume does not open the video
     * again.
     */
    void processPushNotification() {
        Intent intent = getActivity().getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();

            if (null != extras && AuthenticationManager.getInstance() != null &&
                    AuthenticationManager.getInstance().isLoggedIn()) {
                String deviceAlias = extras.getString("deviceAlias");
                String eventId = extras.getString("eventId");
                if ((eventId == null || eventId.equals("")) && (deviceAlias != null) && !deviceAlias.equals("")) {
                    Device device = DevicesManager.getInstance().getDeviceByAlias(deviceAlias);
                    showVideo(device);

                    intent.removeExtra("deviceAlias");
                    intent.removeExtra("eventId");
                }
            }
        }
    }

    /**
     * The last row is treated as the add-camera entry and launches the setup tutorial. Every other
     * row resolves its alias to a Device and opens its video. With three rows, position 2 opens
     * the tutorial and positions 0 and 1 open video.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        if (position >= 0) {
            if (position == getListAdapter().getCount() - 1) {
                Intent setupDeviceIntent  = new Intent(getContext(), DeviceSetupTutorialActivity.class);
                startActivity(setupDeviceIntent);
            } else {
                Device device = DevicesManager.getInstance().
                        getDeviceByAlias(((CameraListAdapter) getListAdapter()).getItem(position));

                showVideo(device);
            }
        }
    }

    /**
     * Refreshes the alias snapshot without rebuilding or notifying the adapter.
     */
    void loadDeviceList() {
        deviceAliasList = DevicesManager.getInstance().getDeviceAliasList(DevicesManager.DeviceOwner.ALL, false);
    }

    /**
     * Starts video only for a device whose status is known, online and not in a firmware upgrade;
     * otherwise the tap is ignored. The activity starts it with request code 1, so the result goes
     * to the activity's onActivityResult.
     */
    private void showVideo(Device device) {
        if (device != null) {
            DeviceStatus deviceStatus = device.getStatus();
            if (deviceStatus != null && deviceStatus.isOnline() && !deviceStatus.isFirmwareUpgradeInProgress()) {
                Intent myIntent = null;
                LogUtils.println("List going to start Video act");
                myIntent = new Intent(getActivity(), AndroidRenrizaVideoActivity.class);
                myIntent.putExtra("deviceAlias", device.getDeviceAlias());

                getActivity().startActivityForResult(myIntent, 1);

            }
        }
    }

    /**
     * Remembers the alias for handleFirmwareUpdateResult. For an online device it opens the
     * settings activity through the host activity with request code 3. An offline device or an
     * unknown status does nothing, and an upgrade in progress shows an alert instead.
     */
    private void showCameraSettingsDialog(Device device) {
        if (device != null) {
            mContextMenuSelectedUsername = device.getDeviceAlias();

            DeviceStatus deviceStatus = device.getStatus();
            if (deviceStatus != null && deviceStatus.isOnline()) {
                if (deviceStatus.isFirmwareUpgradeInProgress()) {
                    AlertDialogManager.alert(getActivity(),
                            R.string.main_title, R.string.camera_is_updating_firmware_no_config,
                            R.string.close_button_title, null);
                    return;
                }
                Intent intent = new Intent(getActivity(), CameraSettingsActivity.class);
                intent.putExtra(CameraSettingsActivity.KEY_DEVICE_ALIAS, mContextMenuSelectedUsername);
                getActivity().startActivityForResult(intent, 3);
            }
        }
    }

    //Accessors

    public void setViewerId(String viewerId) {
        this.mViewerId = viewerId;
    }

    public String getViewerId() {
        return mViewerId;
    }

    /**
     * Shows the firmware result for the device remembered in mContextMenuSelectedUsername. On
     * success it marks that device's status as upgrading, which makes showVideo and
     * showCameraSettingsDialog turn it away, and shows a dialog naming the device. On failure it
     * shows a general error dialog. Neither dialog can be cancelled, so only OK closes them.
     */
    void handleFirmwareUpdateResult(boolean success) {
        String displayName = DevicesManager.getInstance().getDeviceByAlias(mContextMenuSelectedUsername).getSettings().getDisplayName();
        if (success) {
            DevicesManager.getInstance().getDeviceByAlias(mContextMenuSelectedUsername).getStatus().setFirmwareUpdateInProgress(true);
            new AlertDialog.Builder(getActivity()).setTitle(R.string.firmware_update_in_progress_title).setMessage(
                    String.format(getString(R.string.firmware_update_in_progress_text), displayName))
                    .setNeutralButton(R.string.ok_button_title, null).setCancelable(false).show();
        } else {
            new AlertDialog.Builder(getActivity()).setTitle(R.string.firmware_update_error_title).setMessage(
                    R.string.firmware_update_error_text).setNeutralButton(R.string.ok_button_title, null).setCancelable(false).show();
        }
    }

    /**
     * The re-sort is posted to the UI thread because it changes the adapter. If posting throws,
     * for example when the fragment has no activity, the exception is printed and this update is
     * dropped.
     */
    @Override
    public void onDeviceUpdated(final String deviceId) {
        Runnable mutateUi = new Runnable() {
            @Override
            public void run() {
                CameraListAdapter cameraListAdapter = (CameraListAdapter) getListAdapter();
                if (null != cameraListAdapter) {
                    cameraListAdapter.sort();
                }
            }
        };
        try {
            getActivity().runOnUiThread(mutateUi);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDeviceUpdateFailed(int responseCode, ErrorResponse errorResponse) {

    }

    @Override
    public void onDeviceAdded(final String deviceAlias) {
        // Skipped when the fragment is not attached, since there is then no activity to post the
        // change to.
        if (!isAdded()) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final CameraListAdapter cameraListAdapter = (CameraListAdapter) getListAdapter();
                cameraListAdapter.addCamera(deviceAlias);
                cameraListAdapter.sort();

            }

        });
    }

    @Override
    public void onDeviceRemoved(final String deviceAlias) {
        // Same attachment check as onDeviceAdded, for the same reason.
        if (!isAdded()) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final CameraListAdapter cameraListAdapter = (CameraListAdapter) getListAdapter();
                cameraListAdapter.removeCamera(deviceAlias);
                cameraListAdapter.sort();
            }
        });
    }

    /**
     * Re-sorts the list, then asks for the full service status of each device the user owns,
     * counting one pending request per device. With three owned devices the counter rises to 3,
     * and the list redraws when the third reply brings it back to 0.
     */
    @Override
    public void onDeviceListRetrievalSucceeded() {
        LogUtils.println("CameraListFragment", "onDeviceListRetrievalSucceeded -----");
        CameraListAdapter adapter1 = (CameraListAdapter) getListAdapter();
        adapter1.sort();

        List<String> idList = DevicesManager.getInstance().getDeviceIdList(DevicesManager.DeviceOwner.MINE, false);
        for (String id : idList) {
            ServicesManager.getInstance().retrieveServiceStatusFull(id, this);
            retrievalProcessCount++;
        }
    }

    @Override
    public void onDeviceListRetrievalFailed(int responseCode, ErrorResponse errorResponse) {
        LogUtils.println("CameraListFragment", "onDeviceListRetrievalFailed ----- ");
    }

    /**
     * Counts down one pending request. When none remain and the fragment is attached, the adapter
     * is told its data changed so the rows redraw with the new service state.
     */
    @Override
    public void onServiceStatusFullRetrievalSucceeded(String deviceId) {
        retrievalProcessCount--;
        if (retrievalProcessCount == 0 && isAdded()){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CameraListAdapter cameraListAdapter = (CameraListAdapter) getListAdapter();
                    cameraListAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onServiceStatusFullRetrievalFailed(int responseCode, ErrorResponse errorResponse) {
        // A failure counts as a finished request, so one failing device does not block the final
        // redraw.
        onServiceStatusFullRetrievalSucceeded(null);
    }


}
