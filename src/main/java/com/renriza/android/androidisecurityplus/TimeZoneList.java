package com.renriza.android.androidisecurityplus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * Dialog listing time zones for a camera: the given priority zones first, then every zone the
 * system knows. It is shown as soon as it is built; picking a zone reports its id to the listener
 * set by then.
 */
public class TimeZoneList {

    public interface ZoneSelectionListener {
        void onZoneSelected(String zoneId);
    }

    private final List<String> mZoneIds;
    private ZoneSelectionListener mListener;

    public TimeZoneList(Context context, ArrayList<String> priorityZones) {
        Set<String> ids = new LinkedHashSet<>();
        for (String id : priorityZones) {
            // The device may have no zone saved yet.
            if (id != null && id.length() > 0) {
                ids.add(id);
            }
        }
        ids.addAll(Arrays.asList(TimeZone.getAvailableIDs()));
        mZoneIds = new ArrayList<>(ids);

        long now = System.currentTimeMillis();
        String[] labels = new String[mZoneIds.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = formatOffset(TimeZone.getTimeZone(mZoneIds.get(i)).getOffset(now)) + " " + mZoneIds.get(i);
        }

        new AlertDialog.Builder(context)
                .setTitle(R.string.timezone)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            mListener.onZoneSelected(mZoneIds.get(which));
                        }
                    }
                })
                .setNegativeButton(R.string.cancel_button_title, null)
                .show();
    }

    public void setZoneSelectionListener(ZoneSelectionListener listener) {
        mListener = listener;
    }

    /**
     * Example: 19,800,000 ms gives "(GMT+05:30)", -18,000,000 ms gives "(GMT-05:00)".
     */
    private static String formatOffset(int offsetMillis) {
        int minutes = Math.abs(offsetMillis) / 60000;
        return String.format(Locale.US, "(GMT%c%02d:%02d)", offsetMillis < 0 ? '-' : '+', minutes / 60, minutes % 60);
    }
}
