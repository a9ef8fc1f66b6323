/*
 * Builds and shows Android alert dialogs; each shorter overload fills in defaults and passes on to
 * the seven-argument one, which alone touches the dialog builder.
 */
package com.renriza.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Shows simple alert dialogs. A button id of 0 means no such button.
 */
public class AlertDialogManager {

	private AlertDialogManager() {}

	public static void alert(Context context, int titleId, int messageId) {
		// The single button carries the platform's OK label and has no listener, so it only
		// dismisses.
		alert(context, titleId, messageId, android.R.string.ok, null);
	}

	public static void alert(Context context, int titleId, int messageId, int buttonId, DialogInterface.OnClickListener listener) {
		alert(context, context.getString(titleId), context.getString(messageId), buttonId, listener);
	}

	public static void alert(Context context, String title, String message, int buttonId, DialogInterface.OnClickListener listener) {
		// A negative id of 0 leaves only the positive button.
		alert(context, title, message, 0, null, buttonId, listener);
	}

	/**
	 * The first button is the negative one, the second the positive one.
	 */
	public static void alert(Context context, String title, String message,
			int negativeId, DialogInterface.OnClickListener negativeListener,
			int positiveId, DialogInterface.OnClickListener positiveListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		// Zero skips a button, so passing 0 for both ids gives a dialog with title and message
		// only.
		if (negativeId != 0) {
			builder.setNegativeButton(negativeId, negativeListener);
		}
		if (positiveId != 0) {
			builder.setPositiveButton(positiveId, positiveListener);
		}
		builder.show();
	}
}
