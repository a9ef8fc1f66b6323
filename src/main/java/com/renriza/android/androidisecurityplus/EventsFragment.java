/*
 * Shows the event server's web pages in a WebView inside a tab of the host activity and connects
 * those pages to native code. onCreateView configures the WebView and installs MyWebChromeClient,
 * which handles progress and full-screen video. It also installs a WebViewClient that records
 * currentPageUrl, then loads a page chosen from push-notification extras, from a stored device
 * alias, or the default events page. Page scripts call JavaScriptInterface to save snapshots into
 * the media store (optionally handing one to a share chooser) or to download a video that is then
 * media-scanned and reported through scanCompleted. The host drives in-page back navigation
 * through checkCanGoUp and goUp, and leaves full-screen video through
 * MyWebChromeClient.onBackPressed.
 */
package com.renriza.android.androidisecurityplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.Toast;

import com.renriza.im.MediaScanListener;
import com.renriza.im.MediaScanner;
import com.renriza.im.ServerManager;
import com.renriza.im.SessionListener;
import com.renriza.mobilesdk.AuthenticationManager;
import com.renriza.mobilesdk.Device;
import com.renriza.mobilesdk.DevicesManager;
import com.renriza.mobilesdk.FileUtils;
import com.renriza.mobilesdk.LogUtils;
import com.renriza.util.MyStaticObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EventsFragment extends Fragment implements SessionListener, MediaScanListener {

	final static private String TAG = EventsFragment.class.getSimpleName();
	
	/**
	 * Marker that opens alert messages carrying a checkCanGoUp result on pre-KitKat devices;
	 * onJsAlert strips it and passes the remainder to the stored callback.
	 */
	private static final String JAVA_SCRIPT_RESULT_PREFIX = "__canGoUp:";

	private WebView wv;
	private FrameLayout progressBar;

	private Context mContext;
	private TabHost mTabHost;
	
	private MyWebChromeClient myWebChromeClient;
	public WebView getWebView() {
		return wv;
	}
	public MyWebChromeClient getMyWebChromeClient() {
		return myWebChromeClient;
	}
	// Full screen video support
	private View mCustomView;
    private FrameLayout customViewContainer;
    private WebChromeClient.CustomViewCallback customViewCallback;
    private FrameLayout eventsLayout;
    
    private boolean isVideoFullscreen;    
    
	/**
	 * Set only by checkCanGoUp on pre-KitKat devices and read in onJsAlert; it is never cleared,
	 * so later prefixed alerts reach the last callback given.
	 */
	private ValueCallback<String> javaScriptResultCallback;

	/**
	 * Written by onPageStarted and read by the JavaScript bridge methods, which WebView calls on a
	 * thread other than the UI thread, hence volatile.
	 */
	private volatile String currentPageUrl;

	/**
	 * @return true if the page shown in the WebView comes from the event server or the app's assets
	 */
	private boolean isEventServerPage() {
		// Reads the field once so both checks below see the same URL even if a new page starts
		// meanwhile.
		final String pageUrl = currentPageUrl;
		if ( pageUrl == null ) {
			return false;
		}
		try {
			final URL page = new URL( pageUrl );
			if ( "file".equalsIgnoreCase( page.getProtocol() ) ) {
				return page.getPath() != null && page.getPath().startsWith( "/android_asset/" );
			}
			// For any other scheme only the hosts are compared, ignoring case; scheme and port
			// play no part.
			final URL server = new URL( ServerManager.getEventServerURLString() );
			return server.getHost() != null && server.getHost().equalsIgnoreCase( page.getHost() );
		} catch ( MalformedURLException e ) {
			return false;
		}
	}
	
	/**
	 * Chrome client for the events WebView: it toggles the progress overlay, switches the layout
	 * to landscape full screen for HTML5 video, and receives the pre-KitKat checkCanGoUp result
	 * through alerts.
	 */
	public class MyWebChromeClient extends WebChromeClient 
		implements MediaPlayer.OnCompletionListener
	{

		/**
		 * Tab widget height saved on entering full screen and restored in onHideCustomView.
		 */
		int heightOfWidget;
		
    	@Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
    		showActionBar(false);    		
    		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        	
    		// Saves the current tab widget height, then collapses the widget to zero so the video
    		// gets the whole screen.
    		TabWidget widget = mTabHost.getTabWidget();
    		heightOfWidget = widget.getLayoutParams().height;
            widget.getLayoutParams().height = 0;
            
			// Removes the tab content's margins and pins it to the top of its RelativeLayout
			// parent.
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)eventsLayout.getLayoutParams();
			layoutParams.setMargins( 0, 0, 0, 0 );
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			eventsLayout.setLayoutParams(layoutParams);

			customViewContainer.setBackgroundColor(Color.WHITE);
			view.setBackgroundColor(Color.BLACK);
			
            // Only one custom view is held at a time; a second request is dismissed through its
            // own callback.
            if ( mCustomView != null ) {
                callback.onCustomViewHidden();
                return;
            }

            customViewContainer.addView( view );
            customViewContainer.setVisibility( View.VISIBLE );
            
            // Keeps the view and callback so onHideCustomView can remove the view and notify the
            // WebView; isVideoFullscreen lets onBackPressed route the back key there.
            mCustomView = view;
            customViewCallback = callback;
            isVideoFullscreen = true;
        }

        @Override
        public void onProgressChanged( WebView view, int progress ) { 
        	// Shows the overlay for any progress below 100 while it is hidden or gone, and hides
        	// it at exactly 100; calls that find the overlay already in the right state change
        	// nothing.
        	if ( progress < 100 &&
        			( ( progressBar.getVisibility() == FrameLayout.INVISIBLE ) || 
        					( progressBar.getVisibility() == FrameLayout.GONE ) ) ) {
        		progressBar.setVisibility( FrameLayout.VISIBLE );
        	} else if ( progress == 100 && 
        					( progressBar.getVisibility() == FrameLayout.VISIBLE ) ) {
        		progressBar.setVisibility( FrameLayout.GONE );         		
        	}
        }
        
        @Override
        public void onHideCustomView() {
        	// Has no effect unless a custom view is shown, so a repeated call from the WebView or
        	// onBackPressed does nothing.
        	if ( mCustomView != null ) {
        		showActionBar(true);
        		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                customViewContainer.removeView( mCustomView );                
                mCustomView = null;
                customViewContainer.setVisibility( View.GONE );
                customViewCallback.onCustomViewHidden();
                
                TabWidget widget = mTabHost.getTabWidget();
        		widget.getLayoutParams().height = heightOfWidget;
                
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)eventsLayout.getLayoutParams();
    			// Restores a bottom margin of 64 density-independent pixels, with densityDpi / 160
    			// as the scale factor: at 480 dpi this is 64 × 3 = 192 px, and the int cast
    			// truncates the product.
    			layoutParams.setMargins( 0, 0, 0, (int)(64 * ((float)eventsLayout.getContext().getResources().getDisplayMetrics().densityDpi / 160)) );
    			eventsLayout.setLayoutParams(layoutParams);

    			isVideoFullscreen = false;
            }
        }
        
		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			// Logs only the source id and line number; the message text itself is not included.
			// The default handling then runs.
			LogUtils.println("ZR consoleMessage.message() at " + consoleMessage.sourceId() + ":"
						+ consoleMessage.lineNumber());

			return super.onConsoleMessage(consoleMessage);
		}
		
		@SuppressLint("InflateParams")
		@Override
		public View getVideoLoadingProgressView() {
	        // Inflates the loading view once and reuses it for later videos; mVideoProgressView is
	        // a field of the enclosing fragment.
	        if ( mVideoProgressView == null ) {
	            LayoutInflater inflater = LayoutInflater.from(mContext);
	            mVideoProgressView = inflater.inflate( R.layout.clouddvr_video_loading_progress, null);
	            mVideoProgressView.setVisibility(View.VISIBLE);
	        }
	        return mVideoProgressView;		
		}
		
		@Override
		public void onCompletion(MediaPlayer mp) {
			
			
		}
		
		@Override
		public boolean onJsAlert(WebView view, String url, String message, android.webkit.JsResult result) { 
			// Result of checkCanGoUp() on devices without evaluateJavascript()
			if ( ( javaScriptResultCallback != null ) && 
				 ( message != null ) && 
				 ( message.startsWith( JAVA_SCRIPT_RESULT_PREFIX ) ) && 
				 ( message.length() > JAVA_SCRIPT_RESULT_PREFIX.length() ) ) {
				String resultStr = message.substring( JAVA_SCRIPT_RESULT_PREFIX.length(), message.length() );
				javaScriptResultCallback.onReceiveValue( resultStr );
			}
			// Every alert is confirmed and reported as handled, so no page alert ever shows a
			// dialog.
			result.confirm();
			return true;
      }
		
		/**
		 * Returns true after leaving full-screen video, and false when no video is full screen so
		 * the caller handles back itself.
		 */
		public boolean onBackPressed() {
			boolean bret = false;
			if ( isVideoFullscreen ) {
				onHideCustomView();
				bret = true;
			}
			return bret;
		}
		

	}
    
	/**
	 * Show/hide the action bar
	 * @param visible
	 */
	private void showActionBar(final boolean visible) {
        // The cast assumes the host is an AppCompatActivity.
        final ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if (actionBar != null) {
       		if (visible) {
       			actionBar.show();
       		}
       		else {
       			actionBar.hide();
       		}
        }
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		FrameLayout frameLayout;
		
		LogUtils.println(TAG, "onCreateView ------");
		
		// The tab host comes from a static accessor and the tab content frame from the activity,
		// not from this fragment's layout; eventsLayout is resized for full-screen video.
		mContext = getActivity();
		mTabHost = TabFragment.getStaticTabHost();
		eventsLayout = (FrameLayout)(getActivity().findViewById(android.R.id.tabcontent));
			
		frameLayout = (FrameLayout) inflater.inflate( R.layout.clouddvr, container, false );  
		
		if ( frameLayout != null ) {
			wv = (WebView) frameLayout.findViewById( R.id.WebView );
			progressBar = (FrameLayout) frameLayout.findViewById( R.id.ProgressBar );
			customViewContainer = (FrameLayout) frameLayout.findViewById( R.id.FullScreenVideoContainer );        
					  			
			if( wv != null ) {
				  WebSettings webSettings = wv.getSettings();				  
				  webSettings.setJavaScriptEnabled( true );
				  
				  // Page scripts reach JavaScriptInterface as RenrizaAndroid. Its save methods act
				  // only while isEventServerPage() holds.
				  wv.addJavascriptInterface( new JavaScriptInterface( getActivity() ), "RenrizaAndroid" );
				  wv.getSettings().setDomStorageEnabled( true );
				  // The application cache is kept in the app's cache directory.
				  String appCachePath = getActivity().getApplicationContext().getCacheDir().getAbsolutePath();
				  wv.getSettings().setAppCachePath( appCachePath ); 
				  wv.getSettings().setAllowFileAccess( true );
				  wv.getSettings().setAppCacheEnabled( true );			
				  wv.getSettings().setCacheMode( WebSettings.LOAD_DEFAULT );
				  wv.getSettings().setJavaScriptCanOpenWindowsAutomatically( true );
	   			  
				  wv.getSettings().setBuiltInZoomControls( true );
				  wv.getSettings().setSaveFormData( true );
				  wv.getSettings().setSupportZoom(false);
				  wv.getSettings().setLoadWithOverviewMode(true);		  				

	  			
				  myWebChromeClient = new MyWebChromeClient();
				  wv.setWebChromeClient( myWebChromeClient );

				  // Records each page's URL as it starts loading, so the JavaScript bridge can
				  // check where a call comes from.
				  wv.setWebViewClient( new WebViewClient() {
					
					@Override
					public void onPageStarted( WebView view, String url, Bitmap favicon ) {
						currentPageUrl = url;
						super.onPageStarted( view, url, favicon );
					}
					
					@Override
					public void onReceivedError( WebView view, int errorCode, String description, String failingUrl ) {						
						// Any load error replaces the page with the bundled index.html; that load
						// also moves currentPageUrl to the asset page.
						view.loadUrl( "file:///android_asset/index.html" );
						LogUtils.println( "WebView onReceivedError >>> " + 
										   "errorCode=" + errorCode +
										   " description=" + description +
										   " failingUrl" + failingUrl );
					}
					
					@Override
					public boolean shouldOverrideUrlLoading( WebView view, String url ) {						
						LogUtils.println( "----- shouldOverrideUrlLoading: url => " + url );
						// Only logs; the default result lets the WebView load the URL itself.
						return super.shouldOverrideUrlLoading(view, url);
					}
				  });

				  // The default events page is loaded only when neither notification extras nor a
				  // stored device alias already caused a load.
				  if (!processPushNotification()) {
					  loadEventsPage(wv, null, null, null);
				  }
			 }
		}
		return frameLayout;
	}

    @Override
    public void onResume() {
		if (wv != null) {
			wv.onResume();
		}
        super.onResume();
        
        // Because the first call removes the extras and the stored alias, this call right after
        // onCreateView does not load the page a second time; only newly arrived data triggers a
        // reload.
        processPushNotification();
    }

    /**
     * Process data in the push notification or a device requested in the preferences
     * @return true if such data is found and the events page is loaded for it
     */
    private boolean processPushNotification() {
		boolean bRet = false;
        if (getActivity().getIntent() != null) {
        	final Intent intent = getActivity().getIntent();
            final Bundle extras = intent.getExtras();
            final AuthenticationManager authMgr = AuthenticationManager.getInstance();
            if ((extras != null) && (authMgr != null)) {
							
                // Extras are used only while logged in, and both deviceAlias and eventId must be
                // non-empty; otherwise the preference path below is tried.
                if (authMgr.isLoggedIn()) {
                    final String dAlias = extras.getString("deviceAlias");
                    final String eventId = extras.getString("eventId");
					
                    if ((dAlias != null) && !dAlias.equals("") && (eventId != null) && !eventId.equals("")) {
            	        // An unknown alias leaves deviceId null, and loadEventsPage then sends the
            	        // alias itself as devid.
            	        Device dev = DevicesManager.getInstance().getDeviceByAlias(dAlias);
						String deviceId = null;
						if(dev!=null)
							deviceId = dev.getDeviceId();
                        // Removing the extras makes a notification load only once, although
                        // onResume calls this method again.
                        intent.removeExtra("deviceAlias");
                        intent.removeExtra("eventId");
                        loadEventsPage(wv, deviceId, dAlias, eventId);
                        return true;
                    }
                }
            }
        }

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
		String strRequestedDevice = pref.getString("deviceAlias", null);
		Device dev = DevicesManager.getInstance().getDeviceByAlias(strRequestedDevice);
		String deviceId = null;
		if(dev!=null)
			deviceId = dev.getDeviceId();
		// A stored alias is consumed: it is removed with a synchronous commit before loading, and
		// the MyStaticObject reload flag is cleared.
		if (strRequestedDevice != null && !strRequestedDevice.equals("")) {
			SharedPreferences.Editor prefEditor = pref.edit();
			prefEditor.remove("deviceAlias");
			prefEditor.commit();

			loadEventsPage(wv, deviceId, strRequestedDevice, null);
			bRet = true;
			MyStaticObject.setNeedToReloadEventsFragment(false);
		}

		return bRet;
	}

	@Override
	public void onPause() {
		if ( wv != null ) {
			wv.onPause();
		}
		super.onPause();
	}
	
	@Override
	public void loggedIn() {
	}
	
	@Override
	public void loggedOut(int state, String message) {
		// Closes the host activity on logout; any exception, such as from getActivity() returning
		// null after detach, is swallowed.
		try {
			getActivity().finish();
		} catch ( Exception ex ) {
			
		}
	}
	
	
	@Override   
	public void onActivityResult( int requestCode, int resultCode, Intent intent ) {
	    super.onActivityResult( requestCode, resultCode, intent );
	}
	
	/**
	 * Builds the events URL from the truncated event server URL plus language, partner, session
	 * and device parameters. Example: deviceId "42" and eventId "7" give
	 * ?lang=L&partnerId=iSecurityPlus&sid=S&deviceId=42&eventid=7. The alias becomes devid only
	 * when no deviceId is known, and only the alias is URI-encoded.
	 */
	private void loadEventsPage( final WebView wv, final String deviceId, final String deviceAlias, final String eventId ) {
		String languageId = getString( R.string.ap_language_id );
		String partnerId = "iSecurityPlus";
		String sessionId = ServerManager.getSessionId();
		String urlString = ServerManager.getEventServerURLString();
		urlString = ServerManager.truncateUrl( urlString );		
		String params = "?lang=" + languageId + "&partnerId=" + partnerId + "&sid=" + sessionId;
		  
		if ( deviceId != null ) {
			params += "&deviceId=" + deviceId;
		}
		else if ( deviceAlias != null ) {
			params += "&devid=" + Uri.encode(deviceAlias);
		}
		
		if ( eventId != null ) {
			params += "&eventid=" + eventId; 
		}
		
		try {
			Bundle bundle = getArguments();
			if (bundle != null) {
				// The PetHighlightReel argument replaces the whole URL with the highlights page on
				// the same scheme and authority, and drops every parameter, the session id
				// included.
				if (bundle.getBoolean("PetHighlightReel", false)) {
					URL url = new URL(urlString);
					urlString = url.getProtocol() + "://" + url.getAuthority() + "/app/c/mobile/dvr.html#/events?filterModel=highlights" + "&partnerId=" + partnerId + "&locale=en-us";
					params = null;
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		LogUtils.println("urlString = " + urlString);

		if (params != null) {
			urlString = urlString + params;
		}

		wv.loadUrl( urlString );
	}
	
	/**
	 * Object exposed to page scripts; the save and email calls do nothing unless
	 * isEventServerPage() holds at call time, while expired() reloads the WebView without that
	 * check.
	 */
	public class JavaScriptInterface {
		Context mContext;

		/** Instantiate the interface and set the context */
		JavaScriptInterface( Context c ) {
			mContext = c;
		}

		@JavascriptInterface
		public void saveImage( String url ) {
			if ( !isEventServerPage() ) {
				return;
			}
			saveToGallery( url, false );
		}
		
		@JavascriptInterface
		public void emailImage( String url ) {
			if ( !isEventServerPage() ) {
				return;
			}
			saveToGallery( url, true );
		}
		
		@JavascriptInterface
		public void savevideo( String url ) {
			if ( !isEventServerPage() ) {
				return;
			}
			final String videoUrl = url;			
			// The download runs on its own thread so the bridge call returns at once; success is
			// reported only through the media scan callback.
			new Thread(new Runnable() {
				public void run() {
					saveVideoToAppFolder( videoUrl );
				}
			}, "SaveVideoToGalleryThread").start();			
		}
		
		@JavascriptInterface
		public void expired( String deviceId ) {			
			if (wv != null) {
				wv.reload();
			}			
		}
		
		/**
		 * Streams the image at url into a new media store image row and returns true once the copy
		 * completes. Streams and the connection are closed in finally, and the email chooser is
		 * also started from there.
		 */
		private boolean saveToGallery( String url, boolean emailToo ) {
			boolean ret = false;
			
			InputStream is = null;
			OutputStream os = null;
			HttpURLConnection urlConnection = null;
			Uri galleryUri = null;
			
			try {
				final URL imageUrl = new URL( url );
				urlConnection = (HttpURLConnection) imageUrl.openConnection();
				is = new BufferedInputStream( urlConnection.getInputStream() );				
								
				String disp = "Renriza CloudDVR"; 
				
				int UNIQUE_BUCKET_ID = 111;
				
				ContentValues values = new ContentValues( 7 );
				values.put( Images.Media.DISPLAY_NAME, disp ); // store name of attachment in dispaly name
				values.put( Images.Media.TITLE, disp );
				values.put( Images.Media.DESCRIPTION, "renriza snapshot -" + disp );
				values.put( Images.ImageColumns.BUCKET_DISPLAY_NAME, "renriza snapshot" );
				values.put( Images.ImageColumns.BUCKET_ID, UNIQUE_BUCKET_ID );
				values.put( Images.Media.DATE_TAKEN, System.currentTimeMillis() );
				values.put( Images.Media.MIME_TYPE, "image/jpeg" );
				galleryUri = mContext.getContentResolver().insert( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values );

				// The media store row is created first and then filled through its output stream.
				os = mContext.getContentResolver().openOutputStream( galleryUri );

				final int bufSize = 8192;
				final byte[] buf = new byte[ bufSize ];
				// Copies in 8 KB chunks until read returns -1 at end of stream.
				while( true ) {
					final int length = is.read( buf );
					if ( length < 0 ) {
						break;
					}
					os.write( buf, 0, length );
				}
				
				ret = true;
				Toast.makeText(mContext, "Save to your gallery", Toast.LENGTH_LONG).show();
			}
			catch( Exception ex ) {
				ex.printStackTrace();
			}
			finally {
				if ( urlConnection != null ) {
					try {
						urlConnection.disconnect();
					} catch ( Exception ex ) {
						
					}
				}
				if ( is != null ) {
					try {
						is.close();
					} catch ( Exception ex ) {

					}
				}
				if ( os != null ) {
					try {
						os.close();
					} catch ( Exception ex ) { 

					}
				}
				if ( emailToo ) {
					try {
						// then convoke the Email app
						final String mime = "message/rfc822";
						final Intent picMessageIntent = new Intent( android.content.Intent.ACTION_SEND );						
						picMessageIntent.setType( mime );
						// Attaches the media store URI of the saved image to an ACTION_SEND intent
						// typed as an email message.
						picMessageIntent.putExtra( Intent.EXTRA_STREAM, galleryUri );
						
						picMessageIntent.putExtra(Intent.EXTRA_SUBJECT, "Renriza CloudDVR");
						startActivity(Intent.createChooser(picMessageIntent, getString( R.string.send_mail_str ) ) );
					} catch ( Exception ex ) {
					}
				}
			}
			return ret;
		}
		

	}
	
    private View mVideoProgressView;
    
    /**
     * Asks the page's externalCanGoUp() whether it can navigate back. From KitKat on,
     * evaluateJavascript delivers the JSON-encoded result directly. Earlier versions get it
     * through an alert caught by onJsAlert, e.g. "__canGoUp:"+true arrives as "true".
     */
    public void checkCanGoUp( ValueCallback<String> resultCallback ) {
    	if ( wv != null ) {
			if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ) {
				javaScriptResultCallback = resultCallback;				
				wv.loadUrl( "javascript:alert(\"" + JAVA_SCRIPT_RESULT_PREFIX + "\"+externalCanGoUp())" );			
			}
			else {
				wv.evaluateJavascript( "externalCanGoUp()", resultCallback );
			}
		}
    }
    
    /**
     * Runs the page's externalBackButton(); no result is read on either path.
     */
    public void goUp() {
    	if ( wv != null ) {
			if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ) {				
				wv.loadUrl( "javascript:externalBackButton()" );			
			}
			else {
				wv.evaluateJavascript( "externalBackButton()", null );
			}
		}    	
    }
	/**
	 * Called after a saved video has been scanned; path and status are not examined, and the toast
	 * is posted to the UI thread of the activity held in mContext.
	 */
	@Override
	public void scanCompleted(String path, int status) {
		((Activity)mContext).runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(mContext, "Save to your application folder", Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Downloads the video into a file named motion_ plus a yyyy-MM-dd-HH-mm-ss timestamp and .mp4,
	 * in the external storage directory named after the app. It then asks MediaScanner to register
	 * the file with this fragment as listener. Returns false when storage is not writable, no file
	 * is obtained, or an exception occurs.
	 */
	private boolean saveVideoToAppFolder(String videoUrl) {
		boolean ret = false;
		
		InputStream is = null;
		HttpURLConnection urlConnection = null;
		
		try {
			final URL videoUrlObj = new URL(videoUrl);
			urlConnection = (HttpURLConnection) videoUrlObj.openConnection();
			is = new BufferedInputStream( urlConnection.getInputStream() );
			
			// The do-while(false) block runs once and lets break leave as soon as the file is
			// written.
			do {
				if( FileUtils.isExternalStorageWritable()) {
                    final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
					String filename = "motion_" + sdf.format(new Date()) + ".mp4";
					final File videoFile = FileUtils.getFileInExternalStorageDir(getString(R.string.app_name), filename);
					if( videoFile != null ) {
						final OutputStream os = new FileOutputStream(videoFile);
						final byte[] buf = new byte[8192];
						while( true ) {
							int length = is.read( buf );
							if ( length < 0 ) {
								break;
							}
							os.write( buf, 0, length );
						}
						os.close();
						
						// Scanning starts only after the output stream is closed, so the scanner
						// sees the complete file.
						MediaScanner mediaScanner = new MediaScanner();
						mediaScanner.setMediaScanListener(this);
						mediaScanner.scanMediaByName(videoFile.getAbsolutePath(), R.string.record_save);
						LogUtils.println("absolute path of file: " + videoFile.getAbsolutePath());
						
						ret = true;
						break;
					} else {
						ret = false;
					}
				}
			} while( false );
		}
		catch( Exception ex ) {
			ex.printStackTrace();
		}
		finally {
			if ( urlConnection != null ) {
				try {
					urlConnection.disconnect();
				} catch ( Exception ex ) {
					
				}
			}
			if ( is != null ) {
				try {
					is.close();
				} catch ( Exception ex ) {

				}
			}
		}
		return ret;
	}
}
