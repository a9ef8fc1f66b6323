/*
 * Marks a feedback preference as clicked. Each click stores the integer 1 under the preference's
 * key in its SharedPreferences, overwriting any earlier value.
 */
package com.renriza.android.androidisecurityplus;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.util.AttributeSet;

public class AndroidRenrizaFeedbackPreference extends Preference {

	public AndroidRenrizaFeedbackPreference(Context context) {
		super(context);
	}

	public AndroidRenrizaFeedbackPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AndroidRenrizaFeedbackPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onClick() {
		SharedPreferences.Editor editor = getEditor();
	    editor.putInt(getKey(), 1);
	    // commit writes synchronously, so the flag is saved before onClick returns.
	    editor.commit();
	}
}
