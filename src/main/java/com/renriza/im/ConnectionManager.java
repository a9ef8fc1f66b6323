/*
 * Keeps one client session with a command hub server. signIn runs login on an AsyncTask: it opens
 * an SSL CXSConnection, follows host and data-centre redirects until the server accepts or rejects
 * the login, then copies the list, P2P and account fields from the reply. While the shared
 * connected flag is true, run long-polls "refresh_wait" and hands each acknowledged batch to the
 * CommandListener, and the keep-alive thread pings the socket. disconnect clears that flag before
 * it joins both threads and logs out. init must run before getInstance returns anything but null.
 */
package com.renriza.im;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

import com.sysalor.cxs.net.CXC_CommandItem;
import com.sysalor.cxs.net.CXSConnection;
import com.sysalor.cxs.util.ByteBuffer;
import com.renriza.mobilesdk.AuthenticationManager;
import com.renriza.mobilesdk.DeviceInfo;
import com.renriza.mobilesdk.DevicesHelper;
import com.renriza.mobilesdk.DevicesManager;
import com.renriza.mobilesdk.ErrorResponse;
import com.renriza.mobilesdk.LogUtils;
import com.renriza.mobilesdk.SdkConfig;
import com.renriza.mobilesdk.RenrizaUser;
import com.renriza.mobilesdk.ServicesManager;
import com.renriza.mobilesdk.UsersManager;
import com.renriza.util.MyStaticObject;
import com.renriza.util.RenrizaCookieManager;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/*
 * Singleton
 */
public class ConnectionManager implements UsersManager.OnUserRetrievalFinishedListener, Runnable
{
	/**
	 * Type codes passed to CXSConnection.sendKeepSocketAlive; the keep-alive thread here only ever
	 * sends KEEP_ALIVE_TYPE_CMD.
	 */
	public static final int KEEP_ALIVE_TYPE_CMD   = 1;
	public static final int KEEP_ALIVE_TYPE_AUDIO = 2;
	public static final int KEEP_ALIVE_TYPE_VIDEO = 3;
	
	/**
	 * Set only by init, and each init call replaces it with a fresh object whose session, lists
	 * and threads start empty.
	 */
	private static ConnectionManager instance = null;
	
	/**
	 * Holds the credentials of the last successful sign-in. relogin does nothing while it is null,
	 * and signOut stops its retries and clears it.
	 */
	private ReloginTask session;
	
	// connection
	private CXSConnection connection = null;
	
	// variables for the authenticated account
	private String serverHost = "stage1-server.example";
	/**
	 * The constructor overwrites these defaults through loadServerPreferences when an app context
	 * exists. login always connects on the SSL port, while redirects replace only the host and the
	 * plain port.
	 */
	private String serverPort = "4104";
	private String serverSslPort = "5104";
	
	/**
	 * Cleared by signIn; if it is non-null after an accepted login, applyLoginProperties swaps it
	 * into username.
	 */
	private String altUsername;
	private String username = null;
	private String password;
	
	/**
	 * Loop condition for the refresh and keep-alive threads and gate for sendCmd. It is set true
	 * only in signIn's success callback and false by disconnect or a failed login.
	 */
	private boolean connected = false;
	private CommandListener commandListener = null;
	/**
	 * Raw strings taken from the login reply; they stay null until a login reply has been applied.
	 */
	private String buddyListString = null;
	private String msgListString = null;
	private String myDevListString = null;
	
	/**
	 * Filled from the "p2p-host" or "udp-host" login property, where -1 means no parsed port. A
	 * field keeps its earlier value when a later reply lacks that part.
	 */
	private String firstP2PHost = null;
	private String secondP2PHost = null;
	private int firstP2PTcpPort = -1;
	private int secondP2PTcpPort = -1;
	private int firstP2PUdpPort = -1;  // for UDP Hole Punching
	private int secondP2PUdpPort = -1;  // for UDP Hole Punching
	
	// real-time video streaming timeout in second
	private int videoStreamingTimeout = 5 * 60;  // 5 mins
	
	/**
	 * Incremented for each failed or non-ACK refresh_wait and zeroed on each ACK and at the start
	 * of each login.
	 */
	private int refreshFailCount = 0;
	
	private boolean premiumUser = false;
	
	/**
	 * Created empty in the constructor; being protected, it is reachable from subclasses and this
	 * package.
	 */
	protected Hashtable<String, DeviceInfo> mVideoDeviceInfoMap;
	
	/**
	 * Each start method waits up to 500 ms for the previous thread and then replaces the
	 * reference, whether or not that thread has ended.
	 */
	private Thread refreshThread = null;
	private Thread keepAliveThread = null;
	
	/**
	 * Reset at the start of each login and set only when the reply's u_s value is -1 or -2.
	 */
	private String loginFailMsg = "";
	
	// for keeping track of this client's NAT public IP address
	private String globalIP = "";
	

	private ConnectionManager() {
		mVideoDeviceInfoMap = new Hashtable<String, DeviceInfo>();
		loadServerPreferences();
	}
	
	public static ConnectionManager getInstance()
	{
		return instance;
	}
	
	public static void init()
	{
		instance = new ConnectionManager();
	}
	
	public void setCommandListener(CommandListener li)
	{
		commandListener = li;
	}
	

	/**
	 * Stores the server and credentials, then runs login off the UI thread. onPostExecute runs
	 * back on the UI thread with 0 for success; otherwise it gets -1, the server's ERROR_CODE, or
	 * -2 when login threw.
	 */
	@SuppressLint("NewApi")
	public void signIn(String serverhost, String uname, final String pwd, final AuthenticationManager.OnLoginFinishedListener listener)
	{
		serverHost = serverhost;
		username = uname;
		password = pwd;
		altUsername = null;
		
		AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>(){

			@Override
			protected Integer doInBackground(Void... params) {
				return login();
			}

			@Override
			protected void onPostExecute(Integer responseCode) {
				LogUtils.println("===== login responseCode: "+ responseCode);
				
				// Only 0 counts as success; login returns -1 as well when applyLoginProperties
				// rejects the account.
				if (responseCode == 0) {
					// login successful
					DevicesManager.DeviceUpdateListener sUpdateListener = null;
					DevicesManager.DeviceListChangeListener sListListener = null;
					DevicesManager.DeviceListListener sListDataListener = null;
					// Listeners are read from the old DevicesManager before init replaces it, so
					// registered listeners carry over a re-login; with no prior instance, nulls
					// are passed.
					if (DevicesManager.getInstance() != null) {
						sUpdateListener = DevicesManager.getInstance().getDeviceUpdateListener();
						sListListener = DevicesManager.getInstance().getDeviceListChangeListener();
						sListDataListener = DevicesManager.getInstance().getDeviceListListener();
					}
					DevicesManager.init(sUpdateListener, sListListener);
					DevicesManager.getInstance().setDeviceListListener(sListDataListener);
					ServicesManager.getInstance().clearServices();
					ServicesManager.getInstance().clearProducts();
					
					// connected is set before ContactManager.onLogin and the caller's listener
					// run, so code they trigger already sees an open session.
					connected = true;
					ContactManager.getInstance().onLogin(ConnectionManager.this);
					RenrizaCookieManager.enableCookieForWebView();
					RenrizaCookieManager.setSessionCookieForWebView();

					// retrieve the current user from the server
					UsersManager.getInstance().retrieveCurrentUser(ConnectionManager.this);
					
					// Called with a null listener, so its result is not reported back here.
					UsersManager.getInstance().retrieveCurrentUserEmailSubscriptionList(null);


					// notify
					if (listener != null) {
						listener.onLoginSucceeded();
					}
					
					// keep our login credentials to automatically relogin when needed
					session = new ReloginTask(username, password, serverHost);
				}
				else {
					// login failed
					connected = false;
					if (listener != null) {
						listener.onLoginFailed(responseCode);
					}
				}
			}
			
		};
		
		// From Honeycomb on, plain execute() runs AsyncTasks one at a time, so the thread pool
		// executor lets login run alongside other tasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else {
			task.execute();
		}
	}
	
	
	/**
	 * Attempts to relogin in a non-UI thread.
	 */
	public void relogin()
	{
		// Keeps the stored session, stops both threads and logs out through disconnect(true), then
		// hands the retry to the ReloginTask.
		if (session != null) {
			disconnect(true);
			session.attemptLogin();
		}
	}
	
	
	public void startRefreshWait() {
		if (refreshThread != null) {
			try { refreshThread.join(500); } catch (InterruptedException e) {}
			refreshThread = null;
		}
		// The thread runs this object's run(), the refresh_wait loop.
		refreshThread = new Thread(this, "ConnMgrRefreshThread");
		refreshThread.start();
	}
	
	
	public void startKeepAliveThread() {
		
		if (keepAliveThread != null) {
			try { keepAliveThread.join(500); } catch (InterruptedException e) { e.printStackTrace(); }
			keepAliveThread = null;
		}
			
		keepAliveThread = new Thread(new Runnable() {
			public void run() {
				// send a keep-alive, then wait about 35 secs
				long time = 0;
				long curent;
				while (connected)
				{
					curent = System.currentTimeMillis();

					LogUtils.println("ConnectManager curent: " + curent + "    time:" + time);

					sendKeepSocketAlive(KEEP_ALIVE_TYPE_CMD);
					
					LogUtils.println("ConnectManager keepalive");

					// time is kept only for the log line above; it has no effect on timing.
					time = curent;
					
					try {
						// 350 slices of 100 ms make 35 s between pings. Because connected is
						// checked on every slice, disconnect stops this thread within about 100
						// ms, inside its 500 ms join.
						for (int i=0; i < 350 && connected; i++) {
							Thread.sleep(100);  // 35 secs
						}
					} catch (InterruptedException e) {
						LogUtils.println("ConnectionManager Thread got interruptted");
						e.printStackTrace();
					}
				}
			}
		}, "KeepAliveThread");
		keepAliveThread.start();
	}
	

	public boolean signOut() {
		return disconnect(false);
	}

	
	/**
	 * keepSession=true (relogin) keeps the ReloginTask; false (signOut) stops and drops it.
	 * connected is cleared first so both loops can exit before the joins, and logout comes last.
	 * The method always returns true.
	 */
	private boolean disconnect(boolean keepSession) {
		
		connected = false;
		
		if (!keepSession) {
			if(session != null)
			{
				session.stopRetries();
				session = null;
			}
		}
		
		if (keepAliveThread != null) {
			try { keepAliveThread.join(500); } catch (InterruptedException e) { e.printStackTrace(); }
			keepAliveThread = null;
		}
		
		if (refreshThread != null) {
			try { refreshThread.join(500); } catch (InterruptedException e) {}  // timeout in 500 msecs
			refreshThread = null;
		}

		if (connection != null) {
			connection.logout();
		}
		
		return true;
	}
	
	
	/**
	 * Returns true as soon as the send is handed to a new thread, not when it is delivered; the
	 * reply of connection.sendCmd is discarded. Returns false when not connected.
	 */
	public boolean sendCmd(final String cmd, final String dstId)
	{
		if (connected) {
			new Thread(new Runnable(){
				public void run() {
					if (connection != null) {
						connection.sendCmd(cmd, dstId);
					}
				}
			}).start();
			return true;
		}
		return false;
	}
	
	
	/*
	 * Sends a REFRESH_VIDEO command.
	 */
	public Vector<CXC_CommandItem> sendVideoRefreshWait()
	{
		Vector<CXC_CommandItem> response = null;
		// Blocks on the caller's thread and returns the raw reply, or null when not connected or
		// no connection exists.
		if (connected && connection != null) {
			response = connection.sendCmd("refresh_video", null);
		}
		return response;
	}
	
	
	/*
	 * Sends a REFRESH_AUDIO command.
	 */
	public Vector<CXC_CommandItem> sendAudioRefreshWait()
	{
		Vector<CXC_CommandItem> response = null;
		// Same as sendVideoRefreshWait but with "refresh_audio": blocking, and null when not
		// connected.
		if (connected && connection != null) {
			response = connection.sendCmd("refresh_audio", null);
		}
		return response;
	}

	
	public void run()
	{
		LogUtils.println("======== in run() of ConnectionManager;    m_isConnected="+connected);
		
		// Long-poll loop: a reply whose first item reads "ACK" is processed on its own thread, so
		// the next refresh_wait goes out at once. Batches may therefore be handled concurrently.
		// Any other reply, or an exception such as a null connection, counts one failure and the
		// loop polls again without delay.
		while (connected)
		{
			try {
				final Vector<CXC_CommandItem> items = connection.sendCmd("refresh_wait", null);
				if (items != null && items.size() > 0 && "ACK".equals(items.get(0).toString())) {
					resetRefreshFailures();
					new Thread(new Runnable(){
						public void run() {
							processCommands(items);
						}
					}).start();
				}
				else {
					onRefreshFailed();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				onRefreshFailed();
			}

		} // end while
		
		LogUtils.println("ConnMgr::run() - ended");
		
	} // end run()
	
	
	public boolean isConnected() {
		return connected;
	}
	
	
	private boolean connectToServer(boolean isSSL) {
		
		String serverURL;
		String proxyHost = null;
		
		// The old connection is dropped without logout; every call builds a new CXSConnection with
		// the same settings.
		connection = null;  // release the previous connection

		connection = new CXSConnection(200);
		
		connection.setClientAppName("pluto");
		
		if (isSSL) {
			connection.setSecurity("CX_SECURITY_SSL");
			serverURL = "https://" + serverHost + ":" + serverSslPort + "/cxs/servlet/com.sysalor.cxs.server.CXSHubDIM";  // DIM
		}
		else {
			serverURL = "http://" + serverHost + ":" + serverPort + "/cxs/servlet/com.sysalor.cxs.server.CXSHubDIM";  // DIM			
		}
		
		connection.setClientVersion("1.3.0");
		// proxyHost is always null here, and only a setComm result of 0 counts as connected.
		int ret = connection.setComm(serverURL, proxyHost, null);  // DIM
		
		return (ret == 0);
	}
	
	
	/**
	 * Loops until the server answers with NAK or success, setComm fails three times, or an
	 * exception occurs. For example, a reply {"1": "hostB:4200"} sets serverHost=hostB and
	 * serverPort=4200, then loops to log in again on the SSL port. Redirects do not advance
	 * retry_count.
	 */
	private int login()
	{
		// Stays -1 after three setComm failures, a NAK without a readable Integer ERROR_CODE, or a
		// login rejected by applyLoginProperties.
		int responseCode = -1;
		refreshFailCount = 0;
		loginFailMsg = "";
		
		int retry_count = 0;
		boolean should_retry = true;
		
		while (should_retry) {
			try {
				// connect to the server, try up to 3 times ...
				if (connectToServer(true)) {  // connect with SSL
					LogUtils.println("setComm ok");
					
					// try login
					Properties properties = connection.loginIm(username, password, 0, altUsername, null, null);
					LogUtils.println(properties.toString());
					if (properties.containsKey("NAK"))
					{
						try {
							// The cast fails when ERROR_CODE is absent or not an Integer; the
							// exception is ignored and -1 is kept.
							responseCode = (Integer)properties.get("ERROR_CODE");
						} catch (Exception e) {}

						LogUtils.println("NAK loginIm");
						should_retry = false;
					}
					else if (properties.containsKey("1")) {
						// redirect to another host:port
						LogUtils.println("-------------- Got Redirect -----------");

						String redirecthostport = properties.getProperty("1");

						StringTokenizer hotel = new StringTokenizer(redirecthostport, ":");
						// With fewer than two tokens, nothing changes and the next pass retries
						// the same host.
						if (hotel.countTokens() >= 2) {
							String tmpOld = serverHost;
							serverHost = hotel.nextToken();
							serverPort = hotel.nextToken();
							// The redirect-to-original mapping is recorded only when the host
							// actually changed, not for a port-only redirect.
							if (tmpOld != null && !tmpOld.equals(serverHost)) {
								// store the new mapping
								MyStaticObject.mapRedirectHostToOriginal(serverHost, tmpOld);
							}
							LogUtils.println("Redirecthostport = " + serverHost+":"+serverPort);
						}
						// continue to retry
					}
					else if (properties.containsKey("SWITCH_DATACENTER")) {
						// just need to switch the server address and port

						LogUtils.println("-------------- Got Data Center Redirect -----------");

						serverHost = properties.getProperty("host");
						serverPort = properties.getProperty("port");
						serverSslPort = properties.getProperty("sslPort");
						
						// Persisted so that a later ConnectionManager starts at the new data
						// centre; this is the only caller of saveServerPreferences.
						saveServerPreferences();
						
						// continue to retry
					}
					else {  // success OK
						LogUtils.println("loginIm successful");
						
						// ServerManager parses the properties even when applyLoginProperties
						// rejects the login.
						if (applyLoginProperties(properties)) {
							responseCode = 0;
						}
						ServerManager.parseServerProperties(properties);
						
						should_retry = false;  // we are done
					}
				}
				else {
					// setComm failed
					LogUtils.println("setComm failed ");
					
					// Only setComm failures count toward the limit of three.
					retry_count++;
					if (retry_count >= 3) {
						should_retry = false;
					}
				}
			} // end try
			catch (Exception e) {
				// Any exception ends the loop with -2, for example when loginIm returns null and
				// properties.toString() throws.
				responseCode = -2;
				e.printStackTrace();
				should_retry = false;
			}
		} // end while
		
		return responseCode;
		
	} // end login()
	
	
	// LOAD Server Host and Port
	private void loadServerPreferences()
	{
		LogUtils.println(
			"---------------- Loading server preferences -----------------" +
			"  m_serverhost=" + serverHost + "\n  m_serverport" + serverPort + "\n  mServerSSLPort=" + serverSslPort);
		// load from the shared preferences
		if (SdkConfig.getAppContext() != null) {
			// The keys are the same ones saveServerPreferences writes; missing keys fall back to
			// these defaults, not to the field initializers.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SdkConfig.getAppContext());
			serverHost = prefs.getString("settings_server", "server.example");
			serverPort = prefs.getString("settings_port", "4104");
			serverSslPort = prefs.getString("settings_SSL_port", "5104");
		}
		
	}
	
	
	private void saveServerPreferences() {
		LogUtils.println("  m_serverhost=" + serverHost + "\n  m_serverport" + serverPort + "\n  mServerSSLPort=" + serverSslPort);
		if (SdkConfig.getAppContext() != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SdkConfig.getAppContext());
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("settings_server", serverHost);
			editor.putString("settings_port", serverPort);
			editor.putString("settings_SSL_port", serverSslPort);
			// commit writes synchronously on the calling thread, here login's background thread.
			editor.commit();
		}

	}
	
	
	// Handle Multiple commands; the first item is the ACK and is skipped
	private void processCommands(Vector<CXC_CommandItem> commands)
	{
		try
		{
			Enumeration<CXC_CommandItem> enumx = commands.elements();
			// Skips the ACK item; run only passes batches with at least one item.
			CXC_CommandItem enumElement = enumx.nextElement();
			while(enumx.hasMoreElements())
			{
				CXC_CommandItem item = enumx.nextElement();
				if(item.getType() == 1)  // text command
				{
					String cmd = item.toString();
					// StringTokenizer skips empty fields, so "a||b" yields action "a" and content
					// "b". A command with fewer than two tokens is dropped.
					StringTokenizer cmdTokenized = new StringTokenizer(cmd, "|");
					if(cmdTokenized.hasMoreTokens())
					{
						String action = cmdTokenized.nextToken();
						if(cmdTokenized.hasMoreTokens())
						{
							String content = cmdTokenized.nextToken().trim();
							if (commandListener != null) {
								// For "a|b|c" the listener gets action "a", content "b", and the
								// tokenizer positioned at "c" for any further fields.
								commandListener.parseCmdData(action, content, cmdTokenized, cmd);
							}
						}
					}
				}
				else if (item.getType() == 2) // binary data
				{
					if (commandListener != null) {
						byte[] buff = item.getDataBuf();
						ByteBuffer byteBuf = new ByteBuffer(buff);
						commandListener.parseBinaryData(byteBuf);
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	} // end processCommands()
	

	public boolean setCommVideo(String newMid, String serverOpt)
	{
		try
		{
			if(connected)
			{
				// Tells the connection whether a video connection already exists; true is returned
				// only when connected and setCommVideo returns 0, and any exception yields false.
				boolean bLastMID = connection.hasVideoConnection();
				if (connection.setCommVideo(bLastMID, newMid, serverOpt) == 0)
				{
					return true;
				}
			}
		}
		catch(Exception e)
		{
		}
		return false;
	}
	

	public void deleteCommVideo(boolean cxnetClose)
	{
		try
		{
			// Exceptions, including a null connection, are swallowed, so callers get no failure
			// signal.
			if(cxnetClose)
			{
				connection.stopVideoConnection(true);
			}
			else
			{
				connection.stopVideoConnection(false);
			}
		}
		catch(Exception e)
		{
			
		}
	}
	

	public boolean setCommAudio(String newMid, String serverOpt)
	{
		try
		{
			if(connected)
			{
				// Same contract as setCommVideo, but for the audio connection.
				boolean bLastMID = connection.hasAudioConnection();
				if (connection.setCommAudio(bLastMID, newMid, serverOpt) == 0)
				{
					return true;
				}
			}
		}
		catch(Exception e)
		{
		}
		return false;
	}

	
	public void deleteCommAudio(boolean cxnetClose)
	{
		try
		{
			if(cxnetClose)
			{
				connection.stopAudioConnection(true);
			}
			else
			{
				connection.stopAudioConnection(false);
			}
		}
		catch(Exception e)
		{
			
		}
	}
	

	// keep the socket alive
	public void sendKeepSocketAlive(int type) {
		try {
			// Exceptions are swallowed so that the keep-alive loop keeps running after a failed
			// ping.
			connection.sendKeepSocketAlive(type);

		} catch (Exception e) {

		}
	}
	
	
	public String getBuddyListString() {
		return buddyListString;
	}
	
	public String getMsgListString() {
		return msgListString;
	}
	
	public String getMyDevListString() {
		return myDevListString;
	}
	
	public String getP2PHost(boolean isFirst) {
		return isFirst ? firstP2PHost : secondP2PHost;
	}
	
	public int getP2PHostPort(boolean isFirst, boolean isTcp) {
		// For example, getP2PHostPort(false, true) returns secondP2PTcpPort; any of the four may
		// be -1.
		return isFirst ? (isTcp ? firstP2PTcpPort : firstP2PUdpPort)
										: (isTcp ? secondP2PTcpPort : secondP2PUdpPort);
	}
	
	
	public int getVideoStreamingTimeout() {
		return videoStreamingTimeout;
	}
	
	public void setVideoStreamingTimeout(int timeout) {
		videoStreamingTimeout = timeout;
	}
	
	public boolean isPremiumUser() {
		return premiumUser;
	}

	private void onRefreshFailed() {
		refreshFailCount += 1;
	}
	
	
	private void resetRefreshFailures() {
		refreshFailCount = 0;
	}
	
	
	// return true to proceed
	private boolean applyLoginProperties(Properties properties)
	{
		// Returns false only when u_s is -1 or -2; every other field is applied either way.
		boolean bOK = true;
		buddyListString = properties.getProperty("buddy-list");
		msgListString = properties.getProperty("msg-list");
		myDevListString = properties.getProperty("self-list");
		String loginName = username;
		if(properties.containsKey("renriza-login"))
		{
			String renrizaUsername = properties.getProperty("renriza-login");
			// A renriza-login that is present but empty falls back to the typed username.
			if(!(renrizaUsername == null || renrizaUsername.equals("")))
			{
				loginName = renrizaUsername;
			}
		}

		// username is passed before any altUsername swap, so the typed name reaches
		// parseCurrentUser.
		AuthenticationManager.getInstance().parseCurrentUser(username, password, loginName, username);

		
		// P2P support
		if (properties.containsKey("p2p-host")) {
			// For "h1:7000:7001,h2:7100", the first entry becomes h1/7000/7001 and the second
			// h2/7100, with secondP2PUdpPort left unchanged. Entries past the second are ignored.
			String hostportlist = properties.getProperty("p2p-host");  // host:tcpPort:udpPort,host:tcpPort:udpPort
			StringTokenizer tokenizer = new StringTokenizer(hostportlist, ",");
			if (tokenizer.hasMoreTokens()) {
				String hpList = tokenizer.nextToken();
				StringTokenizer innerTokenizer = new StringTokenizer(hpList, ":");
				if (innerTokenizer.hasMoreTokens()) {
					firstP2PHost = innerTokenizer.nextToken();
					if (innerTokenizer.hasMoreTokens()) {
						try {
							firstP2PTcpPort = Integer.parseInt(innerTokenizer.nextToken());
							if (innerTokenizer.hasMoreTokens()) {
								try {
									firstP2PUdpPort = Integer.parseInt(innerTokenizer.nextToken());
								}
								catch (Exception ex) {
									firstP2PUdpPort = -1;
								}
							}
						}
						catch (Exception ex) {
							// When the TCP port fails to parse, the UDP port of that entry is not
							// read.
							firstP2PTcpPort = -1;
						}
					}
				}
			}
			if (tokenizer.hasMoreTokens()) {
				String hpList = tokenizer.nextToken();
				StringTokenizer innerTokenizer = new StringTokenizer(hpList, ":");
				if (innerTokenizer.hasMoreTokens()) {
					secondP2PHost = innerTokenizer.nextToken();
					if (innerTokenizer.hasMoreTokens()) {
						try {
							secondP2PTcpPort = Integer.parseInt(innerTokenizer.nextToken());
							if (innerTokenizer.hasMoreTokens()) {
								try {
									secondP2PUdpPort = Integer.parseInt(innerTokenizer.nextToken());
								}
								catch (Exception ex) {
									secondP2PUdpPort = -1;
								}
							}
						}
						catch (Exception ex) {
							secondP2PTcpPort = -1;
						}
					}
				}
			}
		}
		else if (properties.containsKey("udp-host")) {
			// Only the host part is kept, and both ports of the first entry are set to -1; the
			// second entry is not touched.
			firstP2PHost = properties.getProperty("udp-host"); // host:udpport
			if (firstP2PHost != null && firstP2PHost.length() > 0) {
				StringTokenizer innerTokenizer = new StringTokenizer(firstP2PHost, ":");
				if (innerTokenizer.hasMoreTokens()) {
					firstP2PHost = innerTokenizer.nextToken();
				}
				firstP2PTcpPort = -1;
				firstP2PUdpPort = -1;
			}
		}
		
		// check whether this account is for premium user or not
		String userType = properties.getProperty("user-type", "0");
		// A missing user-type defaults to "0", so only an explicit "1" marks a premium account.
		premiumUser = userType.equals("1");

		// A missing or unparsable u_s is treated as 1, which is accepted.
		int us = 1;
		if (properties.containsKey("u_s")) {
			try {
				us = Integer.parseInt(properties.getProperty("u_s"));
			}
			catch (Exception ex) { us = 1; /* default to OK */  }
		}
		if (us == -1 || us == -2) {
			// Cannot continue;  show the login activity
			bOK = false;
			loginFailMsg = "Please upgrade your Acme client version.";
		}
		
		// Get the NAT public IP from the server
		if (properties.containsKey("global-ip")) {
			setGlobalIP(properties.getProperty("global-ip"));
		}

		
		// The alternate name replaces username only on an accepted login.
		if(bOK && altUsername != null)
		{
			username = altUsername;
		}
		
		return bOK;
		
	} // end applyLoginProperties()
	
	
	public String getLoginFailMsg() {
		return loginFailMsg;
	}
	

	public boolean sendVideoData(ByteBuffer bb, String dstId, String newMid) {
		// Sends bytes 0 up to the write cursor of the buffer; returns false when no connection has
		// been made yet.
		return connection != null ? connection.sendVideoData(bb.getBuffer(), 0, bb.getWriteCursor(), dstId, newMid) : false;
	}

	public boolean sendTalkbackData(byte[] data, int size) {
		return connection != null ? connection.sendTalkbackData(data, 0, size) : false;
	}
	

	
	/**
	 * Builds "device-add|uname|devId|mac|hardwareId|disp|desc|" with a trailing bar. A null disp
	 * becomes uname and a null desc becomes disp; other null arguments are concatenated as the
	 * text "null". It sends synchronously without checking connected, and always returns true.
	 */
	public boolean addAndroidCameraDevice(String uname, String devId, String mac, String disp, String desc, String hardwareId)
	{
		if (disp == null) {
			disp = uname;
		}
		if (desc == null) {
			desc = disp;
		}
		
		String add = "device-add|";
		add += uname + "|";
		add += devId + "|";
		add += mac + "|";
		add += hardwareId + "|";
		add += disp + "|";
		add += desc + "|";

		connection.sendCmd(add, null);

		return true;
	}


	public String getGlobalIP() {
		return globalIP;
	}


	public void setGlobalIP(String m_globalIP) {
		this.globalIP = m_globalIP;
	}


	@Override
	public void onUserRetrievalSucceeded(RenrizaUser user) {
		// Both retrieval outcomes fetch the device list, so it loads after every successful
		// sign-in whether or not the user record arrived.
		new DevicesHelper().retrieveDeviceList();
	}


	@Override
	public void onUserRetrievalFailed(int errorCode, ErrorResponse error) {
		new DevicesHelper().retrieveDeviceList();
	}
	
}
