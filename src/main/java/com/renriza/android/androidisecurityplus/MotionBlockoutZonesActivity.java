/*
 * Lets the user mark cells of a camera's motion zone grid as masked or clear on top of a live
 * frame, and saves the result to the device as a hex mask. onCreate builds the static controls and
 * onResume looks up the Device by the alias from the intent. onResume then starts a background
 * thread that keeps fetching frames into the grid's background, and builds the grid once from the
 * camera's mask size and current mask. Taps, drags and the all-cells toggle all change cells
 * through setStatus, which keeps the parallel button and status lists in zone in step. Save turns
 * the status list back into hex with getHexZoneValue and sends it with
 * DevicesManager.updateDevice.
 */
package com.renriza.android.androidisecurityplus;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renriza.android.view.ZoneBoxLayout;
import com.renriza.mobilesdk.CamCapabilities;
import com.renriza.mobilesdk.CamSettings;
import com.renriza.mobilesdk.Device;
import com.renriza.mobilesdk.DevicesManager;
import com.renriza.mobilesdk.ErrorResponse;
import com.renriza.mobilesdk.LogUtils;
import com.renriza.util.AlertDialogManager;
import com.renriza.util.MyStaticObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MotionBlockoutZonesActivity extends AppCompatActivity {

    private final String act_tag = MotionBlockoutZonesActivity.class.getName();
    /**
     * Milliseconds the polling thread sleeps before each frame request after the first; the first
     * request is sent with no delay.
     */
    private static int POLLING_TIME = 5000;
    private String mDevAlias;
    private Device mDevice;
    private Thread mGetFrameThread;
    private ProgressDialog runnigDialog;

    private TextView infoView;
    /**
     * Background of a cell whose status is "1": fully transparent, so the camera frame shows
     * through.
     */
    private final int CLEAR_TRANS = 0x0;
    /**
     * Background of a masked ("0") cell, also given to every new button before the saved mask is
     * applied.
     */
    private final int MASK_TRANS = 0x7054BBCD;
    /**
     * Thickness in pixels of the separator views placed between rows and between columns.
     */
    private final int LINE_WIDTH = 5;

    private LinearLayout toolBox;
    private ZoneBoxLayout zoneBox;

    private final String ON = "1";
    private final String OFF = "0";

    private Button saveBtn;
    private Button cancelBtn;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Tell the system to use the layout defined in our XML file
        setContentView(R.layout.act_motion_blockout_zones);

        // Used in onResume to look the Device up again on every resume; if no device matches,
        // neither the grid nor polling is started.
        mDevAlias = getIntent().getStringExtra("devAlias");

        initView();

        // Registered here and unregistered only in onDestroy, so a logout broadcast closes the
        // screen even while it is paused.
        BroadcastManager.registerReceiver(this, broadcastReceiver,
                "event_logout");
    }

    @Override
    protected void onResume() {
        super.onResume();

        MyStaticObject.setAppInForeground(true);

        mDevice = DevicesManager.getInstance().getDeviceByAlias(mDevAlias);
        if (mDevice != null) {
            // A new thread on each resume; onPause clears mGetFrameThread, which is the loop
            // condition in PollingFrameRunable, so the previous thread stops.
            mGetFrameThread = new Thread(new PollingFrameRunable());
            mGetFrameThread.start();
            // The grid is built only the first time: after a pause and resume regionList is
            // already filled, so cells keep the user's unsaved edits instead of being reloaded
            // from the device.
            if (zone.regionList == null || zone.regionList.size() <=0){
                generateZone();
                showFirstTimeMessage();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        MyStaticObject.setAppInForeground(false);

        if (mGetFrameThread != null) {
            // Interrupting breaks a pending Thread.sleep; clearing the field ends the loop in the
            // other case.
            mGetFrameThread.interrupt();
        }
        mGetFrameThread = null;
    }

    @Override
    protected void onDestroy() {
        BroadcastManager.unregisterReceiver(this, broadcastReceiver);
        super.onDestroy();
    }

    private void initView() {
        infoView = (TextView) findViewById(R.id.info);
        infoView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialogManager.alert(MotionBlockoutZonesActivity.this,
                        R.string.motion_blockout_zones_info_title,
                        R.string.motion_blockout_zones_info_message);
            }
        });

        TextView allCellsView = (TextView) findViewById(R.id.allCells);
        allCellsView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Toggles everything: if every cell is "0" (masked) they all become "1", otherwise
                // they all become "0". With 8 of 9 masked, count is 8 and not 9, so all nine end
                // masked. The list is null before generateZone; an empty list gives count 0 ==
                // size 0 and changes nothing.
                if (zone.statusList != null) {
                    int count = 0;
                    String newStatus;
                    for (String status : zone.statusList) {
                        if (status.equals(OFF)) {
                            count++;
                        }
                    }

                    int size = zone.statusList.size();
                    if (count == size) {
                        newStatus = "1";
                    } else {
                        newStatus = "0";
                    }
                    for (int i = 0; i < size; i++) {
                        setStatus(i, newStatus);
                    }
                }
            }
        });

        saveBtn = (Button) findViewById(R.id.save_button);
        saveBtn.setOnClickListener(onSaveClicklistener);
        cancelBtn = (Button) findViewById(R.id.cancel_button);
        cancelBtn.setOnClickListener(onCancelClickListener);

        zoneBox = (ZoneBoxLayout) findViewById(R.id.ll_zone_box);
        // Register the callback
        zoneBox.setOnTouchZoneListener(new ZoneBoxLayout.OnTouchZoneListener() {

            @Override
            public void OnTouch(MotionEvent event) {
                // Hit test against each button's position in the window, scanning from the last
                // index; regionList is row-major, so index = row * cols + col.
                float x = event.getRawX();
                float y = event.getRawY();
                Button targetChild = null;
                int[] loc = new int[2];
                Button child = null;
                if (zone.regionList == null) {
                    return;
                }

                for (int i = zone.regionList.size() - 1; i >= 0; i--) {
                    child = zone.regionList.get(i);
                    child.getLocationInWindow(loc);
                    if ((x >= loc[0] && x <= loc[0] + child.getMeasuredWidth())
                            && (y >= loc[1] && y <= loc[1]+ child.getMeasuredHeight())) {
                        targetChild = child;
                        break;
                    }
                }

                // Acts only when the finger enters a cell other than the last one changed, so
                // holding still on one cell does not flip it back and forth.
                if (dragBtn != targetChild) {
                    int idx = zone.regionList.indexOf(targetChild);
                    // The touch is outside every cell, since indexOf(null) is -1; lifting the
                    // finger there still ends the drag.
                    if (idx < 0) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            dragBtn = null;
                        }
                        return;
                    }

                    // The first cell of a gesture sets the direction by inverting its own status.
                    // Every further cell crossed in the same drag gets that same value rather than
                    // being toggled one by one.
                    if (dragBtn == null) {
                        if ("1".equals(zone.statusList.get(idx))) {
                            dragStatus = "0";
                        } else {
                            dragStatus = "1";
                        }
                    }
                    setStatus(idx, dragStatus);
                    dragBtn = targetChild;
                }
                // Finish drag action
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    dragBtn = null;
                }
            }
        });
    }

    /**
     * generate zone region, and set button id and color
     */
    private void generateZone() {

        // Grid size comes from the camera capabilities when present; otherwise the 3 x 3 defaults
        // in ZoneStruct are used.
        if(mDevice.getCapabilities()!=null && mDevice.getCapabilities().getCamCapabilities()!=null){
            CamCapabilities cap = mDevice.getCapabilities().getCamCapabilities();
            zone.rows =  cap.getMotionZoneMaskHeight();
            zone.cols = cap.getMotionZoneMaskWidth();
        }

        LogUtils.println("zone size:" + zone.rows + ", " + zone.cols);
        // createLinearRow fills these two lists in step, one button and one "0" per cell, so a
        // list index is a cell index.
        zone.regionList = new ArrayList<Button>();
        zone.statusList = new ArrayList<String>();

        // Separators go only between rows here and between columns inside createLinearRow, so
        // zoneBox's children do not map one to one onto cells; cells are reached only through
        // regionList.
        for (int r = 0; r < zone.rows; r++) {
            zoneBox.addView(createLinearRow(this, zone.cols));
            if (r < zone.rows - 1) {
                zoneBox.addView(createLine(this, ViewGroup.LayoutParams.MATCH_PARENT, LINE_WIDTH));
            }
        }

        // Loads the stored mask into the new cells; with no camera settings, "0" leaves every cell
        // masked.
        if(mDevice.getSettings().getCamSettings()!=null){
            CamSettings settings = mDevice.getSettings().getCamSettings();
            setHexZoneValue(settings.getMotionZoneMask());
        } else{
            setHexZoneValue("0");
        }

    }

    /**
     * create LinearLayout Row
     *
     * @param context
     * @param cols
     * @return
     */
    private LinearLayout createLinearRow(Context context, int cols) {
        // Zero height with weight 1, so that under a weight-aware parent the rows share the box
        // height equally instead of sizing to content.
        int height = (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, getResources()
                        .getDisplayMetrics());

        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, height);
        layout.weight = 1;

        LinearLayout l = new LinearLayout(context);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setLayoutParams(layout);
        for (int c = 0; c < cols; c++) {
            Button b = createButton(this);
            l.addView(b);
            zone.regionList.add(b);
            zone.statusList.add(OFF);
            if (c < cols - 1) {
                l.addView(createLine(this, LINE_WIDTH, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
        return l;
    }

    private Button createButton(Context context) {
        int width = (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, getResources()
                        .getDisplayMetrics());

        // Zero width with weight 1 makes the cells of a row split its width equally, while the
        // separators keep their fixed LINE_WIDTH.
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                width, ViewGroup.LayoutParams.MATCH_PARENT);
        layout.weight = 1;

        Button button = new Button(context);
        button.setLayoutParams(layout);
        button.setBackgroundColor(MASK_TRANS);
        return button;
    }

    private View createLine(Context context, int width, int hieght) {
        ViewGroup.LayoutParams layout = new ViewGroup.LayoutParams(width, hieght);

        View v = new View(context);
        v.setBackgroundColor(ContextCompat.getColor(this,R.color.isecurity_plus_blue));
        v.setLayoutParams(layout);
        return v;
    }


    /**
     * Last cell changed in the current drag, null between gestures; dragStatus is the value
     * applied to every cell of that drag.
     */
    private Button dragBtn = null;
    private String dragStatus = null;

    /**
     * set status and background color for each view
     *
     * @param idx
     * @param status
     */
    private void setStatus(int idx, String status) {
        // Keeps the status list and the cell colour in step; any value other than "0" is shown as
        // clear.
        zone.statusList.set(idx, status);
        int background = CLEAR_TRANS;
        if (OFF.equals(status)) {
            background = MASK_TRANS;
        }
        zone.regionList.get(idx).setBackgroundColor(background);
    }


    /**
     * adjust height and width by device resolution
     *
     * @param roi
     */
    @SuppressWarnings("deprecation")
    private void syncPic(Bitmap roi) {
        // Fits zoneBox to the frame's aspect ratio. For a 640x480 frame, a 1080 px display and a
        // 120 px toolbar: roiH = 960, W/H = 1.3333, roiW = 1279. If zoneBox is only 1200 wide, the
        // width becomes 1200 and the height 1200 * 0.7500 = 900. A frame that arrives before the
        // first layout is skipped: sized from a width of 0 the box would stay 0 x 0.
        if (roi != null && zoneBox.getWidth() > 0) {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int H;
            int W;

            int displayH = displaymetrics.heightPixels;
            if (roi != null) {
                H = roi.getHeight();
                W = roi.getWidth();
                BitmapDrawable picDrawable = new BitmapDrawable(getResources(), roi);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    zoneBox.setBackground(picDrawable);
                } else {
                    zoneBox.setBackgroundDrawable(picDrawable);
                }
            } else {
                H = displayH;
                W = displaymetrics.widthPixels;
            }

            toolBox = (LinearLayout) findViewById(R.id.toolbar);
            int toolH = toolBox.getHeight();
            int roiH = displayH - toolH;
            BigDecimal div = new BigDecimal(W).divide(new BigDecimal(H), 4,
                    RoundingMode.HALF_UP);
            int roiW = new BigDecimal(roiH).multiply(div).intValue();

            int currZoneBoxW = zoneBox.getWidth();

            if (currZoneBoxW >= roiW) {
                zoneBox.getLayoutParams().height = roiH;
                zoneBox.getLayoutParams().width = roiW;
            } else {
                roiW = currZoneBoxW;
                div = new BigDecimal(H).divide(new BigDecimal(W), 4,
                        RoundingMode.HALF_UP);
                roiH = new BigDecimal(roiW).multiply(div).intValue();
                zoneBox.getLayoutParams().height = roiH;
                zoneBox.getLayoutParams().width = roiW;

            }
        }
    }

    /**
     * set hex value, then convert value to boolean value
     *
     * @param hex
     */
    private void setHexZoneValue(String hex) {
        try {

            // Null or empty is read as "0", which masks every cell.
            if (hex == null || "".equals(hex)) {
                hex = "0";
            }

            StringBuilder binarySbr = new StringBuilder();
            int v = 0;
            // Each hex digit becomes four bits, padded with zeros on the left: "A" gives "1010"
            // and "3" gives "0011".
            for (int i = 0; i < hex.length(); i++) {
                // use integer to parse hex string to binary string
                v = Integer.parseInt(hex.substring(i, i + 1), 16);
                String s = Integer.toBinaryString(v);
                // append zero
                s = String.format("%4s", s).replaceAll(" ", "0");
                binarySbr.append(s);
            }
            LogUtils.println("set binary:" + binarySbr.toString());
            // reverse first
            String binaryStr = binarySbr.reverse().toString();
            char[] charArr = binaryStr.toCharArray();
            // If the string yields fewer bits than there are cells, indexing past charArr throws
            // and is caught below, so later cells keep the "0" they were created with; a non-hex
            // digit fails before any cell is set.
            for (int i = 0; i < zone.statusList.size(); i++) {
                setStatus(i, String.valueOf(charArr[i]));
            }
        } catch (Exception e) {
            LogUtils.println(Log.ERROR, act_tag, e.getMessage());
        }
    }

    /**
     * convert boolean zone status to hex string
     *
     * @return
     */
    private String getHexZoneValue() {

        // Inverse of setHexZoneValue: the statuses are joined cell 0 first, then reversed so cell
        // 0 becomes the lowest bit.
        StringBuilder sbr = new StringBuilder();
        // first get binary string
        for (String s : zone.statusList) {
            sbr.append(s);
        }
        // reverse
        String binaryStr = sbr.reverse().toString();

        // convert the binary string to hex
        int len = binaryStr.length();
        // Pads on the left to whole nibbles. With 9 cells and only cell 0 on, the reversed string
        // is "000000001"; 9 % 4 = 1 gives an offset of 3, the padded string is "000000000001", and
        // its nibbles give "001". A length that is already a multiple of 4 gives an offset of 4
        // and no padding.
        int offset = 4 - (len % 4);
        if (offset > 0 && offset < 4) {
            len = len + offset;
            binaryStr = String.format("%" + len + "s", binaryStr).replaceAll(
                    " ", "0");
        }

        LogUtils.println("get binary:" + binaryStr);
        StringBuilder hexSbr = new StringBuilder();

        for (int i = 0; i < binaryStr.length(); i += 4) {
            Integer v = Integer.parseInt(binaryStr.substring(i, i + 4), 2);
            hexSbr.append(Integer.toHexString(v));
        }
        // Leading zeros are stripped but the lookahead keeps the last digit, so an all-masked grid
        // gives "0" and the example above gives "1"; parsing in setHexZoneValue accepts either
        // case.
        return hexSbr.toString()
                .toUpperCase(Locale.getDefault())
                .replaceFirst("^0+(?!$)", "");
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {

                if (intent != null) {
                    String action = intent.getAction();
                    if ("event_logout"
                            .equals(action)) {
                        LogUtils.println("BroadcastReceiver", "finishing MotionBlockoutZonesActivity...");
                        finish();
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    };

    /**
     * Shows the info dialog only while the stored flag is unset. The flag is committed before
     * performClick on infoView opens the alert, so later grid builds skip it.
     */
    private void showFirstTimeMessage() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean firstZoneSettings = prefs.getBoolean("first_zone_settings", false);

        if (!firstZoneSettings) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putBoolean("first_zone_settings", true);
            prefsEditor.commit();

            infoView.performClick();
        }

    }

    private View.OnClickListener onCancelClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            finish();
        }
    };

    private View.OnClickListener onSaveClicklistener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Without a device or camera settings the button does nothing and the screen stays
            // open.
            if (mDevice != null && mDevice.getSettings().getCamSettings() != null) {
                String setting = getHexZoneValue();
                LogUtils.println("setting:" + setting);
                mDevice.getSettings().getCamSettings().setMotionZoneMask(setting);
                // Sends with a null listener and finishes at once, so this screen never shows the
                // outcome of the update.
                DevicesManager.getInstance().updateDevice(mDevice, null);
                finish();
            }
        }
    };

    /**
     * a struct for zone settings
     */
    class ZoneStruct {
        /**
         * Defaults used when the camera reports no capabilities.
         */
        int rows = 3;
        int cols = 3;
        /**
         * Parallel lists indexed row-major by cell; statusList holds "0" for masked and "1" for
         * clear. Both stay null until generateZone.
         */
        List<Button> regionList = null;
        List<String> statusList = null;
    }

    ZoneStruct zone = new ZoneStruct();

    /**
     * PollingFrameRunable
     */
    private class PollingFrameRunable implements Runnable {

        /**
         * finite-state machine; set by the callbacks on the main thread, read by this polling
         * thread, hence volatile.
         */
        private volatile boolean isPostFrame = true;

        @Override
        public void run() {
            try {
                // Zero on the first pass, so the first frame is requested at once; POLLING_TIME on
                // every later pass.
                int delay = 0;
                while (mGetFrameThread != null) {
                    // Keeps one request in flight: the flag is cleared before sending and set
                    // again by either callback, so each wait starts after the previous reply.
                    if (isPostFrame) {
                        isPostFrame = false;
                        // Interrupting the thread here throws InterruptedException, which the
                        // outer catch swallows, ending the thread.
                        Thread.sleep(delay);
                        delay = POLLING_TIME;

                        DevicesManager.getInstance().retrieveCameraFrame(mDevice.getDeviceId(),
                                new DevicesManager.CameraFrameRetrievalListener() {

                                    @Override
                                    public void onCameraFrameRetrievalSucceeded(final byte[] camFrameBytes) {
                                        Bitmap camFrameBitmap = null;
                                        try {
                                            // decodeByteArray returns null for bytes it cannot
                                            // decode, and syncPic ignores null, so a bad frame
                                            // leaves the previous background.
                                            camFrameBitmap = BitmapFactory.decodeByteArray(camFrameBytes, 0, camFrameBytes.length);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                        syncPic(camFrameBitmap);
                                        isPostFrame = true;
                                    }

                                    @Override
                                    public void onCameraFrameRetrievalFailed(int responseCode, ErrorResponse errorResponse) {
                                        // Failures also re-arm the loop, so polling keeps retrying
                                        // every POLLING_TIME.
                                        isPostFrame = true;
                                    }
                                });
                    }
                }
            } catch (Exception e) {
                // do nothing
            }
        }
    }


    /**
     * show running progress dialog
     */
    private void startRunningDialog() {
        // Dismisses any dialog still showing so only one is referenced; the new one cannot be
        // cancelled by back or by outside taps.
        stopRunningDialog();
        runnigDialog = ProgressDialog.show(this, "", getString(R.string.loading));
        runnigDialog.setCancelable(false);
        runnigDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * stop running progress dialog
     */
    private void stopRunningDialog() {
        if (runnigDialog != null) {
            runnigDialog.dismiss();
            runnigDialog = null;
        }
    }

}
