/*
 * Base for a two-icon toggle that inflates custom_toggle_view into itself and sends clicks on both
 * icons to the subclass's onClick. It tracks which side is selected. The stored position and the
 * drawn highlight are separate: setPosition only records the side, so callers pair it with
 * setBgColor to move the black circle.
 */
package com.renriza.android.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.renriza.android.androidisecurityplus.R;

public abstract class BaseToggleView extends LinearLayout implements View.OnClickListener {

    protected enum POSITION {LEFTPOS, RIGHTPOS}

    /**
     * Defaults to LEFTPOS, but init applies no background to match; that needs a setBgColor call.
     */
    private POSITION mPosition = POSITION.LEFTPOS;
    private RenrizaTextView mLeftPosIcon;
    private RenrizaTextView mRightPosIcon;

    public BaseToggleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BaseToggleView(Context context) {
        super(context);
        init(context);
    }

    public BaseToggleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public POSITION getPosition() {
        return mPosition;
    }

    public void setPosition(BaseToggleView.POSITION pos) {
        this.mPosition = pos;
    }

    /**
     * Runs from every constructor, so both icon fields are set before a subclass constructor body
     * calls setTextForIcons.
     */
    protected void init(Context context) {
        View v = LayoutInflater.from(context).inflate(R.layout.custom_toggle_view, this, true);
        mLeftPosIcon = (RenrizaTextView) v.findViewById(R.id.left_pos_icon);
        mLeftPosIcon.setOnClickListener(this);

        mRightPosIcon = (RenrizaTextView) v.findViewById(R.id.right_pos_icon);
        mRightPosIcon.setOnClickListener(this);
    }

    protected void setTextForIcons(String leftIconText, String rightIconText) {
        mLeftPosIcon.setText(leftIconText);

        mRightPosIcon.setText(rightIconText);
    }

    /*
     * set background between left and right icon
     */
    protected void setBgColor(BaseToggleView.POSITION position) {
        // Exactly one icon gets the circle_black drawable while the other turns transparent, so
        // switching sides never leaves both highlighted.
        if (position == POSITION.LEFTPOS) {
            mRightPosIcon.setBackgroundColor(Color.TRANSPARENT);
            mLeftPosIcon.setBackgroundResource(R.drawable.circle_black);
        } else {
            mLeftPosIcon.setBackgroundColor(Color.TRANSPARENT);
            mRightPosIcon.setBackgroundResource(R.drawable.circle_black);
        }
    }
}
