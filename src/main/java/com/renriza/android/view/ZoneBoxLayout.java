package com.renriza.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * Vertical box holding the rows of motion zone cells. It takes every touch away from the cells
 * and hands the down, move and up events to its listener, which finds the cell under the finger,
 * so one drag can paint several cells.
 */
public class ZoneBoxLayout extends LinearLayout {

    public interface OnTouchZoneListener {
        void OnTouch(MotionEvent event);
    }

    private OnTouchZoneListener mListener;

    public ZoneBoxLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setOnTouchZoneListener(OnTouchZoneListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (mListener != null) {
                    mListener.OnTouch(event);
                }
                break;
            default:
                break;
        }
        return true;
    }
}
