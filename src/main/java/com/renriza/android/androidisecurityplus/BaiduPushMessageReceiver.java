/*
 * Handles Baidu push events and registers the device with the server. onBind and onUnbind store
 * and clear the Baidu user id through BaiduPushHelper. onNotificationClicked parses two ids from
 * the notification's custom JSON, then either opens TabFragmentActivity with them or, when the app
 * is in the foreground, shows a toast and plays a sound. sendBaiduInfoToRenrizaServer reads the
 * stored id, fills a registration URL with app and device details, and issues a GET. Tag callbacks
 * and arriving messages are ignored.
 */
package com.renriza.android.androidisecurityplus;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AsyncPlayer;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.renriza.im.ServerManager;
import com.renriza.mobilesdk.AuthenticationManager;
import com.renriza.mobilesdk.LogUtils;
import com.renriza.util.MyStaticObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BaiduPushMessageReceiver extends PushMessageReceiver{
    /** TAG to Log */
    public static final String TAG = BaiduPushMessageReceiver.class
            .getSimpleName();

    @Override
    public void onBind(Context context, int errorCode, String appid,
            String userId, String channelId, String requestId) {
		LogUtils.println("===== BaiduPushMessageReceiver::onBind");
        String responseString = "onBind errorCode=" + errorCode 
                + " appid=" + appid
                + " userId=" + userId 
                + " channelId=" + channelId
                + " requestId=" + requestId;
		LogUtils.println(TAG + ":" + responseString);
		// The userId is stored whatever errorCode reports; it becomes the deviceToken sent by
		// sendBaiduInfoToRenrizaServer.
		BaiduPushHelper.setBaiduRegistration(context, userId);
    }
    
    @Override
    public void onUnbind(Context context, int errorCode, String requestId) {
		LogUtils.println("===== BaiduPushMessageReceiver::onUnbind");
		LogUtils.println(TAG + ":onUnbind errorCode=" + errorCode);
		LogUtils.println(TAG + ":onUnbind requestId=" + requestId);
		// Cleared regardless of errorCode, so sendBaiduInfoToRenrizaServer returns false until the
		// next onBind.
		BaiduPushHelper.clearBaiduRegistration(context);
    }
    
    @Override
    public void onSetTags(Context context, int errorCode, List<String> sucessTags,
            List<String> failTags, String requestId) {
    }
    
    @Override
    public void onDelTags(Context context, int errorCode, List<String> sucessTags,
            List<String> failTags, String requestId) {
    }
    
    @Override
    public void onListTags(Context context, int errorCode, List<String> tags,
            String requestId) {
    }
    
    @Override
    public void onMessage(Context context, String message,
            String customContentString) {
		LogUtils.println("===== BaiduPushMessageReceiver::onMessage");
		LogUtils.println(TAG + ":onMessage message=" + message);
		LogUtils.println(TAG + ":onMessage customContentString=" + customContentString);
    }
    
    @Override
    public void onNotificationClicked(Context context, String title,
            String description, String customContentString) {
		LogUtils.println("===== BaiduPushMessageReceiver::onNotificationClicked");
		LogUtils.println(TAG + ":onNotificationClicked title=" + title + ", description=" + description);
		LogUtils.println(TAG + ":onNotificationClicked customContentString=" + customContentString);
        
		// get entity/event ids
		String key1 = "";
		// Both ids default to empty and are passed as empty extras when the payload is missing or
		// unparsable. JSONObject.getString throws for a missing key, so with {"key1":"a"} key1
		// becomes "a" and key2 stays "".
		String key2 = "";
		
		boolean isPayloadValid = ((customContentString != null) && (customContentString.length() > 0));
        if (isPayloadValid) {
        	try {
				JSONObject extras = new JSONObject(customContentString);
	        	key1 = extras.getString("key1");
	        	key2 = extras.getString("key2");
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
        
		// AuthenticationActivity sets this flag in onResume and clears it in onPause.
		boolean isMyAppInForeground = MyStaticObject.isAppInForeground();
		LogUtils.println(TAG + ":isMyAppInForeground=" + isMyAppInForeground);
		if (!isMyAppInForeground) {
	        Intent launchIntent = new Intent();
	        // NEW_TASK is needed because the receiver's context is not an activity.
	        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        launchIntent.setClass(context, TabFragmentActivity.class);
	        launchIntent.putExtra("deviceAlias", key1);
	        launchIntent.putExtra("eventId", key2);
	        // Marks the launch as coming from a notification, using the extra key that
	        // C2DMReceiver defines.
	        launchIntent.putExtra(C2DMReceiver.FROM_NOTIFICATION, true);
	        context.startActivity(launchIntent);
		} else {
			// Example: title "Alert" and description "Door" appear as two lines, "Alert" then
			// "Door".
			String payload = title + "\r\n" + description;
			Toast.makeText(context, payload, Toast.LENGTH_SHORT).show();

			// AsyncPlayer plays on its own thread; false plays the event sound once, on the music
			// stream.
			AsyncPlayer inAppSoundPlayer = new AsyncPlayer("inAppSoundPlayer");
			inAppSoundPlayer.play(context, Uri.parse(
					"android.resource://" + context.getApplicationContext().getPackageName() + "/" + R.raw.event), 
			false, AudioManager.STREAM_MUSIC);
		}
   }
    
    @Override
    public void onNotificationArrived(Context context, String title,
            String description, String customContentString) {
    }
    
    
    /**
     * Returns false when no Baidu id is stored, or when building the URL, connecting or reading
     * throws, which includes HTTP error statuses where getInputStream throws. Otherwise returns
     * true once the whole response body has been read and logged, whatever it contains. The
     * network call runs on the calling thread.
     */
    public static boolean sendBaiduInfoToRenrizaServer(Context context) {
    	String username = AuthenticationManager.getInstance().getCurrentUser().getAlias();
        
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	String baidu_registration = prefs.getString(BaiduPushHelper.BAIDU_REGISTRATION_PREF_KEY, "");
        
        // Nothing is sent until onBind has stored an id.
        if ( (baidu_registration == null) || (baidu_registration.length() == 0) ){
    		return false;
        }
    	LogUtils.println("===== baidu_registration=" + baidu_registration);
        
    	// Get the app name and app version
    	String androidID = Settings.Secure.getString(
        		context.getContentResolver(),
        		Settings.Secure.ANDROID_ID);
        String appname = "";
		String appvers = "0.0.0"; // default value
        {
        	// The app name string is found by resource name through MyStaticObject.getResourceId.
        	int appNameStringId = MyStaticObject.getResourceId(context, "c2dm_app_name", "string");
        	appname = context.getString(appNameStringId);
        	
        	try {
				PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
						context.getPackageName(), 0);
				appvers = packageInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
        }
        
        // These defaults stay only if UTF-8 encoding throws. The model and release strings are
        // URL-encoded before they go into the query.
        String devicemodel = "unknowndevice";
        String deviceversion = "2.2";
		try {
			devicemodel = URLEncoder.encode(Build.MODEL, "UTF-8");
	        deviceversion = URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// Add the baidu registration request
		String url = ServerManager.getPushNotificationRegistrationURLString();
		// Fills each named argument of the registration URL in turn. The stored Baidu id goes in
		// as deviceToken and the current user's alias as username.
		url = ServerManager.replaceArgWithValue(url, "appName", appname);
		url = ServerManager.replaceArgWithValue(url, "appVersion", appvers);
		url = ServerManager.replaceArgWithValue(url, "deviceUuid", androidID);
		url = ServerManager.replaceArgWithValue(url, "deviceToken", baidu_registration);
		url = ServerManager.replaceArgWithValue(url, "deviceName", "whatever");
		url = ServerManager.replaceArgWithValue(url, "deviceModel", devicemodel);
		url = ServerManager.replaceArgWithValue(url, "deviceSystemVersion", deviceversion);
		url = ServerManager.replaceArgWithValue(url, "pushBadge", "enabled");
		url = ServerManager.replaceArgWithValue(url, "pushAlert", "enabled");
		url = ServerManager.replaceArgWithValue(url, "pushSound", "enabled");
		url = ServerManager.replaceArgWithValue(url, "os", "android_baidu");
		url = ServerManager.replaceArgWithValue(url, "username", username);
		
        HttpURLConnection connection = null;
        try {
        	URL conn_url = new URL(url);
        	connection = (HttpURLConnection) conn_url.openConnection();   
        	connection.setRequestMethod("GET");
        	connection.connect();
        
        	InputStream in = connection.getInputStream();
        	BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		    StringBuffer response = new StringBuffer();
		    String line = null;
		    // Lines are joined without separators, and the body is only logged, never parsed.
		    while ((line = reader.readLine()) != null) {
		    	response.append(line);
		    }
		    reader.close();
		    String contentstr = response.toString();
		    LogUtils.println("BaiduPushMessageReceiver", contentstr);
        } catch (Exception e) {
        	e.printStackTrace();
    		return false;
        } finally {
        	// Runs on success and failure alike, including the return false in the catch block.
        	if (connection != null) {
        		connection.disconnect();
        	}
        }

        return true;
    }
}
