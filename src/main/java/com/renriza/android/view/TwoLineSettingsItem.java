/*
 * Settings row with a title line and a value line, inflated from device_settings_two_line_item
 * into itself. The value line is hidden rather than shown empty: setValueText removes it from the
 * layout for null or empty text or a resource id of 0, and shows it again for any other value.
 */
package com.renriza.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renriza.android.androidisecurityplus.R;

public class TwoLineSettingsItem extends LinearLayout
{
	private TextView titleText;
	private TextView valueText;
	
	public TwoLineSettingsItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public TwoLineSettingsItem(Context context) {
		super(context);
		init(context);
	}
	
	protected void init(Context context) {
		View v = LayoutInflater.from(context).inflate(R.layout.device_settings_two_line_item, this, true);
		titleText = (TextView) v.findViewById(R.id.settings_title);
		valueText = (TextView) v.findViewById(R.id.settings_value);
	}

	public CharSequence getTitleText()
	{
		return titleText.getText();
	}

	public void setTitleText(CharSequence titleText)
	{
		this.titleText.setText(titleText);
	}

	public void setTitleText(int titleTextStrId)
	{
		this.titleText.setText(titleTextStrId);
	}

	public CharSequence getValueText()
	{
		return valueText.getText();
	}

	public void setValueText(CharSequence valueText)
	{
		// Hiding does not clear the old text, so getValueText still returns the previous value
		// after an empty set.
		if(valueText == null || valueText.length() == 0)
        {
            this.valueText.setVisibility(View.GONE);
        }
        else
        {
            this.valueText.setText(valueText);
            this.valueText.setVisibility(View.VISIBLE);
        }
	}
	
	public void setValueText(int valueTextStrId)
	{
        // 0 is never a valid resource id, so here it hides the line instead of calling setText.
        if(valueTextStrId == 0)
        {
            this.valueText.setVisibility(View.GONE);
        }
        else
        {
            this.valueText.setText(valueTextStrId);
            this.valueText.setVisibility(View.VISIBLE);
        }
	}
}
