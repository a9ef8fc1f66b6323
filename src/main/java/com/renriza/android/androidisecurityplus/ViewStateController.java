/*
 * Receives view-state update results from DevicesManager; both callbacks ignore their arguments
 * and do nothing.
 */
package com.renriza.android.androidisecurityplus;

import com.renriza.mobilesdk.DevicesManager;
import com.renriza.mobilesdk.ErrorResponse;

class ViewStateController implements DevicesManager.ViewStateUpdateListener{
    @Override
    public void onViewStateUpdateSucceeded(String deviceId) {

    }

    @Override
    public void onViewStateUpdateFailed(int errorCode, ErrorResponse error) {

    }
}
