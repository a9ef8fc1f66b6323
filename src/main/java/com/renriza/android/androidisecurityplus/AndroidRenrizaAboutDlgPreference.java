/*
 * Builds the text for an About dialog preference. The constructor formats the app name and
 * installed version once, and onBindDialogView puts that text and a bundled HTML asset page into
 * the dialog each time it is shown.
 */
package com.renriza.android.androidisecurityplus;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

public class AndroidRenrizaAboutDlgPreference extends DialogPreference {

	private String mAppVersion;
	private String mHTMLFile;

	public AndroidRenrizaAboutDlgPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Fallback used only when the package lookup throws, so the dialog still shows a version.
		String appVersion = "0.0.0";
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			appVersion = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// The about_app_version resource is a format string that takes the app name first and the
		// version second.
		mAppVersion = String.format(
			context.getResources().getString(R.string.about_app_version),
			context.getString(R.string.app_name),
			appVersion);
		
		mHTMLFile = context.getString(R.string.about_page_html_filename);
	}

	@Override
	protected void onBindDialogView(View v) {
		TextView appVersionTextView = (TextView)v.findViewById(R.id.about_app_version_text_view);
		WebView wv = (WebView)v.findViewById(R.id.about_web_view);
		
		// Each view is filled only if the dialog layout contains it, so a layout may leave out
		// either one.
		if(null != appVersionTextView){
			appVersionTextView.setText(mAppVersion);
		}
		
		if(null != wv){
			wv.loadUrl("file:///android_asset/" + mHTMLFile);
		}
	}

}
