/*
 * Sliding two-position switch whose selector child, drawn beneath the icon row, flips between full
 * view on the left (camera 1) and region of interest on the right (camera 2). The user can drag it
 * or tap it. onTouchEvent moves the selector by raw-X deltas, and on release snaps it to whichever
 * half holds its center; ViewDragHelper only animates that snap from computeScroll. When the
 * animation settles, the listener hears onLeft or onRight and updateViewState pushes the matching
 * camera. When the selector is already at its target, updateViewState runs at once and the
 * listener is skipped. The slide methods set toggleEdge, and the click handler, callback and
 * updateViewState read it.
 */
package com.renriza.android.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.renriza.android.androidisecurityplus.DigitalPTZUtil;
import com.renriza.android.androidisecurityplus.R;
import com.renriza.android.util.Constants;
import com.renriza.mobilesdk.Device;
import com.renriza.mobilesdk.DevicesManager;
import com.renriza.mobilesdk.ViewState;
import com.renriza.util.MyStaticObject;

public class SlideCameraToggle extends FrameLayout {
    private static final int FULL_VIEW = 1;
    private static final int ROI = 2;

    /**
     * Set to the target side before any animation starts, so it names that side while the selector
     * is still moving.
     */
    private ToggleEdge toggleEdge = ToggleEdge.LEFT;

    private enum ToggleEdge {LEFT, RIGHT}

    private ViewDragHelper mDragHelper;
    private RenrizaTextView mLeftPosIcon;
    private RenrizaTextView mRightPosIcon;
    private OnToggleChangedListener mToggleChangedListener;
    private Device mDevice;
    private boolean isDragged;
    private float distanceX;

    public SlideCameraToggle(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout selector = (LinearLayout) inflater
                .inflate(R.layout.swipe_camera_selector, null);
        LinearLayout ctlView = (LinearLayout) inflater
                .inflate(R.layout.swipe_camera_toggle_view, null);
        // Child 0 is the selector and child 1 the icon row; getSelectorView relies on this order,
        // and the row draws above the selector.
        addView(selector);
        addView(ctlView);
        // measure(0, 0) passes UNSPECIFIED specs, giving measured sizes before the first layout
        // pass.
        measure(0, 0);

        mLeftPosIcon = (RenrizaTextView) ctlView
                .findViewById(R.id.swipe_camera_left_pos_icon);
        mRightPosIcon = (RenrizaTextView) ctlView
                .findViewById(R.id.swipe_camera_right_pos_icon);

        setTextForIcons(context.getString(R.string.zoom_out_icon), context.getString(R.string.interest_icon));

        // mDragHelperCallback is a field initializer, which runs before this constructor body, so
        // it is already set here.
        mDragHelper = ViewDragHelper.create(this, mDragHelperCallback);

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Setting a listener makes the view clickable, so the click that View.onTouchEvent detects
        // on release reaches this handler; it is set again on each attach.
        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap flips to the side opposite toggleEdge; after a drag, the release snap
                // alone decides the side.
                if (!isDragged) {
                    if (toggleEdge == ToggleEdge.LEFT) {
                        slideToRight();
                    } else {
                        slideToLeft();
                    }
                }
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Re-measures the selector with unspecified specs after every layout, so the boundary and
        // snap math use its natural width.
        getSelectorView().measure(0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getActionMasked();

        switch (action) {
            case MotionEvent.ACTION_MOVE: {

                // The delta is taken against the previous event's raw X, which is then stored, so
                // each move applies only its own step: sX 100 and a move to 112 give distanceX 12.
                distanceX = event.getRawX() - sX;
                sX = event.getRawX();

                View slideView = getSelectorView();
                if (!checkIsOverBoundary()) {
                    isDragged = true;
                    slideView.layout(slideView.getLeft() + (int) (distanceX), slideView.getTop(), slideView.getRight() + (int) (distanceX), slideView.getBottom());
                    slideView.invalidate();
                } else {
                    // A distanceX of 0 leaves the selector where it is. Only a move of the selector
                    // counts as a drag, so a tap on a selector resting at an edge still clicks.
                    int oldLeft = slideView.getLeft();
                    if (distanceX > 0) {
                        // Clamps to the right limit: a frame of 200 and a selector of 80 put it at
                        // 120 to 200.
                        slideView.layout(getMeasuredWidth() - slideView.getMeasuredWidth(), slideView.getTop(), getMeasuredWidth(), slideView.getBottom());
                    } else if (distanceX < 0) {
                        slideView.layout(getPaddingLeft(), slideView.getTop(), getPaddingLeft() + slideView.getMeasuredWidth(), slideView.getBottom());
                    }
                    if (slideView.getLeft() != oldLeft) {
                        isDragged = true;
                    }
                    slideView.invalidate();
                }
                break;
            }

            case MotionEvent.ACTION_DOWN: {
                isDragged = false;
                sX = event.getRawX();
                break;
            }

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {

                // Snaps to the nearer edge before super.onTouchEvent, so any click that follows
                // reads the toggleEdge set here.
                adjustSlideViewTo();

                break;
            }
        }

        // View handles press state and click detection; returning true claims the gesture, so the
        // following move and up events arrive here.
        super.onTouchEvent(event);
        return true;
    }

    // this is required to process again once settling state ends
    @Override
    public void computeScroll() {
        super.computeScroll();
        // continueSettling advances the snap one step and returns true while it is still running;
        // when it ends, the helper goes idle, which reaches onViewDragStateChanged.
        if (mDragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private float sX = 0;

    private void adjustSlideViewTo() {
        if (checkRegion() == ToggleEdge.LEFT) {
            slideToLeft();
        } else {
            slideToRight();
        }
    }

    private void slideToLeft() {
        toggleEdge = ToggleEdge.LEFT;
        // smoothSlideViewTo returns false when the selector already sits at the target, so no
        // animation runs and no idle callback follows; updateViewState is called directly instead.
        if (mDragHelper.smoothSlideViewTo(getSelectorView(), getPaddingLeft(),
                getPaddingTop())) {

        } else {
            updateViewState();
        }
        invalidate();
    }

    private void slideToRight() {
        toggleEdge = ToggleEdge.RIGHT;
        Rect sltFrame = computeSelectorLayoutArea(ToggleEdge.RIGHT);
        if (mDragHelper.smoothSlideViewTo(getSelectorView(), sltFrame.left,
                getPaddingTop())) {

        } else {
            updateViewState();
        }
        invalidate();
    }

    private ToggleEdge checkRegion() {
        View slideView = getSelectorView();
        // Frame 200, selector 80 and left 70 give a center of 110, past 100, so RIGHT; left 50
        // gives 90 and LEFT, and an exact tie goes LEFT.
        int centerX = getMeasuredWidth() / 2;
        int currentPoint = slideView.getLeft() + slideView.getMeasuredWidth() / 2;
        return currentPoint > centerX ? ToggleEdge.RIGHT : ToggleEdge.LEFT;
    }

    private boolean checkIsOverBoundary() {
        boolean isOverBoundary = false;
        View slideView = getSelectorView();

        int boundaryLeft = getPaddingLeft();
        int boundaryRight = getMeasuredWidth() - slideView.getMeasuredWidth();

        // Landing exactly on a limit counts as over: right limit 120, left 100 and distanceX 20
        // give 120 and take the clamping branch.
        if (slideView.getLeft() + distanceX <= boundaryLeft || slideView.getLeft() + distanceX >= boundaryRight) {
            isOverBoundary = true;
        }

        return isOverBoundary;
    }

    private Rect computeSelectorLayoutArea(ToggleEdge slideTo) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        if (slideTo == ToggleEdge.RIGHT) {
            left = getMeasuredWidth() - getSelectorView().getMeasuredWidth();
        }
        Rect rect = new Rect(left, top, left + getMeasuredWidth(), top
                + getMeasuredHeight());
        return rect;
    }

    public View getSelectorView() {
        if (getChildCount() == 0)
            return null;

        return getChildAt(0);
    }

    private ViewDragHelper.Callback mDragHelperCallback = new ViewDragHelper.Callback() {

        // The helper never captures a view from touch, and this class never passes touch events to
        // it, so it only runs smoothSlideViewTo animations.
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return false;
        }

        @Override
        public void onViewDragStateChanged(int state) {
            super.onViewDragStateChanged(state);
            if (state == ViewDragHelper.STATE_IDLE) {
                if (mToggleChangedListener != null) {
                    if (toggleEdge == ToggleEdge.LEFT) {
                        mToggleChangedListener.onLeft();
                    } else if (toggleEdge == ToggleEdge.RIGHT) {
                        mToggleChangedListener.onRight();
                    }
                }

                updateViewState();
            }
        }
    };

    private void setTextForIcons(String leftIconText, String rightIconText) {
        Typeface tf = Typeface.createFromAsset(getResources().getAssets(), Constants.TEND_FONT);

        mLeftPosIcon.setTypeface(tf, Typeface.BOLD);
        mRightPosIcon.setTypeface(tf, Typeface.BOLD);

        mLeftPosIcon.setText(leftIconText);
        mRightPosIcon.setText(rightIconText);
    }

    public void setDevice(Device device) {
        mDevice = device;

        try {
            int currentCam = mDevice.getSettings().getCamSettings().getViewState().getCam();

            // ROI (2) slides right; any other camera slides left, and if the selector is already
            // there updateViewState may rewrite a camera other than 1 to 1.
            if (currentCam == ROI)
                slideToRight();
            else
                slideToLeft();
        } catch (Exception ex) {
            // A null device or view state throws above; the exception is printed and the selector
            // stays where it is.
            ex.printStackTrace();
        }
    }

    private void updateViewState() {
        if (mDevice != null) {
            String id = mDevice.getDeviceId();
            mDevice = DevicesManager.getInstance().getDeviceById(id);

            if (mDevice != null) {
                int cams = mDevice.getCapabilities().getCamCapabilities().getViewModes().getCams();

                if (cams == 2) {
                    ViewState vState = mDevice.getSettings().getCamSettings().getViewState();

                    if (vState == null) {
                        vState = new ViewState();
                    }

                    int currentCam = vState.getCam();

                    Log.i("cmd", "currentCam : " + currentCam);

                    if (toggleEdge == ToggleEdge.LEFT) {
                        // Moving to camera 1 first resets the shared zoom rate index and the
                        // digital PTZ; nothing is sent when the camera already matches.
                        if (currentCam != 1) {
                            MyStaticObject.setZoomRateIndex(0);
                            DigitalPTZUtil.resetPTZ();
                            vState.setCam(1);
                            DevicesManager.getInstance().updateViewState(mDevice.getDeviceId(), vState, null);
                        }

                    } else if (toggleEdge == ToggleEdge.RIGHT) {
                        if (currentCam != 2) {
                            vState.setCam(2);
                            DevicesManager.getInstance().updateViewState(mDevice.getDeviceId(), vState, null);
                        }
                    }
                }
            }
        }
    }

    public void setOnToggleChangedListener(OnToggleChangedListener listener) {
        this.mToggleChangedListener = listener;
    }

    /**
     * Called only after a snap animation settles, not when the selector was already at its target.
     */
    public interface OnToggleChangedListener {
        void onLeft();

        void onRight();
    }

}
