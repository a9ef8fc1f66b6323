/*
 * Walks the user through adding a camera over three pages in one layout: an intro page, a web view
 * that runs the setup, and a completion page. onCreate fills in the brand text and loads a brand
 * image from assets that matches the screen density. The continue button hands the web view to
 * DeviceSetupHelper, which runs the setup. While the screen is visible the process is bound to
 * Wi-Fi through the helper, and onDeviceSetupSucceeded shows the final page, releases the helper
 * and stores the setup time.
 */
package com.renriza.android.androidisecurityplus;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renriza.mobilesdk.DeviceSetupManager;
import com.renriza.mobilesdk.LogUtils;
import com.renriza.util.MyStaticObject;

import java.io.IOException;
import java.io.InputStream;

public class DeviceSetupActivity extends Activity implements DeviceSetupManager.DeviceSetupListener {
	private static final String TAG = DeviceSetupActivity.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.apcamsetup);
			
			TextView txtView  = (TextView)findViewById(R.id.isecurity_plus_icon);
			txtView.setTypeface(MyStaticObject.getRenrizaFonts());
			TextView txtView1  = (TextView)findViewById(R.id.isecurity_plus_icon_1);
			txtView1.setTypeface(MyStaticObject.getRenrizaFonts());
			
			String appName = getString(R.string.app_name);
			TextView apcamSetup1 = (TextView) findViewById(R.id.apcam_setup1_text);
			TextView apcamComplete = (TextView) findViewById(R.id.apcam_setup_complete_text);
			TextView termsText = (TextView) findViewById(R.id.apcam_setup_complete_info_link_text);
			termsText.setMovementMethod(LinkMovementMethod.getInstance());
			termsText.setText(R.string.apcam_setup_success_info_link);
			
			ImageView apcamBrandImage = (ImageView) findViewById(R.id.apcam_brandImage);
			
			Bundle args = getIntent().getExtras();
			String mAPCamBrandName = args.getString("brandName");
			String mAPCamPartnerId = args.getString("devicePartnerId");

			// load brand image from assets
			// determine the density of the device
		    DisplayMetrics metrics = new DisplayMetrics();
		    getWindowManager().getDefaultDisplay().getMetrics(metrics);
		    LinearLayout brandImageLayout = (LinearLayout) findViewById(R.id.apcam_brandImage_layout);
		    // The partner id sets both the image alignment and the asset folder. One partner
		    // centres the image, another clears the id so the path starts at the asset root with a
		    // leading slash, and any other id right-aligns it.
		    if(mAPCamPartnerId.equals("heathco")) {
		    	brandImageLayout.setGravity(Gravity.CENTER);
		    } else if("kodak".equals(mAPCamPartnerId)) {
				mAPCamPartnerId = "";
			} else {
				brandImageLayout.setGravity(Gravity.RIGHT);
			}
		    String brandImageLoction;
		    // Picks the largest density bucket the screen reaches. A 480 dpi screen uses xxhdpi
		    // and a 320 dpi screen uses xhdpi, giving a path such as
		    // partner/xhdpi/brandImage_apcam.png.
		    if(metrics.densityDpi >= DisplayMetrics.DENSITY_XXHIGH) { // xxhdpi
		    	brandImageLoction = mAPCamPartnerId + "/" + "xxhdpi" + "/" + "brandImage_apcam.png";
		    } else if(metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH) { // xhdpi
		    	brandImageLoction = mAPCamPartnerId + "/" + "xhdpi" + "/" + "brandImage_apcam.png";
		    } else if(metrics.densityDpi >= DisplayMetrics.DENSITY_HIGH) { // hdpi
		    	brandImageLoction = mAPCamPartnerId + "/" + "hdpi"+ "/" + "brandImage_apcam.png";
		    } else {
		    	brandImageLoction = mAPCamPartnerId + "/" + "mdpi"+ "/" + "brandImage_apcam.png";
		    }
		    LogUtils.println("AndroidRenrizaSetupAPCamActivity: onCreate: brandImageLoction = " + brandImageLoction);
			// If the asset is missing, the IOException is swallowed and the image view stays
			// empty.
			try {
				InputStream is = getAssets().open(brandImageLoction);
				Bitmap brandBitmap = BitmapFactory.decodeStream(is);
				is.close();
				apcamBrandImage.setImageBitmap(brandBitmap);
			} catch (IOException e) {
			}

			// Both format strings take the brand name first and the app name second.
			apcamSetup1.setText(String.format(getString(R.string.apcam_setup1), mAPCamBrandName, appName));
			apcamComplete.setText(String.format(getString(R.string.apcam_setup_success), mAPCamBrandName, appName));

			
			// display the first page
			ViewGroup page1 = (ViewGroup) findViewById(R.id.apcam_first_layout);
			// Only the intro page is visible at the start; the continue button and showLastPage
			// bring up the other two in turn.
			page1.setVisibility(View.VISIBLE);
			
			ViewGroup pageW = (ViewGroup) findViewById(R.id.apcam_webview_layout);
			pageW.setVisibility(View.INVISIBLE);	
			
			ViewGroup pageL = (ViewGroup) findViewById(R.id.apcam_last_layout);
			pageL.setVisibility(View.INVISIBLE);
			
			// set up setup button listener
			Button continueBtn = (Button) findViewById(R.id.apcam_setup_continue_btn);
			continueBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ViewGroup page1 = (ViewGroup) findViewById(R.id.apcam_first_layout);
					page1.setVisibility(View.INVISIBLE);
					ViewGroup pageW = (ViewGroup) findViewById(R.id.apcam_webview_layout);
					pageW.setVisibility(View.VISIBLE);

					// The server comes from the settings_server preference, with a built-in
					// default host when none is saved.
					String server = PreferenceManager.getDefaultSharedPreferences(DeviceSetupActivity.this).getString("settings_server", "server.vendor.example");
					WebView webView = (WebView) findViewById(R.id.apcam_webview);
					// Enable javascript
					WebSettings webSettings = webView.getSettings();
					webSettings.setJavaScriptEnabled(true);
					// Clear the cache
					webView.clearCache(true);
					// Disable long click on webview
					webView.setLongClickable(false);

					// Does nothing unless DeviceSetupHelper.init has run. The outcome comes back
					// through this activity's DeviceSetupListener methods.
					DeviceSetupHelper.setupDevice(server, webView, DeviceSetupActivity.this);
				}
			});
			
			Button finishBtn = (Button) findViewById(R.id.apcam_setup_finish_btn);
			finishBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setResult(Activity.RESULT_OK);
					finish();
				}
			});
			
			// Keeps the screen on for the whole setup.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} catch (Exception e) {
			// Any failure while building the screen is printed, and the activity stays open in
			// whatever state it reached.
			e.printStackTrace();
		}
		
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        
        MyStaticObject.setAppInForeground(true);
        //forces android to use your current wifi data network, not the mobile data network
        DeviceSetupHelper.bindProcessToWifi(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        
        MyStaticObject.setAppInForeground(false);
        // Returns the process to its default network while the setup screen is not visible.
        DeviceSetupHelper.unbindProcessFromWifi(this);
    }
	
    private void showLastPage() {
    	ViewGroup pageW = (ViewGroup) findViewById(R.id.apcam_webview_layout);
		pageW.setVisibility(View.INVISIBLE);
		
    	ViewGroup pageL = (ViewGroup) findViewById(R.id.apcam_last_layout);
		pageL.setVisibility(View.VISIBLE);
	}

	@Override
	public void onDeviceSetupSucceeded() {
		LogUtils.println(TAG, "onDeviceSetupSucceeded ----- ");
		showLastPage();
		// Unbinds Wi-Fi and drops the manager, so the helper calls in later onResume and onPause
		// runs do nothing.
		DeviceSetupHelper.clear(this);
		SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(this).edit();
		// Stored as milliseconds since the epoch; commit writes it synchronously.
		pref.putLong("lastSetupTime", System.currentTimeMillis());
		pref.commit();
	}


	@Override
	public void onDeviceSetupFailed(DeviceSetupManager.SetupFailureReason reason) {
		// A failure is only logged, and the web view page stays on screen.
		LogUtils.println(TAG, "onDeviceSetupFailed ----- ");
	}

}
