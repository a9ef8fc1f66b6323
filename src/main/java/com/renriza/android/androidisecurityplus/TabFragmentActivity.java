/*
 * Hosts the main tabbed screen and decides at each resume whether to offer device setup or open
 * the login screen. onCreate prepares the SDK and registers this activity for logout, connection
 * and reconnection callbacks. When either stored frame-rate limit is zero, it also starts a
 * decoder benchmark. Each onResume resolves the server setting on a background task, then either
 * skips to onDeviceSetupSkipped (setup launched under 5000 ms ago) or runs device detection, whose
 * callbacks show a setup dialog or fall through to the same method. A counter keeps the progress
 * overlay up while any step is pending, and a static handler signs the user out after five minutes
 * in the background.
 */
package com.renriza.android.androidisecurityplus;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TabHost;

import com.renriza.mobilesdk.AuthenticationManager;
import com.renriza.mobilesdk.CheckVideoDecoderPerformance;
import com.renriza.mobilesdk.CheckVideoDecoderPerformanceListener;
import com.renriza.mobilesdk.DeviceSetupManager;
import com.renriza.mobilesdk.LogUtils;
import com.renriza.mobilesdk.SdkConfig;
import com.renriza.util.DeviceLocationManager;
import com.renriza.util.MyStaticObject;
import com.renriza.util.RenrizaCookieManager;
import com.renriza.util.WebkitCookieManagerProxy;

public class TabFragmentActivity extends AppCompatActivity implements AuthenticationManager.OnLogoutFinishedListener, 
    MyStaticObject.AppInForegroundChangeListener, CheckVideoDecoderPerformanceListener,
    AuthenticationManager.ConnectionChangeListener, AuthenticationManager.ReconnectionListener, DeviceSetupManager.DeviceDetectionListener {

    private static final String TAG = TabFragmentActivity.class.getSimpleName();

    /**
     * Number of pending requests for the progress overlay; showProgressBar raises and lowers it,
     * and onResume resets it to zero so an unmatched show left over from earlier cannot pin the
     * overlay on.
     */
    private int progressBarHolderCount = 0;

    /**
     * Static so it survives the finish-and-restart in onLogoutSucceeded, which sets it;
     * onDeviceSetupSkipped reads it to pass logoutMessage to the login screen and then clears it.
     */
    private static boolean recreating = false;
    /**
     * 5 * 60 * 1000 = 300000 ms, the delay before backgroundTimeoutTask runs after the app leaves
     * the foreground.
     */
    private static final int BACKGROUND_TIMEOUT = 5 * 60 * 1000; // 5 minutes

    /**
     * Static for the same reason as recreating: handleLogout fills it for CONNECTION_LOST or
     * KICK_OUT and the restarted instance consumes it.
     */
    private static String logoutMessage;
    /**
     * Request codes for startActivityForResult; onActivityResult acts only on
     * SHOW_CAM_SETTINGS_ACTIVITY and SHOW_AUTH_ACTIVITY.
     */
    static final int SHOW_VIDEO_ACTIVITY = 1;
    static final int SHOW_CAM_SETTINGS_ACTIVITY = 3;
    private static final int SHOW_APCAM_ACTIVITY = 5;
    private static final int SHOW_AUTH_ACTIVITY = 6;

    /**
     * Kept so onPause can dismiss the setup prompt shown by onDeviceDetectionSucceeded.
     */
    private AlertDialog deviceSetupDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MyStaticObject.loadRenrizaFonts(this, "fonts/renriza-webfont.ttf");

        LogUtils.setLoggingState(false);

        // load preferences from the xml file
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        // prepare SDK
        try {
            // With an invalid config the activity finishes and returns before any layout or
            // listener setup, so nothing below runs.
            SdkConfig.prepareSdk(this, "iSecurityPlus", getString(R.string.ap_language_id));
        } catch (SdkConfig.InvalidConfigException e) {
            finish();
            e.printStackTrace();
            return;
        }

        WebkitCookieManagerProxy.enableCookies();

        setContentView(R.layout.tab_fragment_activity);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_launcher);
        setSupportActionBar(toolbar);

        if(AuthenticationManager.getInstance() == null) {
            AuthenticationManager.init();
        }
		AuthenticationManager.getInstance().setLogoutListener(this);
        AuthenticationManager.getInstance().setConnectionChangeListener(this);
        AuthenticationManager.getInstance().setReconnectionListener(this);

        RenrizaCookieManager.enableCookieForWebView();
        MyStaticObject.setAppInForegroundChangeListener(this);
        
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // A stored 0 means not yet measured; if either value is 0 the benchmark runs on a new
        // thread and reports through OnVideoDecoderMaxFPS, which stores both so later starts take
        // the else branch.
        int fps720P = pref.getInt("720p_max_fps", 0);
        int fpsVGA = pref.getInt("vga_max_fps", 0);
        if (fps720P == 0 || fpsVGA == 0) {
            LogUtils.println("LibLoad", "check performance");
            new Thread(new CheckVideoDecoderPerformance(this, this)).start();
        } else {
            LogUtils.println("AndroidRenrizaActivity:onCreate, MaxFPS, 720P="+fps720P+", VGA="+fpsVGA);
            MyStaticObject.setMaxDecodeFPS(fps720P, fpsVGA);
        }

        LogUtils.println(TAG, "onCreate -----");
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the launch intent so onDeviceSetupSkipped reads the extras (such as
        // fromNotification) of the newest intent.
        setIntent(intent);

        LogUtils.println(TAG, "onNewIntent -----");
    }

    @Override
    public void onResume() {
        super.onResume();
        MyStaticObject.setAppInForeground(true);

        // clear progress bar indicators
        progressBarHolderCount = 0;

        // Runs on every resume, so each return to this screen repeats the server lookup and device
        // detection chain.
        loadPreferencesAsync();
        // cancelAll removes every notification this app has posted.
        clearPushNotification();

        LogUtils.println(TAG, "onResume -----");
    }

    @Override
    public void onPause() {
        super.onPause();

        MyStaticObject.setAppInForeground(false);
        
        // The prompt is dropped on pause; the detection run by the next onResume can show a new
        // one.
        if (deviceSetupDialog != null && deviceSetupDialog.isShowing()) {
            deviceSetupDialog.setOnDismissListener(null);
            deviceSetupDialog.dismiss();
            deviceSetupDialog = null;
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.tab_fragment_activity_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override 
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean retVal = true;
    	switch(item.getItemId()) {
    	// Toolbar navigation icon pops one fragment back-stack entry; with an empty stack it does
    	// nothing but still reports the item as handled.
    	case android.R.id.home:
    		FragmentManager fm = getSupportFragmentManager();
            if (fm.getBackStackEntryCount() > 0) {  
                fm.popBackStack();
            }
    		break;
    	case R.id.action_settings:
    		launchSettingsActivity();
    		break;
    	case R.id.action_logout:
    		signout();
    		break;
    	default:
    		retVal = super.onOptionsItemSelected(item);
    		break;
        }
        return retVal;
    }
    
    /*
     * Signs out the current user.
     */
    private void signout() {
        AuthenticationManager.getInstance().logout(this);
    }
    
    /*
     * Starts the settings activity.
     */
    private void launchSettingsActivity() {
        Intent settingsIntent = new Intent(this, SettingsListFragmentActivity.class);
        startActivity(settingsIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        switch (requestCode) {
            case SHOW_CAM_SETTINGS_ACTIVITY:
            	if (data != null) {
	            	Bundle extras = data.getExtras();
	            	if (extras != null) {
	            		// Each result carries either firmware_update_success, forwarded to the
	            		// fragment tagged "mine", or navigate_to_events_tab; if both were present
	            		// only the first is acted on.
	            		if (extras.containsKey("firmware_update_success")) {
	            			CameraListFragment cameraListFragment = (CameraListFragment)getSupportFragmentManager().findFragmentByTag("mine");

		            		boolean result = extras.getBoolean("firmware_update_success");
		            		cameraListFragment.handleFirmwareUpdateResult(result);
	            		}
	            		else if (extras.containsKey("navigate_to_events_tab")) {
	            			TabFragment tabFragment = (TabFragment)getSupportFragmentManager().findFragmentById(R.id.tab_fragment);
	            			if(tabFragment != null) {
	            				tabFragment.goToEventsTab();
	            			}
	            		}
	            	}
            	}
                break;
            case SHOW_AUTH_ACTIVITY:
                // A result code of 1 from the authentication screen closes this activity as well;
                // any other code leaves it open.
                if (resultCode == 1) {
                    finish();
                }
                break;
        }
    }
    
    @Override
    public void onBackPressed() {
        EventsFragment eventsFragment = (EventsFragment)getSupportFragmentManager().findFragmentById(R.id.events_tab);

        TabHost tabHost = TabFragment.getStaticTabHost();
        String currentTabTag = tabHost.getCurrentTabTag();

        // If we are on the Events fragment then let the web chrome client handle the back press.
        if ("events".equals(currentTabTag)) {        
        	// Otherwise the back press is taken care of internally by the events fragment.
            if (eventsFragment == null || !eventsFragment.getMyWebChromeClient().onBackPressed()) {
            	WebView webView = eventsFragment != null ? eventsFragment.getWebView() : null;
            	// With a null webView this does nothing, so the back press is swallowed.
            	handleBackButtonPress(webView);
            }
        } else {
            super.onBackPressed(); // Else let the system deal with it.
        }
    }
    
    private void handleBackButtonPress(WebView webView) {

        if (webView != null) {
        	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {	
        		// Below API 19 the script is run by loading a javascript: URL.
        		webView.loadUrl("javascript:externalBackButton()");
        	}
        	else { // API 19 or higher.
        		/*
        		 * 'evaluateJavascript' is available on Android 4.4+ (level 19) only; it runs the JavaScript 
        		 * asynchronously and its callback happens on the UI thread. 
        		 */
        		webView.evaluateJavascript("externalBackButton()", null);
        	}
        }
    }
    
    /*
     * Detect a device that can be set up; the dialog asking the user to set it up is shown once it is detected.
     */
    private void detectTendDevice() {

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        long currentTime = System.currentTimeMillis();
        // Example: stored 1000, now 4000 gives 3000 < 5000, so detection is skipped; a stored 0
        // means the difference is large and detection runs.
        long lastSetupTime = pref.getLong("lastSetupTime", 0);
        if (currentTime - lastSetupTime < 5000) { // If the device setup was launched recently (within the last 5 seconds)
        	// go to login activity
        	onDeviceSetupSkipped();
      } else {
          // Detect a connected device and then take appropriate action.
          // First initialize device detection but don't allow the user to use the app until we know for sure there is not a device we can set up.
          DeviceSetupHelper.init();
          // The overlay and Wi-Fi binding set up here are released in both
          // onDeviceDetectionSucceeded and onDeviceDetectionFailed.
          showProgressBar(true);
          DeviceSetupHelper.bindProcessToWifi(this);
          DeviceSetupHelper.detectDevice(this, this);
      }
    }

    /*
     * Load the server settings from the shared preferences; if none is stored, decide it from the device's region. 
     */
    @SuppressLint("NewApi")
	private void loadPreferencesAsync() {

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // An empty string means no server has been chosen yet.
        final String storedServerSetting = pref.getString("settings_server", ""); 

        // Device region detection may take some time.
        AsyncTask<Context, Void, String> getServerSettingTask = new AsyncTask<Context, Void, String>() {
            @Override
            protected void onPreExecute() {  
                showProgressBar(true);
            }
            
            @Override
            protected String doInBackground(Context... params) {
                // If there is no previously set server then check device's region setting to decide which server DNS to use.
                String serverSetting = storedServerSetting;
                if (storedServerSetting == null || storedServerSetting.equals("")) {
                    DeviceLocationManager locationManager = new DeviceLocationManager();
                    String countryCode = locationManager.getDeviceCountryCode();
                    // "CN" selects cnServerIp; any other code, including null, selects usServerIp.
                    if (countryCode != null && countryCode.equals("CN")) {
                        serverSetting = Constant.cnServerIp;
                    } else {
                        serverSetting = Constant.usServerIp;
                    }

                    SharedPreferences.Editor pe = pref.edit();
                    pe.putString("settings_server", serverSetting);
                    // commit writes synchronously, which is acceptable here because this runs on
                    // the background thread; later resumes then reuse the stored value.
                    pe.commit();
                }

                // The returned value is not used by onPostExecute, which only hides the overlay
                // and continues the chain.
                return serverSetting;
            }
            
            @Override
            protected void onPostExecute(String serverSettings) {
                showProgressBar(false);
                
                // Device detection starts only after the server setting has been resolved.
                onPreferencesLoaded();
            }
        };
        
        // Start the task on a separate thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { // If API is higher than or equal to 11
        	// From API 11 a plain execute runs tasks one at a time on a shared serial executor;
        	// the thread pool lets this task run alongside others.
        	getServerSettingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
        } else {
        	getServerSettingTask.execute(this);
        }
    }
    
    private void onPreferencesLoaded() {
    	// Single continuation point after preferences load, leading to device detection.
    	detectTendDevice();
    }

    private void onDeviceSetupSkipped() {

        Bundle extras = getIntent().getExtras();
        // Priority: a launch from a notification asks for auto-login, a post-logout restart passes
        // auto_login false with the stored message, otherwise no extras; both static fields are
        // cleared afterwards so a later resume starts clean.
        if (extras != null && extras.getBoolean("fromNotification")){
            launchAuthenticationActivity(true, null);
        } else if(recreating) {
            launchAuthenticationActivity(false, logoutMessage);
        } else {
            launchAuthenticationActivity(null, null);
        }

        recreating = false;
        logoutMessage = null;
    }
    
    private void launchAuthenticationActivity(Boolean autoLogin, String message) {
    	// Does nothing while logged in, so repeated resumes do not reopen the login screen for a
    	// signed-in user.
    	if (AuthenticationManager.getInstance() == null || !AuthenticationManager.getInstance().isLoggedIn()) {
 			LogUtils.println("navigating to authentication activity...");
 			Intent authIntent = new Intent(this, AuthenticationActivity.class);
 			// A null autoLogin leaves the extra absent, which differs from passing false.
 			if (autoLogin != null) {
 				authIntent.putExtra("auto_login", autoLogin);
 			}
 			// Null or empty messages are not attached.
 			if (message != null && !message.equals("")) {
 				authIntent.putExtra("message", message);
 			}
 			startActivityForResult(authIntent, SHOW_AUTH_ACTIVITY);
 		}
    }
    
    private void clearPushNotification() {
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }
    
    private void showProgressBar(boolean show) {
        final View progressBar = findViewById(R.id.progress_bar_layout);

        if(show) {
            // Example: two shows and one hide leave the count at 1 and the overlay visible; a hide
            // at 0 is ignored, so the count never goes negative.
            progressBarHolderCount++;
        }
        else if(progressBarHolderCount > 0) {
            progressBarHolderCount--;
        }
        
        if(progressBarHolderCount > 0) {
            progressBar.setVisibility(View.VISIBLE);
        }
        else {
            progressBar.setVisibility(View.GONE);
        }
    }
    
    @Override
    public void onLogoutSucceeded(AuthenticationManager.LogoutReason reason) {

    	LogUtils.println("onLogoutSucceeded ----- reason: " + reason);

        sendLogoutBroadcast();
        // Done in both branches so a pending auto-logout cannot fire after this logout.
        removeBackgroundTimeoutTask();

        // If the app is in the background then finish the activity so that it isn't recreated when the user brings the
        // app back to the foreground.
        if (!MyStaticObject.isAppInForeground()) {
            finish();
        } else {
            handleLogout(reason);
            recreating = true;
            finish();
            Intent intent = new Intent(this, TabFragmentActivity.class);
            startActivity(intent);
        }
    }

    private void handleLogout(AuthenticationManager.LogoutReason reason) {

        // Reset first so a NORMAL logout leaves no message behind.
        logoutMessage = null;

        switch (reason) {
            case NORMAL:

                // Mark in preferences the fact that the user manually logged out.
                SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                // Only a NORMAL logout records settings_manual_logout.
                prefEditor.putBoolean("settings_manual_logout", true);
                prefEditor.commit();
                break;

            case CONNECTION_LOST:
                logoutMessage = getString(R.string.ConnectionLostAlertMessage);
                break;

            case KICK_OUT:
                logoutMessage = getString(R.string.login_from_another_machine_str);
                break;
        }
    }

    /**
     * Logout failures are ignored; the activity stays as it is.
     */
    @Override
    public void onLogoutFailed() {
    }

    @Override
    public void onLogoutFailed(AuthenticationManager.LogoutFailureReason reason) {
    }

    private void sendLogoutBroadcast() {
        BroadcastManager.sendBroadcast(this, "event_logout");         
    }

    @Override
    public void onAppInForegroundChanged(boolean inForeground) {
        if (inForeground) {
            // Coming back cancels the pending auto-logout; leaving schedules it 300000 ms later.
            removeBackgroundTimeoutTask();
        } else {
            backgroundTimeoutHandler.postDelayed(backgroundTimeoutTask, BACKGROUND_TIMEOUT);
        }
    }

    private void removeBackgroundTimeoutTask() {
        // A null token removes every callback and message posted to this handler, not only
        // backgroundTimeoutTask.
        backgroundTimeoutHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Static, so it is shared by every instance of this activity; removing callbacks from one
     * instance clears tasks posted by any.
     */
    private static Handler backgroundTimeoutHandler = new Handler();

    private Runnable backgroundTimeoutTask = new Runnable() {

        @Override
        public void run() {
            // Checks login state when it fires, so a user already logged out is not signed out
            // again.
            if (AuthenticationManager.getInstance() != null && AuthenticationManager.getInstance().isLoggedIn()) {
                signout();
            }
        }
    };

    @Override
    public void OnVideoDecoderMaxFPS(int _720p, int _VGA) {
        LogUtils.println(TAG, "OnVideoDecoderMaxFPS, 720P="+_720p+", VGA="+_VGA);
        SharedPreferences.Editor pe = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // Saved so onCreate skips the benchmark next time; if either value saved is 0 the
        // benchmark will run again.
        pe.putInt("720p_max_fps", _720p);
        pe.putInt("vga_max_fps", _VGA);
        pe.commit();
        
        MyStaticObject.setMaxDecodeFPS(_720p, _VGA);
    }
    
    @Override
    public void onConnectionLost() {
        // Connection and reconnection callbacks only log; they change no state.
        LogUtils.println(TAG, "onConnectionLost -----");
    }

    @Override
    public void onReconnectionSucceeded() {
        LogUtils.println(TAG, "onReconnectionSucceeded -----");
    }

    @Override
    public void onReconnectionFailed() {
        LogUtils.println(TAG, "onReconnectionFailed -----");
    }

    @Override
    @SuppressLint("NewApi")
    public void onDeviceDetectionSucceeded(final String brandName, final String devicePartnerId) {

        // Overlay and Wi-Fi binding are released before the prompt, matching the setup in
        // detectTendDevice.
        showProgressBar(false);
        DeviceSetupHelper.unbindProcessFromWifi(this);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        String appName = getString(R.string.app_name);

        alertDialog.setTitle(appName);
        // The app name and brand name are passed as format arguments to the apcam_detected string.
        alertDialog.setMessage(String.format(getString(R.string.apcam_detected), appName, brandName));

        final TabFragmentActivity activity = this;

        alertDialog.setPositiveButton(getString(R.string.yes_button_title), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog,int which) {
                Intent intent = new Intent(activity, DeviceSetupActivity.class);
                intent.putExtra("brandName", brandName);
                intent.putExtra("devicePartnerId", devicePartnerId);
                startActivityForResult(intent, SHOW_APCAM_ACTIVITY);
            }
        });

        alertDialog.setNegativeButton(getString(R.string.no_button_title), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // go to login activity
                onDeviceSetupSkipped();
            }
        });
        
        // The prompt is not shown on a finishing or destroyed activity; isDestroyed exists only
        // from API 17, so older versions check isFinishing alone.
        if(!isFinishing() && (Build.VERSION.SDK_INT < 17 || !isDestroyed())) {
            deviceSetupDialog = alertDialog.create();
            deviceSetupDialog.show();
        }
    }

    @Override
    public void onDeviceDetectionFailed(DeviceSetupManager.DetectionFailureReason reason) {
        showProgressBar(false);
        DeviceSetupHelper.unbindProcessFromWifi(this);
        // Every failure reason is treated as nothing to set up and leads to the login path.
        onDeviceSetupSkipped();
    }
}
