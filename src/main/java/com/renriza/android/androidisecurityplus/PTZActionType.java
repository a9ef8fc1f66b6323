package com.renriza.android.androidisecurityplus;

/**
 * Defines the enumeration of the possible PTZ actions
 */
public enum PTZActionType {

    /**
     * Each value selects an icon or boundary message in PTZToast.makeToast.
     */
    PTZ_ACTION_LEFT,
    PTZ_ACTION_RIGHT,
    PTZ_ACTION_UP,
    PTZ_ACTION_DOWN,
    PTZ_ACTION_ZOOM_IN,
    PTZ_ACTION_ZOOM_OUT,
    PTZ_ACTION_RESET

}
