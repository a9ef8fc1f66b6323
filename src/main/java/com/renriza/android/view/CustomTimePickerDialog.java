package com.renriza.android.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TimePicker;

/**
 * Time picker dialog that reports the chosen time only when OK is pressed; Cancel, Back and
 * touches outside report nothing.
 */
public class CustomTimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

    public interface OnTimeSetListener {
        void onTimeSet(int hourOfDay, int minute);
    }

    private final OnTimeSetListener mCallback;
    private final TimePicker mTimePicker;

    @SuppressWarnings("deprecation")
    public CustomTimePickerDialog(Context context, OnTimeSetListener callback, int hourOfDay,
                                  int minute, boolean is24HourView) {
        super(context);
        mCallback = callback;
        mTimePicker = new TimePicker(context);
        mTimePicker.setIs24HourView(is24HourView);
        mTimePicker.setCurrentHour(hourOfDay);
        mTimePicker.setCurrentMinute(minute);
        setView(mTimePicker);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), this);
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel),
                (DialogInterface.OnClickListener) null);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onClick(DialogInterface dialog, int which) {
        if (which == BUTTON_POSITIVE && mCallback != null) {
            // Clearing focus commits a value still being typed into the picker.
            mTimePicker.clearFocus();
            mCallback.onTimeSet(mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute());
        }
    }
}
