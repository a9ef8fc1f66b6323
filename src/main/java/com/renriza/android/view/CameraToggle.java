/*
 * Two-icon toggle that switches a two-camera device between a region-of-interest view (left icon,
 * camera 2) and a full view (right icon, camera 1). setDevice reads the device's current camera to
 * place the highlight. A click on the other icon moves the highlight, then pushes the new camera
 * number through DevicesManager.updateViewState. Clicking the icon that is already selected does
 * nothing.
 */
package com.renriza.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.renriza.android.androidisecurityplus.DigitalPTZUtil;
import com.renriza.android.androidisecurityplus.R;
import com.renriza.mobilesdk.Device;
import com.renriza.mobilesdk.DevicesManager;
import com.renriza.mobilesdk.ViewState;
import com.renriza.util.MyStaticObject;

public class CameraToggle extends BaseToggleView {

    private static final String TAG = CameraToggle.class.getSimpleName();

    private Device mDevice;

    public CameraToggle(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setTextForIcons(context.getString(R.string.interest_icon), context.getString(R.string.zoom_out_icon));
    }

    public CameraToggle(Context context) {
        super(context);
        super.setTextForIcons(context.getString(R.string.interest_icon), context.getString(R.string.zoom_out_icon));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_pos_icon:
                if (!getPosition().equals(BaseToggleView.POSITION.LEFTPOS)) {
                    setPosition(BaseToggleView.POSITION.LEFTPOS);
                    setBgColor(BaseToggleView.POSITION.LEFTPOS);
                    toggle(MODE.ROI);
                }
                break;
            case R.id.right_pos_icon:
                if (!getPosition().equals(BaseToggleView.POSITION.RIGHTPOS)) {
                    setPosition(BaseToggleView.POSITION.RIGHTPOS);
                    setBgColor(BaseToggleView.POSITION.RIGHTPOS);
                    toggle(MODE.FULL_VIEW);
                }
                break;
        }
    }

    /**
     * onClick has already moved the highlight before this runs, so the icon changes even when no
     * device is set or the device lacks two cameras.
     */
    private void toggle(MODE mode) {
        if (mDevice != null) {
            String id = mDevice.getDeviceId();
            // Re-fetches by id from DevicesManager; if that returns null, mDevice stays null and
            // later clicks only move the highlight until setDevice runs again.
            mDevice = DevicesManager.getInstance().getDeviceById(id);

            if (mDevice != null) {
                int cams = mDevice.getCapabilities().getCamCapabilities().getViewModes().getCams();

                if (cams == 2) {
                    ViewState vState = mDevice.getSettings().getCamSettings().getViewState();

                    // A missing view state starts from a new ViewState, so a camera number can
                    // still be sent.
                    if (vState == null) {
                        vState = new ViewState();
                    }

                    // An update is sent only when the camera actually changes; asking for ROI
                    // while currentCam is already 2 sends nothing.
                    int currentCam = vState.getCam();

                    if (mode.equals(MODE.ROI)) {
                        if (currentCam != 2) {
                            // Entering ROI resets the shared zoom rate index and the digital PTZ
                            // before camera 2 is selected.
                            MyStaticObject.setZoomRateIndex(0);
                            DigitalPTZUtil.resetPTZ();
                            vState.setCam(2);
                            DevicesManager.getInstance().updateViewState(mDevice.getDeviceId(), vState, null);
                        }

                    } else if (mode.equals(MODE.FULL_VIEW)) {
                        if (currentCam != 1) {
                            vState.setCam(1);
                            DevicesManager.getInstance().updateViewState(mDevice.getDeviceId(), vState, null);
                        }
                    }
                }
            }


        }
    }

    public void setDevice(Device device) {
        mDevice = device;

        try {
            // Any exception in this chain, such as from a null device or view state, is printed,
            // and the highlight keeps its previous side.
            int currentCam = mDevice.getSettings().getCamSettings().getViewState().getCam();

            // Camera 1 selects the right (full view) icon; any other value, 2 or 0 included,
            // selects the left (ROI) icon.
            if (currentCam == 1) {
                setPosition(BaseToggleView.POSITION.RIGHTPOS);
                setBgColor(BaseToggleView.POSITION.RIGHTPOS);
            } else {
                setPosition(BaseToggleView.POSITION.LEFTPOS);
                setBgColor(BaseToggleView.POSITION.LEFTPOS);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private enum MODE {
        ROI, FULL_VIEW;
    }
}
