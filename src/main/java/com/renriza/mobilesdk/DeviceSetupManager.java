/*
 * Detects whether the phone's Wi-Fi gateway is a camera in setup mode, then drives the camera's
 * setup pages in a WebView. Detection runs on an AsyncTask. It compares the DHCP gateway with
 * GATEWAY_IP, then sends HTTP GETs under /goform/ to confirm the model and read the brand name and
 * partner id. Success sets deviceDetected, which setupDevice requires. setupDevice installs a
 * WebViewClient that answers HTTP auth with the decrypted credentials, arms authentication and
 * loading timeouts on two Handlers, and reports success when the camera navigates to finish.asp.
 * serverIp is static and is written by a successful model check, so setupDevice builds its URL
 * from the last camera confirmed by any instance.
 */
package com.renriza.mobilesdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renriza.util.RenrizaEncryptor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class DeviceSetupManager extends PendingRequestStore {
	private final static String TAG = DeviceSetupManager.class.getSimpleName();
	
	public enum DetectionFailureReason {
		UNKNOWN, TIME_OUT
	}
	
	/**
	 * Callback for the brand-only detectDevice overload. Both methods are called from
	 * onPostExecute, so they run on the thread the AsyncTask posts results to. A detected camera
	 * that reports no brand still succeeds, with an empty string.
	 */
	public interface OnDeviceDetectionFinishedListener
	{
		public void onDeviceDetectionSucceeded(String strBrandName);
		public void onDeviceDetectionFailed(DetectionFailureReason fr);
	}
	
	/**
	 * Same as OnDeviceDetectionFinishedListener, but success also carries the partner id, which is
	 * empty when the camera gave none.
	 */
	public interface DeviceDetectionListener
	{
		public void onDeviceDetectionSucceeded(String strBrandName, String partnerId);
		public void onDeviceDetectionFailed(DetectionFailureReason fr);
	}


	public enum SetupFailureReason {
		UNKNOWN, 
		NO_DEVICE_DETECTED,
		INVALID_PARAMETERS,
		LOADING_TIME_OUT, 
		AUTHENTICATION_TIME_OUT
	}
	
	public interface DeviceSetupListener {
		public void onDeviceSetupSucceeded();
		public void onDeviceSetupFailed(SetupFailureReason fr);
	}
	
	/**
	 * Static, so it is shared by every instance. isApCamDevice overwrites it with the gateway
	 * address when the model check passes, and getServerIp reads it to build setupUrl.
	 */
	private static String serverIp = "192.168.1.22";
	private String credentials = null;
	private String setupUrl = null;
	private String languageId = null;
	/**
	 * Delay between the setup page starting and AuthenticationTimeoutTask running, 10 s.
	 */
	private long authTimeoutMillis = 10 * 1000;
	/**
	 * new Handler() binds to the Looper of the constructing thread, so the manager must be created
	 * on a thread that has one; both timeout tasks run there.
	 */
	private Handler loadingHandler = new Handler();
	private Handler authHandler = new Handler();
	/**
	 * Written only by the detectDevice callbacks; setupDevice refuses to proceed until it is true
	 * on this instance.
	 */
	private boolean deviceDetected = false;
	private DeviceSetupListener setupListener;
	private WebView webView;
	/**
	 * Consecutive loading-timeout checks that found the Wi-Fi gateway no longer equal to the
	 * camera. It is reset when aplist.asp starts and whenever a check finds the camera again.
	 */
	private int loadingRetryCount;

	// Encrypted credentials, decrypted with RenrizaEncryptor
	private String username = "IV9Q/9TTT7+7VInSlFnAgh==";
	/**
	 * When decryption fails, getCredentials and the Authenticator fall back to sending these
	 * strings as they are.
	 */
	private String password = "IV9Q/9TTT7+7VInSlFnAgh==";
	
	
	@SuppressLint("NewApi")
	public void detectDevice(final Context context, final OnDeviceDetectionFinishedListener listener) {
		// A null listener or context returns without any callback.
		if (listener == null || context == null)	return;
		
		// doInBackground returns null when the gateway is not a camera, and "" when a camera has
		// no brand name, so onPostExecute can tell failure from an empty name.
		AsyncTask<Void, Void, String> detectionTask = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
				String brandName = null;
				if (isApCamDevice(context)) {
					brandName = getBrandName(context);
					if (brandName == null)
						brandName = "";
				}
				return brandName;
            }

			@Override
            protected void onPostExecute(String brandName) {
				if (brandName != null) {
					deviceDetected = true;
					listener.onDeviceDetectionSucceeded(brandName);
				} else {
					deviceDetected = false;
					listener.onDeviceDetectionFailed(DetectionFailureReason.UNKNOWN);
				}
            }
            
        };
        
        // From API 11, execute() runs tasks one at a time, so the thread-pool executor lets
        // detection run beside other AsyncTasks.
        if (Build.VERSION.SDK_INT >= 11) {
        	detectionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
        	detectionTask.execute();
        }
	} 
	
	@SuppressLint("NewApi")
	public void detectDevice(final Context context, final DeviceDetectionListener listener) {
		if (listener == null || context == null)	return;
		
		AsyncTask<Void, Void, String[]> detectionTask = new AsyncTask<Void, Void, String[]>() {

            @Override
            protected String[] doInBackground(Void... params) {
            	String[] brandInfo = null;
            	
				// getBrandName and getPartnerId each repeat the gateway check and their own HTTP
				// queries. One successful detection therefore makes several requests, each with
				// 10-second timeouts.
				if (isApCamDevice(context)) {
					String brandName = getBrandName(context);
					String partnerId;
					
					if (brandName == null)
						brandName = "";
					partnerId = getPartnerId(context);
					if (partnerId == null)
						partnerId = "";
					LogUtils.println("-------- brandName=" + brandName + ";    devicePartnerId=" + partnerId);
					brandInfo = new String[] {brandName, partnerId};
				}
				return brandInfo;
            }

			@Override
            protected void onPostExecute(String[] brandInfo) {
				if (brandInfo != null  &&  brandInfo.length == 2) {
					deviceDetected = true;
					listener.onDeviceDetectionSucceeded(brandInfo[0], brandInfo[1]);
				} else {
					deviceDetected = false;
					listener.onDeviceDetectionFailed(DetectionFailureReason.UNKNOWN);
				}
            }
            
        };
        
        if (Build.VERSION.SDK_INT >= 11) {
        	detectionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
        	detectionTask.execute();
        }
	} 

	private static String getGatewayIp(Context ctx) {
		WifiManager wifiMgr = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcpinfo = wifiMgr.getDhcpInfo();
		String gw = intToIp(dhcpinfo.gateway);
		if (GATEWAY_IP.startsWith(gw + ":"))
			gw = GATEWAY_IP;
		
		return gw;
	}

	private static String intToIp(int i) {       
		return ( i & 0xFF) + "." +     
				((i >> 8 ) & 0xFF) + "." +    
				((i >> 16 ) & 0xFF) + "." +   
				(i >> 24 & 0xFF) ;
	}
	
	/**
	 * Prefix of every camera request: the action name follows, then "?" and the query.
	 */
	private final static String GET_OEM_INFO_URL = "/goform/";
	private final static String GET_OEM_INFO_ACTION = "getOemInfo";
	private final static String GET_SYSTEM_SETTINGS_ACTION = "getSystemSettings";
	private final static String CLEAR_SETUP_STATUS_ACTION = "clearSetupStatus";

	/**
	 * Every camera check compares the Wi-Fi gateway with this value; setCameraAddress changes it
	 * for all instances.
	 */
	private static String GATEWAY_IP = "10.68.68.22";

	/**
	 * Where the camera in setup mode is reached, "host" or "host:port"; a Wi-Fi gateway equal to
	 * its host counts as the camera. The default is the camera's own access point address.
	 */
	public static void setCameraAddress(String address) {
		GATEWAY_IP = address;
	}
	
	/**
	 * Returns the body with each line ended by the line separator, or null for a null address or
	 * any IOException. HttpURLConnection's getInputStream throws one for status codes of 400 and
	 * above.
	 */
	private String fetchUrl(Context context, String serverIp, String url) {
		if (serverIp == null) {
			return null;
		}
		
		String responseString = null;
		url = "http://" + serverIp + url;

		// enable the HTTP response cache where available
		try {
			File httpCacheDir = new File(context.getCacheDir(), "http");
			// HttpResponseCache is reached by reflection so the class still loads where it is
			// absent; any failure is ignored. It installs a 10 MiB cache under the app cache
			// directory on every fetch.
			Class.forName("android.net.http.HttpResponseCache")
			.getMethod("install", File.class, long.class)
			.invoke(null, httpCacheDir, 10 * 1024 * 1024L);
		} catch (Exception httpResponseCacheNotAvailable) {
		}
		
		// Authenticator.setDefault is process-wide, so these credentials answer auth challenges
		// for every HttpURLConnection in the app from now on.
		Authenticator.setDefault(new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				PasswordAuthentication pa = null;
				try {
					RenrizaEncryptor encryptor = RenrizaEncryptor.getDefaultEncryptor();
					String strUser = encryptor.decrypt(username);
					String strPwd = encryptor.decrypt(password);
					pa = new PasswordAuthentication(strUser, strPwd.toCharArray());
				} catch (Exception e) {
					e.printStackTrace();
					pa = new PasswordAuthentication(username, password.toCharArray());
				}
				return pa;
			}
		});

		HttpURLConnection conn = null;
		
		try {
			conn = (HttpURLConnection) (new URL(url)).openConnection();
			conn.setRequestMethod("GET");
			// With 10 s each for connect and read, a silent camera can block the background thread
			// about 20 s per request.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			BufferedReader in = new BufferedReader(
					new InputStreamReader(conn.getInputStream()));
			StringBuffer buf = new StringBuffer(""); 
			
			// On Android this is "\n", which getBrandName's split on newlines depends on.
			String NL = System.getProperty("line.separator"); 
			String line; 
		 
			while ((line = in.readLine()) != null) { 
					buf.append(line + NL); 
			} 
		 
			in.close(); 
		 
			responseString = buf.toString(); 
			
			LogUtils.println(TAG + " " + responseString);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			// Runs on the early returns as well, so the connection is always released.
			if (conn != null)
				conn.disconnect();
		}
		
		return responseString;
	}
	
	/**
	 * Tries getSystemSettings first, then getOemInfo with the query lowercased. If both return
	 * nothing, a fixed partner-id line is returned, so the result is never null. Example:
	 * "partnerId=" requests "/goform/getSystemSettings?partnerId=" and then
	 * "/goform/getOemInfo?partnerid=".
	 */
	private String queryDeviceInfo(Context context, String serverIp, String param) {
		String getSysUrl = GET_OEM_INFO_URL + GET_SYSTEM_SETTINGS_ACTION + "?" + param;
		String getOemUrl = GET_OEM_INFO_URL + GET_OEM_INFO_ACTION + "?" + param.toLowerCase(Locale.ENGLISH);

		String deviceInfo = fetchUrl(context, serverIp, getSysUrl);
		if (deviceInfo == null || deviceInfo.length() == 0) {
			deviceInfo = fetchUrl(context, serverIp, getOemUrl);
			if (deviceInfo == null || deviceInfo.length() == 0) {
				deviceInfo = "PartnerID:Renriza";	// default partnerId when the device gives no answer
			}
		}
		
		return deviceInfo;
	}

	/**
	 * True only if the gateway equals GATEWAY_IP and the reply contains "systemModel:Imogen-". The
	 * fixed default from queryDeviceInfo fails this test. As a side effect, success stores the
	 * gateway in the static serverIp.
	 */
	private boolean isApCamDevice(Context context) {
		String deviceInfo;
		String gateway = getGatewayIp(context);
		boolean brandNameOk = (gateway != null && gateway.equals(GATEWAY_IP));
		
		if (brandNameOk) {
			deviceInfo = queryDeviceInfo(context, gateway, "systemModel&systemVersion=");
			if (deviceInfo != null && deviceInfo.contains("systemModel:Imogen-")) {
				serverIp = gateway;
			} else {
				brandNameOk = false;
			}
		}

		return brandNameOk;
	}
	
	@SuppressLint("NewApi")
	public boolean bindProcessToWifi(Context context) {
		if (Build.VERSION.SDK_INT < 23) {
			return false;
		}
		
		ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		Network[] networks = manager.getAllNetworks();
		
		if (networks != null) {
			for (Network n : networks) {
				NetworkInfo ni = manager.getNetworkInfo(n);
				int type = ni.getType();
				if (type == ConnectivityManager.TYPE_WIFI) {
					manager.bindProcessToNetwork(n);
					return true;
				}
			}
		} else {
			return false;
		}
		
		return false;
	}
	
	@SuppressLint("NewApi")
	public void unbindProcessFromWifi(Context context) {
		if (Build.VERSION.SDK_INT < 23) {
			return;
		}
		
		ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		// A null network clears the binding and restores default routing for the process.
		manager.bindProcessToNetwork(null);
	}

	private String getServerIp() {
		return serverIp;
	}
	
	/**
	 * Returns "user:password" after decryption; on any decryption error, the stored strings are
	 * joined as they are.
	 */
	private String getCredentials() {

		String credentials = null;

		try {
			RenrizaEncryptor encryptor = RenrizaEncryptor.getDefaultEncryptor();
			String strUser = encryptor.decrypt(username);
			String strPwd = encryptor.decrypt(password);
			credentials = strUser + ":" + strPwd;
		} catch (Exception e) {
			credentials = username + ":" + password;
		}

		return credentials;
	}

	/**
	 * Splits the reply into "name:value" lines. A non-empty longBrandName is returned at once;
	 * otherwise the value of the last other two-part line is used. Example:
	 * "brandName:Foo\nlongBrandName:\n" — the second line splits into one part and is skipped — so
	 * the result is "Foo". Values that contain ":" are ignored.
	 */
	private String getBrandName(Context context) {
		String brandName = null;
		String gateway = getGatewayIp(context);
		boolean brandNameOk = (gateway != null && gateway.equals(GATEWAY_IP));
		
		if (brandNameOk) {
			String allDeviceInfo = queryDeviceInfo(context, gateway, "brandName&longBrandName=");
			String[] nameValuePairs = allDeviceInfo.split("\n");
			String shortBrandName = null;
			for (String s : nameValuePairs)
				if (s.split(":").length == 2) {
					String value = s.split(":")[1];
					if (s.startsWith("longBrandName")) {		// preferably use long brand name
						if (value != null && !value.equals(""))
							return value;
					} else {
						shortBrandName = value;
					}
				}
			brandName = shortBrandName;
		}
		
		return brandName;
	}
	
	/**
	 * Splits the reply on ':' and newline and accepts the second token only when the first is
	 * "partnerId" or "PartnerID". Replies of 11 characters or fewer give "". Example:
	 * "partnerId:abc\n" gives "abc".
	 */
	private String getPartnerId(Context context) {
		String partnerId = "";
		String gateway = getGatewayIp(context);
		boolean partnerIdOk = (gateway != null && gateway.equals(GATEWAY_IP));
		
		if (partnerIdOk) {
			String allDeviceInfo = queryDeviceInfo(context, gateway, "partnerId=");
			if (allDeviceInfo != null && allDeviceInfo.length() > 11) {
				StringTokenizer st = new StringTokenizer(allDeviceInfo, ":\n");
				if (st.countTokens() >= 2) {
					String token = st.nextToken();
					if (token.equals("partnerId") || token.equals("PartnerID"))
						partnerId = st.nextToken();
				}
			}
		}
		
		return partnerId;
	}
	
	/**
	 * Sends clearSetupStatus only when the gateway is the camera. The request runs on the calling
	 * thread, and Android rejects network I/O on the main thread.
	 */
	public void clearAPCamSetupStatus(Context context) {
		String gateway = getGatewayIp(context);
		boolean apCam = (gateway != null && gateway.equals(GATEWAY_IP));
		
		if (apCam) {
			fetchUrl(context, gateway, GET_OEM_INFO_URL + CLEAR_SETUP_STATUS_ACTION);
		}
	}

	private void setUsername(String username) {
		this.username = username;
	}

	private void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Runs authTimeoutMillis after the setup page starts, unless onPageFinished or a different
	 * page cancels it. The first run swaps in the second stored credential pair and reloads
	 * setupUrl; every later run reports AUTHENTICATION_TIME_OUT. retryCount is never reset and
	 * there is one instance per manager, so only the first timeout ever retries.
	 */
	class AuthenticationTimeoutTask implements Runnable{
		private int retryCount = 0;
		@Override
		public void run() {
			LogUtils.println(TAG, "===== in APAuthenticationTimeoutTask");
			
			retryCount++;
			
			if (retryCount > 1) {
				if (setupListener != null)
					setupListener.onDeviceSetupFailed(SetupFailureReason.AUTHENTICATION_TIME_OUT);
			} else {
				if (webView != null) {
					webView.stopLoading();
					// getCredentials decrypts this pair on the next line, and the reload answers
					// the next auth challenge with it.
					setUsername("iHPaGzrSZGc0qFEEuZJb7IbK9XDLzBTeTiop/eIvonY=");
					setPassword("KaZR7rnlqDcix+cdpM5w6EjkLsKk/qSlwh94iJ18vgg=");
					credentials = getCredentials();
					webView.loadUrl(setupUrl);
				}
			}
		}

	}

	AuthenticationTimeoutTask authenticationTimeoutTask = new AuthenticationTimeoutTask();
	
	/**
	 * Checks every 30 s while aplist.asp is loading. If the gateway is still the camera, it resets
	 * the count and checks again. Misses 1 and 2 reschedule; the third reports LOADING_TIME_OUT
	 * and stops. It uses webView's context, so setupDevice must have stored webView first.
	 */
	private Runnable loadingTimeoutTask = new Runnable() {
		@Override
		public void run() {
			
			String gateway = getGatewayIp(webView.getContext());
			if (gateway != null && gateway.equals(GATEWAY_IP)) {
				loadingRetryCount = 0;
				loadingHandler.postDelayed(loadingTimeoutTask, 30 * 1000);
			} else {
				loadingRetryCount++;
				if (loadingRetryCount > 2) {
					setupListener.onDeviceSetupFailed(SetupFailureReason.LOADING_TIME_OUT);
				} else {
					loadingHandler.postDelayed(loadingTimeoutTask, 30 * 1000);
				}
			}
		}
		
	};
	
	
	/**
	 * Requires a successful detectDevice on this instance and a non-null webView; a null listener
	 * returns silently. serverAddress goes into the RenrizaServerIp query parameter as given.
	 */
	public void setupDevice(String serverAddress, WebView webView, DeviceSetupListener setupListener) {
		if (setupListener == null)
			return;

		this.setupListener = setupListener;

		if (!deviceDetected) {
			this.setupListener.onDeviceSetupFailed(SetupFailureReason.NO_DEVICE_DETECTED);
			
		} else if (webView == null) {
			this.setupListener.onDeviceSetupFailed(SetupFailureReason.INVALID_PARAMETERS);
			
		} else {
			this.webView = webView;
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onReceivedHttpAuthRequest(final WebView view,
						final HttpAuthHandler handler, final String host,
						final String realm) {
					LogUtils.println(TAG, "**** need http auth ***** ");
					credentials = getCredentials();
					// Splits credentials at ':' and trims each part; a missing part becomes "".
					// Empty credentials leave the handler neither proceeding nor cancelled.
					if (credentials != null && credentials.length() > 0) {
						StringTokenizer st;
						try{
							st = new StringTokenizer(credentials, ":");
							String username = "";
							String password = "";
							if(st.hasMoreTokens()){
								username = st.nextToken().trim();
							}
							if(st.hasMoreTokens()){
								password = st.nextToken().trim();
							}
							handler.proceed(username, password);
						}catch(Exception e){
						}
					}
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					LogUtils.println(TAG, "----- onPageStarted " + url);
					// Starting the setup page arms the authentication timeout; any other page
					// cancels it.
					if (url.contains(setupUrl)) {
						authHandler.postDelayed(authenticationTimeoutTask, authTimeoutMillis);
					} else {
						authHandler.removeCallbacks(authenticationTimeoutTask);
					}

					// Starting aplist.asp arms the loading watchdog with a fresh count; any other
					// page cancels it.
					if(url.contains("aplist.asp")) {
						loadingRetryCount = 0;
						loadingHandler.postDelayed(loadingTimeoutTask, 30 * 1000);
					} else {
						loadingHandler.removeCallbacks(loadingTimeoutTask);
					}
					
					if (url.contains("finish.asp")) {
						view.stopLoading();
						StringTokenizer st = new StringTokenizer(url, "?=&");
						String strUserName = "";
						String strPwd = "";
						if (st.hasMoreTokens()) {
							st.nextToken();
						}
						if (st.countTokens() >= 4) {
							String strToken = st.nextToken();
							strToken = strToken.trim();
							if(strToken.equals("username")) {
								strUserName = st.nextToken().trim();
							}
							strToken = st.nextToken();
							strToken = strToken.trim();
							if(strToken.equals("password")) {
								strPwd = st.nextToken().trim();
							}
							try {
								RenrizaAccountManager accountManager = RenrizaAccountManager.getInstance();
								accountManager.saveAccount(strUserName, strPwd);
							} catch (Exception e) {
							}
						}
						DeviceSetupManager.this.setupListener.onDeviceSetupSucceeded();
					}
					
				}
				
				@Override
				public void onPageFinished(WebView view, String url) {
					LogUtils.println(TAG, "onPageFinished ----- url: " + url);
					// A finished setup page cancels the authentication timeout, so it fires only
					// while that page is still loading.
					if (url.contains(setupUrl)) {
						LogUtils.println("----- onPageFinished; mLanguageId=" + languageId);
						authHandler.removeCallbacks(authenticationTimeoutTask);
					}
				}

				// Load errors are not reported; failures reach the listener only through the
				// timeout tasks.
				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					
				}
			});
			String strServerAddr = getServerIp();
			String strCompanyId = SdkConfig.getPartnerId();
			String strLanguageId = SdkConfig.getLanguageId();
			
			// Values are joined without URL encoding. TZ is the default time zone ID, such as
			// "Europe/Paris".
			setupUrl = "http://" + strServerAddr + "/apcam/for-android/CamPreview.asp?RenrizaServerIp=" + serverAddress                + "&PartnerId=" + strCompanyId + "&TZ=" + TimeZone.getDefault().getID() + "&LanguageId=" + strLanguageId; 
			
			webView.loadUrl(setupUrl);
		}
	}
}
