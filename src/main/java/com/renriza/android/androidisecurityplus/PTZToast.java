package com.renriza.android.androidisecurityplus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Toast for PTZ feedback: an action icon, a boundary message or a zoom ratio. Views are inflated
 * with no parent because a toast has none.
 */
@SuppressLint("InflateParams")
public class PTZToast extends Toast {

    // View inflated for the current toast.
    private View v = null;
    // View to display current zoom ratio.
    private TextView zoomRatioText;

    public PTZToast(Context context) {
        super(context);
    }

    /**
     * Sets the icon of the indicated actionType for the received boundary condition.
     *
     * @param inflator   LayoutInflater for the incoming view.
     * @param actionType Drawable resource id of the PTZ action icon.
     */
    private void showPtzIcon(LayoutInflater inflator, int actionType) {
        // The root of ptz_toast_layout must be an ImageView, as this cast depends on it.
        v = inflator.inflate(R.layout.ptz_toast_layout, null);
        ImageView ptzUpImageView = (ImageView) v;
        ptzUpImageView.setImageResource(actionType);
    }

    /**
     * Sets the boundary information for the current PTZ action taking.
     *
     * @param inflator         LayoutInflater for the incoming view.
     * @param boundaryResource String resource id representing the PTZ boundary message.
     */
    private void showPtzBoundaryInfo(LayoutInflater inflator, int boundaryResource) {
        v = inflator.inflate(R.layout.message_pane_toast_layout, null);
        // The shared message pane layout carries a progress bar; it is hidden because only text is
        // shown here.
        ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.message_pane_toast_progress_bar);
        progressBar.setVisibility(View.GONE);
        TextView ptzResetTextView = (TextView) v.findViewById(R.id.message_pane_toast_text_view);
        ptzResetTextView.setText(boundaryResource);
    }

    /**
     * Constructs a toast base on the received action type and PTZ boundary condition.
     *
     * @param context      Activity's context, i.e. getActivity().
     * @param actionType   Type of the PTZ action to be taking, i.e. PTZ action left.
     * @param toastType    Toast duration type. Long of short
     * @param boundaryCase PTZ's boundary case. 0 for the default case, 1 when a boundary has been reached,
     *                     2 when zooming in is needed first; for zoom actions any non-zero value means fully zoomed
     */
    public PTZToast makeToast(Context context, PTZActionType actionType, int toastType, int boundaryCase) {

        LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Unlisted boundaryCase values, e.g. 3 for a pan, set no view, so v keeps the view from an
        // earlier call on this instance.
        switch (actionType) {
            case PTZ_ACTION_UP:
                if (boundaryCase == 0) {
                    showPtzIcon(inflator, R.drawable.ptz_up);

                } else if (boundaryCase == 1) {
                    showPtzBoundaryInfo(inflator, R.string.ptz_reached_upper_boundary);

                } else if (boundaryCase == 2) {
                    showPtzBoundaryInfo(inflator, R.string.ptz_zoom_in_first);
                }
                break;
            case PTZ_ACTION_DOWN:
                if (boundaryCase == 0) {
                    showPtzIcon(inflator, R.drawable.ptz_down);

                } else if (boundaryCase == 1) {
                    showPtzBoundaryInfo(inflator, R.string.ptz_reached_lower_boundary);

                } else if (boundaryCase == 2) {
                    showPtzBoundaryInfo(inflator, R.string.ptz_zoom_in_first);
                }
                break;
            case PTZ_ACTION_LEFT:
                if (boundaryCase == 0) {
                    showPtzIcon(inflator, R.drawable.ptz_left);

                } else if (boundaryCase == 1) {
                    showPtzBoundaryInfo(inflator, R.string.ptz_reached_left_boundary);
                } else if (boundaryCase == 2) {
                    showPtzBoundaryInfo(inflator, R.string.ptz_zoom_in_first);
                }
                break;
            case PTZ_ACTION_RIGHT:
                if (boundaryCase == 0) {
                    showPtzIcon(inflator, R.drawable.ptz_right);

                } else if (boundaryCase == 1) {
                    showPtzBoundaryInfo(inflator, R.string.ptz_reached_right_boundary);

                } else if (boundaryCase == 2) {
                    showPtzBoundaryInfo(inflator, R.string.ptz_zoom_in_first);
                }
                break;

            // Zoom actions treat any non-zero boundaryCase as the fully zoomed message.
            case PTZ_ACTION_ZOOM_IN:
                if (boundaryCase == 0) {
                    showPtzIcon(inflator, R.drawable.ptz_zoom_in);

                } else {
                    showPtzBoundaryInfo(inflator, R.string.ptz_fully_zoomed_in);
                }
                break;
            case PTZ_ACTION_ZOOM_OUT:
                if (boundaryCase == 0) {
                    showPtzIcon(inflator, R.drawable.ptz_zoom_out);
                } else {
                    showPtzBoundaryInfo(inflator, R.string.ptz_fully_zoomed_out);
                }
                break;
            // Reset ignores boundaryCase and always shows the reset text.
            case PTZ_ACTION_RESET:
                showPtzBoundaryInfo(inflator, R.string.reset_pan_title_text);
                break;
            default:
                break;
        }
        // toastType is passed to setDuration, so it must be Toast.LENGTH_SHORT or
        // Toast.LENGTH_LONG.
        if (v != null) {
            setView(v);
        }

        // Set durations and location of the toast.
        setDuration(toastType);
        setGravity(Gravity.CENTER, 0, 0);

        // Returned for chaining; the caller still has to call show().
        return this;
    }

    /**
     * Turns this toast into the zoom ratio display, replacing any PTZ view until a later makeToast
     * call sets one again.
     */
    public void setZoomRatio(Context context, String text) {

        // Create ZoomRatioText View if it has not been done yet.
        if (zoomRatioText == null) {
            // Built once and reused, so repeated ratio updates only change the text.
            zoomRatioText = new TextView(context);
            // Size is in scaled pixels (sp), the TextView default unit.
            zoomRatioText.setTextSize(20);
            zoomRatioText.setBackgroundResource(R.drawable.zoom_rate_bg);
        }

        zoomRatioText.setText(text);
        setView(zoomRatioText);
        setDuration(Toast.LENGTH_SHORT);
        // Pinned near the top-start corner, 20 px in from each edge, unlike the centered PTZ
        // toasts.
        setGravity((Gravity.TOP | Gravity.START), 20, 20);
    }
}
