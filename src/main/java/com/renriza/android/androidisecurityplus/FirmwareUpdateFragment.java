/*
 * Shows the firmware update web page for one device and reports the outcome to the host activity.
 * newInstance stores the device id, current version and system model as arguments. onCreateView
 * turns them into a query string on the firmware server URL, loads it with JavaScript enabled, and
 * shows load progress as a bar and a percentage. Each navigation is checked in
 * shouldOverrideUrlLoading: a URL containing /done or /error is reported through the
 * FirmwareUpdateListener taken from the host in onAttach, and any other URL is loaded in the same
 * WebView.
 */
package com.renriza.android.androidisecurityplus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renriza.im.ServerManager;
import com.renriza.mobilesdk.LogUtils;

import java.util.Locale;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link FirmwareUpdateFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FirmwareUpdateFragment extends Fragment {
	final static private String TAG = FirmwareUpdateFragment.class.getSimpleName();
	
	public FirmwareUpdateFragment() {
		// Required empty public constructor
	}

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @return A new instance of fragment FirmwareUpdateFragment.
	 */
	static FirmwareUpdateFragment newInstance(final String devId, final String curVersion, final String systemModel) {
		FirmwareUpdateFragment fragment = new FirmwareUpdateFragment();
		Bundle args = new Bundle();
		args.putString("devId", devId);
		args.putString("curVersion", curVersion);
		args.putString("systemModel", systemModel);
		fragment.setArguments(args);
		return fragment;
	}

	public interface FirmwareUpdateListener {
		void onFirmwareUpdateSucceeded();
		void onFirmwareUpdateFailed();
	}

    /**
     * The host activity acting as listener; it stays null if the activity does not implement
     * FirmwareUpdateListener, and results are then dropped.
     */
    private FirmwareUpdateListener callback;

	@Override
	public void onAttach(final Context context) {
		super.onAttach(context);
		// A ClassCastException is only logged, so attaching to any activity succeeds.
		try {
			callback = (FirmwareUpdateListener)context;
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		FrameLayout frameLayout = (FrameLayout)inflater.inflate(R.layout.webview, container, false);

		if (frameLayout != null) {
			try {
				// getArguments() is null when the fragment was not built by newInstance; the
				// resulting exception is caught below and no page is loaded.
				Bundle bundle = getArguments();
				final String curVersion = bundle.getString("curVersion");
				final String devId = bundle.getString("devId");
				final String systemModel = bundle.getString("systemModel");

				final String orgUrlstr = ServerManager.getFirmwareUpdateServerURLString();
				final String sessionId = ServerManager.getSessionId();
				String urlstr = ServerManager.truncateUrl(orgUrlstr);

				// Version, device id and model are URI-encoded, while language and session id are
				// appended as they are; e.g. curVersion "1.2 b" becomes curVersion=1.2%20b.
				urlstr = urlstr + "?curVersion=" + Uri.encode(curVersion) + "&lang=" + getString(R.string.ap_language_id) + "&devId=" + Uri.encode(devId) +
						"&systemModel=" + Uri.encode(systemModel) + "&sid=" + sessionId + "&partnerId=" + "iSecurityPlus";

				WebView wv = (WebView)frameLayout.findViewById(R.id.WebView);
				final ProgressBar pBar = (ProgressBar)frameLayout.findViewById(R.id.ProgressBar);
                final TextView tPercentage = (TextView)frameLayout.findViewById(R.id.Percentage);

				if (wv != null) {
					WebSettings webSettings = wv.getSettings();
					webSettings.setJavaScriptEnabled(true);

					wv.setWebChromeClient(new WebChromeClient() {
						@Override
						public void onProgressChanged(WebView view, int progress) {
                            tPercentage.setText(progress + "%");
							// The bar is shown only when it is INVISIBLE, not GONE, and hidden at
							// exactly 100; the percentage text is updated on every call.
							if ((progress < 100) && (pBar.getVisibility() == ProgressBar.INVISIBLE)) {
								pBar.setVisibility(ProgressBar.VISIBLE);
                                tPercentage.setVisibility(ProgressBar.VISIBLE);
							}
							else if ((progress == 100) && (pBar.getVisibility() == ProgressBar.VISIBLE)) {
								pBar.setVisibility(ProgressBar.INVISIBLE);
                                tPercentage.setVisibility(ProgressBar.INVISIBLE);
							}
						}

						@Override
						public boolean onConsoleMessage(ConsoleMessage msg) {
							LogUtils.println(msg.message());
							// Returning true marks the message as handled after only its text is
							// logged.
							return true;
						}
					});

					wv.setWebViewClient(new WebViewClient() {
						@Override
						public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
						}

						@Override
						public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            LogUtils.println("Firmware Update============ In shouldOverrideUrlLoading()  " + url);
                            // Matching is a case-insensitive substring test on the whole URL, with
                            // /done checked before /error; a matching URL is not loaded.
                            if (url.toLowerCase(Locale.US).contains("/done")) {  //firmware upgrade is complete successfully
                                if (callback != null) {
                                    callback.onFirmwareUpdateSucceeded();
                                }
                            } else if(url.toLowerCase(Locale.US).contains("/error")) {   //firmware upgrade failed
                                if (callback != null) {
                                    callback.onFirmwareUpdateFailed();
                                }
                            } else {
                                view.loadUrl( url );     //standard
                            }
							// Always true, so the WebView never navigates on its own here: either
							// a callback fires or loadUrl is called explicitly.
							return true;
						}
					});

					// the session id is kept out of the log
					LogUtils.println(FirmwareUpdateFragment.TAG, urlstr.replace("&sid=" + sessionId, "&sid=***"));
					wv.loadUrl(urlstr);
				}
			} catch (final Exception ex) {
				ex.printStackTrace();
			}
		}

		return frameLayout;
	}

	@Override
	public void onResume() {
		super.onResume();
		//update the action bar title
		final ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.firmaware_update_fragment_title);
		}
	}
}
