/*
 * Drives a client session with a conference server over a main CXNETConnection plus optional audio
 * and video connections, using HTTP, direct sockets or SOCKS. setComm must run first: it derives
 * the media URLs and opens the main connection, which sign-in, setCommAudio and setCommVideo then
 * rely on. Outgoing packets are built by newPacket, which stamps the shared session state (server
 * id, client id, meeting id, crypto and service ids) that sign-in replies fill in. Replies become
 * Properties, status strings or CXC_CommandItem vectors led by ACK or NAK, and logout clears the
 * session and closes the connections.
 */
package com.sysalor.cxs.net;

import com.sysalor.cxs.client.CXNETConnection;
import com.sysalor.cxs.client.CantReachServerException;
import com.sysalor.cxs.client.ProxyAuthFailedException;
import com.sysalor.cxs.util.CXSError;
import com.sysalor.cxs.util.CXSUtil;
import com.sysalor.cxs.util.CxnetParser;
import com.sysalor.cxs.util.InvalidContentException;
import com.renriza.mobilesdk.LogUtils;
import com.renriza.mobilesdk.SdkConfig;

import java.io.ByteArrayInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class CXSConnection implements ICXC_Connection {
	public static final String CXC_RECORD_YES = "YES";
	public static final String CXC_RECORD_NO = "NO";
	public static final String CXC_ACL_NONE = "NONE";
	/**
	 * setSecurity stores one of these three IDs. newPacket turns IDEA into crypto id 1, SSL into 2
	 * and any other mode into 0, and buildUrl switches to https only for SSL.
	 */
	public static final String CXC_SECURITY_ID_NONE = "CX_SECURITY_NONE";
	public static final String CXC_SECURITY_ID_IDEA = "CX_SECURITY_IDEA";
	public static final String CXC_SECURITY_ID_SSL = "CX_SECURITY_SSL";
	
	/**
	 * Read once when the class loads. These platform values go into the sign-in, update and IM
	 * login packets, and os.name also picks osCode in the constructor.
	 */
	private static final String osFullName = System.getProperty("os.name");	
	private static final String osArch = System.getProperty("os.arch");
	private static final String osVersion = System.getProperty("os.version");
	private static final String javaVersion = System.getProperty("java.version");
	
	/**
	 * Shared by all instances. Each non-applet construction replaces it with a new Idea, or with
	 * null when that instance's isValid check fails.
	 */
	private static Idea idea = null;
	
	/**
	 * Carries sign-in, commands, binary data, images and the address book. It is assigned only by
	 * setComm, so those calls need setComm to have succeeded first.
	 */
	private CXNETConnection mainConnection;
	/**
	 * Port of the server URL as java.net.URL reports it, which is -1 when the URL names none; in
	 * plain HTTP mode buildUrl then leaves the port out.
	 */
	private int port;
	private String host;
	/**
	 * Path part of the server URL. buildUrl places it after the host and before the Audio or Video
	 * suffix.
	 */
	private String filePath;
	private String userName;
	private String password;
	private String subject;
	private String proxyHost;
	private String proxyPort;
	private String proxyUser;
	private String proxyPasswd;
	private String serverUrl;
	private String meetingId;
	private String cachedMeetingId;
	private String clientId;
	private String hostMasterId;
	private String userId;
	private String signedInUser;
	private String sessionKey;
	private String connectionId;
	
	/**
	 * Updated from sign-in and IM login replies, and fixed to 5.3.6 by initClient. sendCmd reads
	 * it to choose the action number for network-test commands.
	 */
	private String serverVersion = "2.0";
	private String messageSubject;
	private String userAccessList;
	private String groupAccessList;
	private String userList = null;
		
	/**
	 * Last value handed out by nextSequence, which wraps it back to 1 instead of overflowing.
	 */
	private int counter = 0;
	/**
	 * Set by applyMediaHost from the fifth field of a media host line. It becomes -1 when the
	 * matching enabled flag is false or the connection type is HTTP.
	 */
	private int audioDataPort;
	private int videoDataPort;
	private boolean audioEnabled;
	private boolean videoEnabled;

	
	private String osCode = null;
	private String clientVersion = "3.1";
	/**
	 * One of HTTP, DIRECT or SOCKS, chosen in the constructor from codes 100, 200 and 300; any
	 * other code keeps HTTP. Most methods branch on it to choose between a request/response read
	 * and a write followed by a read.
	 */
	private String connectionType = "HTTP";
	private String codebase;
	private String imagePath;
	private String audioUrl;
	private CXNETConnection audioConnection;
	private String videoUrl;
	private CXNETConnection videoConnection;
	private String screenName = null;
	private String recording;
	private boolean applet = false;
	private boolean connected = false;
	private String securityMode;
	/**
	 * Stamped on each packet newPacket builds. setClientAppName changes it, and the media init
	 * packets override it with 122.
	 */
	private int serviceId = 121;
	/**
	 * Proxy authentication mode read by openConnection: NULL or BASIC for HTTP, null for DIRECT,
	 * and names such as PLAIN_AUTH for SOCKS. setProxyAuthentication sets it, so it must run
	 * before setComm to take effect.
	 */
	private String authMode;
	private Properties appMeetings = null;
	private CXC_CommandItem binary = null;
	/**
	 * Items left over from a token sign-in reply. The next refresh_wait command returns them once
	 * and clears the field.
	 */
	private Vector<CXC_CommandItem> pendingCommands = null;
	private volatile boolean sessionReset = false;
	private long lastSendTime = 0;
	private long lastRecvTime = 0;
	private boolean isHost = false;
	private String pilotOption = null;
	/**
	 * Set when a reply has action 310. From then on the send methods return failure, sendCmd
	 * answers NAK and logout does nothing, until setComm clears the flag.
	 */
	private boolean serverDown = false;
	/**
	 * Set when setComm fails with an unexpected exception on a socket connection type. The next
	 * sign-in attempt then reports a timeout instead of sending.
	 */
	private boolean socketTimedOut = false;
	private CxnetParser dataParser = null;
	private boolean unsupportedVersion = false;
	private String appName = null;
	/**
	 * When true, newPacket builds version 1 packets instead of version 3, and sign-in replies no
	 * longer overwrite serverId.
	 */
	private boolean serverIdLocked = false;
	private String serverId = null;
	private String powerWord = null;
	private boolean timeoutHandle = false;
	private boolean webStart = false;
	private boolean virtual = false;
	private boolean vpStarter = false;
	
	private String cachedAudioResult = null;
	private String cachedVideoResult = null;
	private Properties cachedAudioProps = null;
	private CXNETConnection spareConnection = null;
	/**
	 * Reply with action 515 that the refresh_wait reader in sendCmd parks for searchUser, which
	 * polls it from another call. It is volatile so the polling call sees the reader's write.
	 */
	private volatile CxnetParser pendingParser = null;
	/**
	 * Guards main-connection writes made by the general-command branch of sendCmd and by the main
	 * keep-alive, so those two never write at the same time.
	 */
	private Object lock = new Object();
	
	/**
	 * Set by logout and cleared by setComm and the constructor. While it is true, the send
	 * methods, sendCmd, getImage, uploadAddressBook, searchUser and the keep-alive all stop early.
	 */
	private volatile boolean loggedOut;
			
	private final String defaultPort = "8080";
	
	public CXSConnection(int connType) {
		this(false, connType);
	}
	/**
	 * Non-applet instances call Idea.initLib and replace the shared Idea instance. Access lists
	 * start at NONE, recording at NO, proxy auth at NULL and security at NONE, so a caller that
	 * changes security must do so before setComm builds the URLs.
	 */
	public CXSConnection(boolean isApplet, int connType) {
		applet = isApplet;
		loggedOut = false;
		authMode = "NULL";
		securityMode = CXC_SECURITY_ID_NONE;
		if (!isApplet) {
			Idea.initLib();
			idea = new Idea();
			/* check whether user has the idea key or not */
			if (!idea.isValid()) {
				idea = null;
			}
		}
		userAccessList = CXC_ACL_NONE;
		groupAccessList = CXC_ACL_NONE;
		recording = CXC_RECORD_NO;

		/* check connection method */
		if (connType == 100)
			connectionType = "HTTP";
		else if (connType == 200)
			connectionType = "DIRECT";
		else if (connType == 300)
			connectionType = "SOCKS";

		// osCode is sent as os_name in the sign-in and update packets. It is chosen from os.name
		// and, for Solaris, from os.arch; an unknown system gets a single space.
		if ("SunOS".equalsIgnoreCase(osFullName) || "Solaris".equalsIgnoreCase(osFullName)) {
			if ("x86".equalsIgnoreCase(osArch)) {
				osCode = "is27";  // Intel Solaris
			}else {
				osCode = "ss25";  // Sparc
			}
		} else if ("HP-UX".equalsIgnoreCase(osFullName) || "HP_UX".equalsIgnoreCase(osFullName)) {
			osCode = "hp10";     // hp
		} else if (osFullName.startsWith("Windows")) {
			osCode = "mswin";    // windows
		} else if (osFullName.startsWith("Linux")) {
			osCode = "rh62";     // linux
		} else {
			osCode = " ";
		}
	}

	@Override
	public int setComm(String aooServerUrl, String pHost, String pPort) {
		int errorReturned;
		
		// These flags and cached media values are reset on every call, even when already
		// connected, so a new attempt starts without a stale timeout, server-down or logout state.
		this.socketTimedOut = false;
		this.serverDown = false;
		this.loggedOut = false;
		sessionReset = false;
		this.cachedAudioResult = null;
		this.cachedVideoResult = null;
		this.cachedAudioProps = null;
		this.spareConnection = null;
		
		if (connected) {
			errorReturned = 0;
		}else {
			proxyHost = pHost;
			proxyPort = pPort;
			errorReturned = 200;
			try {
				/* build the url for audio and video connection */
				if (!applet) {
					URL url = new URL(aooServerUrl);
					host = url.getHost();
					port = url.getPort();
					filePath = url.getFile();
					aooServerUrl = buildUrl(host, port, 0, filePath, "");
					audioUrl = buildUrl(host, port, 1, filePath, "Audio");
					videoUrl = buildUrl(host, port, 2, filePath, "Video");
				}
				// Web Start and virtual sessions pass false as the connect flag; other sessions
				// pass true.
				if (webStart || virtual)
					mainConnection = openConnection(aooServerUrl, proxyHost, proxyPort, false);
				else
					mainConnection = openConnection(aooServerUrl, proxyHost, proxyPort, true);
				// The old polling packet belongs to the previous session. Sign-in or initClient
				// builds a new one with buildMainGetData.
				dataParser = null;
				connected = true;
				errorReturned = 0;
			}catch (InterruptedException e) {

			}catch (CantReachServerException e) {

			}catch (ProxyAuthFailedException e) {
				errorReturned = 100;
			}catch (MalformedURLException e) {
				errorReturned = 400;
			}catch (Exception e) {
				errorReturned = 900;
				// For socket types a generic failure is treated as a timeout, which the next
				// sign-in reports instead of trying the connection.
				if (connectionType != "HTTP")
					this.socketTimedOut = true;
			}
		}
		return errorReturned;
	}

	/* we need to set commAudio after we set comm because we need the information from it */
	public int setCommAudio(boolean isSecondTime, String newMeetingId, String options) {
		// Needs audioUrl and the proxy settings from setComm, and the session ids from sign-in.
		// Returns the same codes as setComm; 200 remains when the call is interrupted or the
		// server is unreachable.
		int errorReturned = 200;
		try {
			// On a first call the old reference is dropped without closing, so a new connection is
			// opened. A second call reuses the existing one.
			if (!isSecondTime)
				audioConnection = null;
			if (audioConnection == null)
				audioConnection = openConnection(audioUrl, proxyHost, proxyPort, false);
			// Action 509 with service 122 replaces the default service id that newPacket set. A
			// non-empty meeting id or options string overrides the defaults.
			CxnetParser pCxObj = newPacket();
			pCxObj.setActionID(509);
			pCxObj.setServiceID(122);
			if (newMeetingId != null && newMeetingId.length() > 0)
				pCxObj.setTo(newMeetingId);
			if (options != null && options.length() > 0)
				pCxObj.setOptions(options);
			// HTTP sends and reads in one call. On sockets a failed write turns the outgoing
			// packet into an error with code 704. On a second call no reply is read, so the check
			// below sees the written packet itself and succeeds.
			if (connectionType.equals("HTTP")) pCxObj = audioConnection.CXNETRead(pCxObj);
			else {
				if (!audioConnection.CXNETWrite(pCxObj))
					try {pCxObj.setActionID(1); pCxObj.setOptions(704);} catch (Exception e) {}	
				else if (!isSecondTime)
					pCxObj = audioConnection.CXNETRead();
			}
			// Action 1 marks an error reply. Throwing sends control to the generic catch, which
			// sets 900 and lets the cleanup below run.
			if (pCxObj.getActionID() == 1) {
				audioConnection.CXNETClose();
				audioConnection = null;
				LogUtils.println("xxx audio init failed ");
				throw new Exception();
			}else {
				LogUtils.println("--- audio init success ");
				// Registers an action 299 packet on the audio connection. A failure there is
				// swallowed and does not change the result.
				buildAudioGetData();
				errorReturned = 0;
			}
		}catch (InterruptedException e) {

		}catch (CantReachServerException e) {

		}catch (ProxyAuthFailedException e) {
			errorReturned = 100;
		}catch (MalformedURLException e) {
			errorReturned = 400;						
		}catch (Exception e) {
			errorReturned = 900;
		}
		/* any failure drops the audio connection */
		if (errorReturned != 0) {
			if (audioConnection != null) {
				try {
					audioConnection.CXNETClose();
				}catch (Exception ee) {}
			}
			audioConnection = null;
		}
		return errorReturned;
	}

	/* we need to set commVideo after we set comm because we need the information from it */
	public int setCommVideo(boolean isSecondTime, String newMeetingId, String options) {
		// Same steps as setCommAudio, with action 508 on the video connection. On an error reply
		// the connection is closed by the cleanup after the catch rather than inside the try.
		int errorReturned = 200;
		try {
			if (!isSecondTime)
				videoConnection = null;
			if (videoConnection == null)
				videoConnection = openConnection(videoUrl, proxyHost, proxyPort, false);
			CxnetParser pCxObj = newPacket();			
			pCxObj.setActionID(508);
			pCxObj.setServiceID(122);
			if (newMeetingId != null && newMeetingId.length() > 0)
				pCxObj.setTo(newMeetingId);
			if (options != null && options.length() > 0)
				pCxObj.setOptions(options);
			if (connectionType.equals("HTTP")) pCxObj = videoConnection.CXNETRead(pCxObj);
			else {
				if (!videoConnection.CXNETWrite(pCxObj))
					try {pCxObj.setActionID(1); pCxObj.setOptions(704);} catch (Exception e) {}	
				else if (!isSecondTime)
					pCxObj = videoConnection.CXNETRead(); 
			}

			/* if pCxObj has an error occured */
			if (pCxObj.getActionID() == 1) {
				LogUtils.println("xxx video init failed ");
				throw new Exception();
			}else {
				LogUtils.println("--- video init success ");
				buildVideoGetData();
				errorReturned = 0;
			}
		}catch (InterruptedException e) {

		}catch (CantReachServerException e) {

		}catch (ProxyAuthFailedException e) {
			errorReturned = 100;			
		}catch (MalformedURLException e) {
			errorReturned = 400;						
		}catch (Exception e) {
			errorReturned = 900;
		}
		/* any failure drops the video connection */
		if (errorReturned != 0) {
			if (videoConnection != null) {
				try {
					videoConnection.CXNETClose();
				}catch (Exception ee) {}
			}
			videoConnection = null;
		}
		return errorReturned;
	}

	String buildUrl(String host, int port, int portOffSet, String filePath, String urlPath) {
		if (securityMode.equals(CXC_SECURITY_ID_SSL)) {
			if (connectionType == "HTTP") {
				return "https://" + host + filePath + urlPath;
			}else {
				return "https://" + host + ":" + Integer.toString(port + portOffSet) + filePath + urlPath;
			}
		}else {
			if (connectionType == "HTTP") {
				if (port > 0)
					return "http://" + host + ":" + Integer.toString(port) + filePath + urlPath;
				else
					return "http://" + host + filePath + urlPath;
			}else {
				return "http://" + host + ":" + Integer.toString(port + portOffSet) + filePath + urlPath;
			}
		}
	}

	/**
	 * HTTP connections go through the given proxy host and port with NULL or BASIC auth, and
	 * DIRECT connects to the URL itself. SOCKS splits the host and port out of the URL and needs
	 * pPort to parse as an integer, so a null or non-numeric proxy port throws. Exceptions
	 * propagate so the set* methods can map them to error codes.
	 */
	CXNETConnection openConnection(String mainUrl, String pHost, String pPort, boolean now)
			throws Exception {
		CXNETConnection con = null;
		if (connectionType == "HTTP") {
			if (authMode.equals("NULL")) {
				con = new CXNETConnection(pHost, pPort, mainUrl, "NULL", applet, webStart);
				con.setNullAuth();
			}else {
				con = new CXNETConnection(pHost, pPort, mainUrl, "BASIC", applet, webStart);
				con.setBasicAuth(proxyUser, proxyPasswd);
			}
			con.CXNETConnect(now);
			// Only HTTP connections get the timeout-handle setting here; logout sets it on every
			// connection it writes to.
			con.setTimeoutHandle(timeoutHandle);
		}else if (connectionType == "DIRECT") {
			con = new CXNETConnection(mainUrl);
			con.setNullAuth();
			con.CXNETConnect(now);

		}else if (connectionType == "SOCKS") {
			URL url = new URL(mainUrl);
			String host = url.getHost();
			int port = url.getPort();
			con = new CXNETConnection(pHost, Integer.parseInt(pPort), host, port, authMode);
			// A null mode calls setNullAuth, PLAIN_AUTH sends the stored proxy credentials and
			// GSS_AUTH uses GSS. Other values, such as NO_AUTH or the initial NULL, call no auth
			// setter and rely on the mode given to the constructor.
			if (authMode == null)
				con.setNullAuth();
			else if (authMode.equals("PLAIN_AUTH"))
				con.setPlainAuth(proxyUser, proxyPasswd);
			else if (authMode.equals("GSS_AUTH"))
				con.setGssAuth();
			con.CXNETConnect(now);
		}
		return con;
	}

	@Override
	public void setRecording(boolean record) {
		if (record)
			recording = CXC_RECORD_YES;
		else
			recording = CXC_RECORD_NO;
	}

	/**
	 * Unknown modes fall back to NONE, the result is always true, and a null mode throws. The mode
	 * must be set before setComm, because buildUrl and newPacket read it.
	 */
	@Override
	public boolean setSecurity(String mode) {
		boolean returnValue = true;	
		if (mode.equals(CXSConnection.CXC_SECURITY_ID_SSL))
			securityMode = CXC_SECURITY_ID_SSL;		
		else if (mode.equals(CXSConnection.CXC_SECURITY_ID_IDEA))
			securityMode = CXC_SECURITY_ID_IDEA;
		else
			securityMode = CXC_SECURITY_ID_NONE;
		return returnValue;
	}

	@Override
	public boolean hasIDEA() {
		return true;
	}

	/**
	 * Credentials are stored only when both values are non-null. Otherwise the mode drops back to
	 * no authentication for the current type and false is returned. Call this before setComm,
	 * because openConnection reads authMode.
	 */
	@Override
	public boolean setProxyAuthentication(String uname, String pwd) {
		boolean returnValue = true;	
		if (uname != null && pwd != null) {
			proxyUser = uname;
			proxyPasswd = pwd;
			if (connectionType == "HTTP")
				authMode = "BASIC";
			else if (connectionType == "DIRECT")
				authMode = null;
			else if (connectionType == "SOCKS")
				authMode = "PLAIN_AUTH";
		}else {
			if (connectionType == "HTTP")
				authMode = "NULL";
			else if (connectionType == "DIRECT")
				authMode = null;
			else if (connectionType == "SOCKS")
				authMode = "NO_AUTH";
			returnValue = false;
		}
		return returnValue;
	}

	@Override
	public void setUserAccessList(String uacl) {
		if (uacl != null)
			userAccessList = uacl;
	}

	@Override
	public void setScreenName(String scrname) {
		if (scrname != null && scrname.length() > 0)
			screenName = scrname;
	}

	@Override
	public void setTimeoutHandle(boolean isOn) {
		timeoutHandle = isOn;
	}

	@Override
	public void setGroupAccessList(String gacl) {
		if (gacl != null)
			groupAccessList = gacl;
	}

	@Override
	public void setWebStart(boolean isstart) {
		webStart = isstart;
	}

	/**
	 * Rebuilds the video URL with another host but with the main port and path, using offset 2. A
	 * null value or the text null leaves the URL unchanged; setAudioIP does the same for audio
	 * with offset 1.
	 */
	@Override
	public void setVideoIP(String videoip) {
		if (videoip != null && !videoip.equalsIgnoreCase("null")) {
			videoUrl = buildUrl(videoip, port, 2, filePath, "Video");
		}
	}

	@Override
	public void setAudioIP(String audioip) {
		if (audioip != null && !audioip.equalsIgnoreCase("null")) {
			audioUrl = buildUrl(audioip, port, 1, filePath, "Audio");
		}
	}

	@Override
	public void setUserName(String username) {
		userName = username;
	}

	@Override
	public void setPassword(String passwd) {
		password = passwd;
	}

	@Override
	public void setServerId(String servid) {
		serverId = servid;
	}

	@Override
	public void setClientId(String clientid) {
		clientId = clientid;
	}

	@Override
	public void setPilotOpt(String pilotOpt) {
		pilotOption = pilotOpt;
	}

	@Override
	public void setMeetingId(String mid) {
		meetingId = mid;
	}

	@Override
	public void setVirtual(boolean virtual) {
		this.virtual = virtual;
	}

	/**
	 * Sends a first sign-in packet and returns the reply Properties, with a NAK key on any
	 * failure. Client and meeting ids are cleared first so newPacket sends blank from and to
	 * fields. On success it keeps serverid, cx_sid, the media hosts and the server version, then
	 * clears the other session fields so a later signIn starts clean.
	 */
	@Override
	public Properties preSignIn(String username, String passwd, boolean isHost) {
		Properties prop = null;
		String str = null;
		
		if (username == null || passwd == null) {
			prop = new Properties();
			prop.put("NAK", "CXC_ERROR_PROPERTY");
			return prop;
		}
		userName = username;
		password = passwd;
		this.isHost = isHost;
		clientId = null;
		if (!virtual)
			meetingId = null;
		screenName = null;
		try {
			prop = sendSignInRequest();
			// A null result from sendSignInRequest means the connection itself failed; it is
			// reported as error string 705.
			if (prop == null) {
				prop = new Properties();
				prop.put("NAK", CXSError.getErrorString(705));
			}

			if (prop.get("NAK") == null) { /* No Error */
				serverVersion = "2.1";
				/* try to get necessary information while the connection is established */
				try {
					serverId = prop.getProperty("serverid");
					clientId = prop.getProperty("cx_sid");
					// Only the presence of unsupport_version matters. When it is set, updateSignIn
					// refuses all later attempts.
					unsupportedVersion = (prop.getProperty("unsupport_version") == null ? false : true);
					str = prop.getProperty("audio-ip");
					if (str != null && !str.equalsIgnoreCase("null") && str.length() > 0)
						audioUrl = buildUrl(prop.getProperty("audio-ip"), port, 1, filePath, "Audio");
					str = prop.getProperty("video-ip");
					if (str != null && !str.equalsIgnoreCase("null") && str.length() > 0)
						videoUrl = buildUrl(prop.getProperty("video-ip"), port, 2, filePath, "Video");
					// Falls back to 2.3 when the reply has no CX_SERVER_VERSION, overwriting the
					// 2.1 set just above and inside sendSignInRequest.
					serverVersion = prop.getProperty("CX_SERVER_VERSION", "2.3");
				}catch (Exception e) {
					prop = new Properties();
					prop.put("NAK", "CXC_ERROR_RETURN");
				}
				if (!virtual)
					meetingId = null;
				signedInUser = null;
				userId = null;
				subject = null;
				hostMasterId = null;
				imagePath = null;
				userList = null;
			}
		}catch (Exception e) {
			e.printStackTrace();
			prop = new Properties();
			prop.put("NAK", "CXC_ERROR_RETURN");
		}
		return prop;
	}
	
	
	/**
	 * private sendSignInRequest
	 * @return Properties, null if failed
	 */
	private Properties sendSignInRequest() {
		// Returns the reply options as Properties with serverid and cx_sid added, Properties with
		// a NAK key for packet or server errors, or null when the connection gave no reply.
		CxnetParser outObj = null;
		CxnetParser retObj = null;
		Properties prop = null;
		try {
			outObj = newPacket();
		}catch (Exception e) {
			LogUtils.println("Failed to build blank package ...");
			prop = new Properties();
			if (e.getMessage() == null) {
				prop.put("NAK", "Unexpected error happened");
				return prop;
			}
			prop.put("NAK", e.getMessage());
			return prop;
		}
		try {
			// With no security, the crypto id is raised from newPacket's 0 to 1 for this packet
			// only.
			if (securityMode.equals(CXC_SECURITY_ID_NONE))
				outObj.setCryptoID(1);
			// Hosts use action 512 when virtual and 504 otherwise. Guests use 505 and also carry
			// their name and status 4 as data.
			if (isHost) {
				if (virtual) {
					outObj.setActionID(512);
				}else {
					outObj.setActionID(504);
				}
			}else {
				outObj.setActionID(505);
				Properties guestprop = new Properties();
				guestprop.put("CX_UNAME", userName);
				guestprop.put("CX_STATUS", Integer.toString(4));
				outObj.setData(guestprop);
			}
			Properties options = new Properties();
			options.put("CX_UNAME", userName);
			options.put("CX_PASSWD", password);
			options.put("os_name", osCode);
			options.put("os_name2", osFullName);
			options.put("os_arch", osArch);
			options.put("os_version", osVersion);
			options.put("jre_version", javaVersion);
			options.put("current_version", clientVersion);
			outObj.setOptions(options);
		}catch (Exception e) {
			prop = new Properties();
			prop.put("NAK", "Unexpected error happened");
			return prop;
		}

		// On HTTP a missing reply marks the session disconnected, so the next setComm reopens the
		// main connection.
		if (connectionType.equals("HTTP")) {
			retObj = mainConnection.CXNETRead(outObj);
			if (retObj == null) {
				connected = false;
				return null;
			}
		}else if (connectionType.equals("DIRECT") || connectionType.equals("SOCKS")) {
			// A timeout flagged by setComm is reported once and cleared, without sending anything.
			if (this.socketTimedOut) {
				this.socketTimedOut = false;
				connected = false;
				prop = new Properties();
				prop.put("NAK", "Socket timed out, please try again...");
				return prop;
			}else if (!mainConnection.CXNETWrite(outObj)) {
				retObj = outObj;
				try {
					retObj.setActionID(1);
					retObj.setOptions(704);
				}catch (Exception e) {

				}
			}else {
				retObj = mainConnection.CXNETRead();
			}
			// A missing socket reply makes the main connection reconnect before null is returned;
			// reconnect errors are ignored.
			if (retObj == null) {
				try {
					mainConnection.CXNETClose();
					mainConnection.CXNETConnect();
				}catch (Exception e) {

				}
				return null;
			}
		}
		serverVersion = "2.1";

		try {
			// An error reply gives its mapped error text when its code is positive, and the
			// generic CXC_ERROR_RETURN otherwise.
			if (retObj.getActionID() == 1) {
				LogUtils.println(" actionID is set to ERROR");
				prop = new Properties();
				if (retObj.getIntOptions() > 0)
					prop.put("NAK", CXSError.getErrorString(retObj.getIntOptions()));
				else
					prop.put("NAK", "CXC_ERROR_RETURN");
			}else {
				try {
					prop = retObj.getPropOptions();
					prop.put("serverid", retObj.getServerID());
					prop.put("cx_sid", retObj.getStgFrom());
				}catch (Exception e) {
					prop = new Properties();
					prop.put("NAK", "CXC_ERROR_RETURN");
				}
			}
		}catch (Exception e) {
			prop = new Properties();
			prop.put("NAK", "CXC_ERROR_RETURN");
		}
		return prop;
	}

	/**
	 * Hosts go to hostSignIn with subject as the meeting subject. Guests without a subject sign in
	 * by password and get the meeting list, and guests with a subject use it as the meeting id for
	 * signInWithToken. Success returns the meeting id or list; failures return a CXC_ERROR code or
	 * text starting with NAK.
	 */
	@Override
	public String signIn(String username, String passwd, String subject, boolean isHost) {
		this.isHost = isHost;
		userName = username;
		password = passwd;
		String retval;
		if (isHost)
			retval = hostSignIn(username, passwd, subject);
		else if (subject == null)
			retval = signInWithPassword(username, passwd);
		else
			retval = signInWithToken(subject);
		return retval;
	}

	/**
	 * Same dispatch as signIn, but refused with a NAK message once preSignIn has seen
	 * unsupport_version.
	 */
	@Override
	public String updateSignIn(String username, String passwd, String subject, boolean isHost) {
		String retval;
		if (unsupportedVersion) {
			retval = "NAKYou have to download to upgrade. \nThis version won't be supported any more.";
			return retval;
		}
		userName = username;
		password = passwd;
		this.isHost = isHost;
		if (isHost)
			retval = hostSignIn(username, passwd, subject);
		else if (subject == null)
			retval = signInWithPassword(username, passwd);
		else
			retval = signInWithToken(subject);
		return retval;
	}

	/**
	 * Virtual hosts may pass a null password. Sends action 401, or 510 when virtual, with the
	 * credentials as options and the subject, access lists, host count 1 and Web Start flag as
	 * data. It then stores the session that the reply describes.
	 */
	private String hostSignIn(String username, String password, String meetingSubject) {
		if (!virtual) {
			if (username == null || password == null || meetingSubject == null) {
				return "CXC_ERROR_PROPERTY";
			}
		}else {
			if (username == null || meetingSubject == null) {
				return "CXC_ERROR_PROPERTY";
			}
		}
		this.userName = username;
		this.password = password;
		messageSubject = meetingSubject;
		// An empty subject is sent as No Subject.
		if (messageSubject != null && messageSubject.length() == 0) {
			messageSubject = "No Subject";
		}
		if (!virtual)
			meetingId = null;

		CxnetParser outObj = null;
		CxnetParser retObj = null;

		try {
			outObj = newPacket();
		}catch (Exception e) {
			LogUtils.println("Failed to build blank package ...");
			if (e.getMessage() == null)
				return "NAK" + "Unexpected error happened";
			else
				return "NAK" + e.getMessage();
		}

		try {
			if (securityMode.equals(CXC_SECURITY_ID_NONE))
				outObj.setCryptoID(1);
			if (!virtual)
				outObj.setActionID(401);
			else
				outObj.setActionID(510);
			Properties usrProp = new Properties();
			usrProp.put("CX_UNAME", userName);
			usrProp.put("CX_PASSWD", this.password);
			outObj.setOptions(usrProp);

			Properties properties = new Properties();
			properties.put("CX_UNAME", userName);
			properties.put("CX_MSUBJECT", messageSubject);
			properties.put("CX_USER_ACL", userAccessList);
			properties.put("CX_GROUP_ACL", groupAccessList);
			properties.put("CX_HOSTINNUM", "1");
			properties.put("CX_WEBACC", (webStart ? "true" : "false"));
			outObj.setData(properties);

		}catch (Exception e) {
			return "NAKUnexpected error happened";
		}

		// A socket flagged as timed out is not used; the resulting null reply is reported below.
		if (connectionType.equals("HTTP")) {
			retObj = mainConnection.CXNETRead(outObj);
		}else if (connectionType.equals("DIRECT") || connectionType.equals("SOCKS")) {
			if (this.socketTimedOut) {
				retObj = null;
			}else if (!mainConnection.CXNETWrite(outObj)) {
				retObj = outObj;
				try {
					retObj.setActionID(1);
					retObj.setOptions(704);
				}catch (Exception e) {}
			}else {
				retObj = mainConnection.CXNETRead();
			}
		}

		// Action 1 returns NAK with the mapped error, or CXC_ERROR_RETURN without the NAK prefix
		// when the code is zero. Action 409 saves the client id and returns the reply data as it
		// is. Any action other than 401, 504, 510 or 512 is treated as an error.
		try {
			if (retObj != null) {
				if (retObj.getActionID() == 1) {
					String str = null;
					if (retObj.getIntOptions() > 0)
						str = "NAK" + CXSError.getErrorString(retObj.getIntOptions());
					else
						str = "CXC_ERROR_RETURN";
					return str;
				}else if (retObj.getActionID() == 409) {
					clientId = retObj.getStgFrom();
					if (retObj.getDl() == 0) {
						return "CXC_ERROR_RETURN";
					}
					return retObj.getStgData();
				}else if (retObj.getActionID() != 401
						&& retObj.getActionID() != 504
						&& retObj.getActionID() != 510
						&& retObj.getActionID() != 512) {
					return "CXC_ERROR_RETURN";
				}
				// The server id is taken unless it is locked. All session fields are cleared
				// before the reply fills them, so a partial reply leaves nulls that the check
				// below catches.
				if (!serverIdLocked) {
					serverId = retObj.getServerID();
				}
				clientId = null;
				meetingId = null;
				signedInUser = null;
				userId = null;
				subject = null;
				hostMasterId = null;
				imagePath = null;
				userList = null;
			}else {
				LogUtils.println(" return parser is null");
				// HTTP marks the session disconnected. Only DIRECT with the timeout flag set
				// clears the flag and reports a timeout; every other case returns
				// CXC_ERROR_NULLMSG.
				if (connectionType.equals("HTTP")) {
					connected = false;	
				}
				if (connectionType.equals("DIRECT") && this.socketTimedOut) {
					connected = false;
					this.socketTimedOut = false;
					return "NAKSocket timed out, please try again...";
				}else {
					return "CXC_ERROR_NULLMSG";					
				}
			}

		}catch (Exception e) {
			return "CXC_ERROR_RETURN";
		}

		/* extract the session info from retObj */
		try {
			clientId = retObj.getStgFrom();
			meetingId = retObj.getStgTo();
			signedInUser = userName;
			Properties prop = retObj.getPropData();
			userId = prop.getProperty("CX_UID");
			subject = prop.getProperty("CX_MSUBJECT", messageSubject);
			imagePath = prop.getProperty("CX_IMAGEPATH");
			// hostMasterId has the form pluto|meeting|user[:screen]|uid|. For meeting M7, user u,
			// screen S and uid 42 it is pluto|M7|u:S|42|, or pluto|M7|u|42| without a screen name.
			if (screenName == null) {
				hostMasterId = "pluto" + "|" + meetingId + "|" + signedInUser + "|" + userId
						+ "|";
			}else {
				hostMasterId = "pluto" + "|" + meetingId + "|" + signedInUser + ":" + screenName
						+ "|" + userId + "|";
			}
			userList = prop.getProperty("USERLIST");
			pilotOption = prop.getProperty("CX_PILOTOPTION");
			powerWord = prop.getProperty("CX_PASSWD");
		}catch (Exception e) {
			return "CXC_ERROR_RETURN";
		}

		// Every session field, including imagePath, must be present. The connection id uses the
		// same layout as hostMasterId, and the main polling packet is registered before the
		// meeting id is returned.
		try {
			if (clientId == null || meetingId == null || signedInUser == null || userId == null
					|| subject == null || hostMasterId == null || imagePath == null) {
				return "CXC_ERROR_RETURN";
			}else {
				if (screenName != null) {
					connectionId = "pluto" + "|" + meetingId + "|" + signedInUser + ":"
							+ screenName + "|" + userId + "|";
				}else {
					connectionId = "pluto" + "|" + meetingId + "|" + signedInUser + "|"
							+ userId + "|";
				}
				dataParser = buildMainGetData();
				return meetingId;
			}
		}catch (Exception e) {

		}
		return "CXC_ERROR_RETURN";
	}

	/**
	 * Guest sign-in with action 402: the credentials go as options, and the name and status 4 go
	 * as data. On success it returns the CX_MEETINGLIST property, which is null if the reply lacks
	 * it, and keeps the client id, server id and pilot option. No meeting is joined, so the
	 * meeting id stays null.
	 */
	private String signInWithPassword(String username, String password) {
		String retval;
		CxnetParser outObj = null;
		CxnetParser retObj = null;

		if (username == null || password == null) {
			retval = "CXC_ERROR_PROPERTY";
			return retval;
		} else {
			this.userName = username;
			this.password = password;
		}
		meetingId = null;

		try {
			outObj = newPacket();
		}catch (Exception e) {
			LogUtils.println("Failed to build blank package ...");
			if (e.getMessage() == null)
				return "NAK" + "Unexpected error happened";
			else
				return "NAK" + e.getMessage();
		}

		try {
			if (securityMode.equals(CXC_SECURITY_ID_NONE))
				outObj.setCryptoID(1); 
			outObj.setActionID(402);  
			Properties propObj = new Properties();
			propObj.put("CX_UNAME", this.userName);
			propObj.put("CX_PASSWD", this.password);
			outObj.setOptions(propObj);
			Properties properties = new Properties();
			properties.put("CX_UNAME", this.userName);
			properties.put("CX_STATUS", Integer.toString(4));
			outObj.setData(properties);
		}catch (Exception e) {
			return "NAKUnexpected error happened";
		}

		if (connectionType.equals("HTTP")) {
			retObj = mainConnection.CXNETRead(outObj);
		}else if (connectionType.equals("DIRECT") || connectionType.equals("SOCKS")) {
			if (this.socketTimedOut) {
				retObj = null;
			}else if (!mainConnection.CXNETWrite(outObj)) {
				retObj = outObj;
				try {
					retObj.setActionID(1);
					retObj.setOptions(704);
				}catch (Exception e) {
				}
			}else {
				retObj = mainConnection.CXNETRead();
			}

		}
		// Default result when reading the reply throws.
		retval = "CXC_ERROR_RETURN";
		try {
			if (retObj != null) {
				// An error reply with code zero returns the bare text NAK here, unlike the host
				// path.
				if (retObj.getActionID() == 1) {
					if (retObj.getIntOptions() > 0)
						retval = "NAK" + CXSError.getErrorString(retObj.getIntOptions());
					else
						retval = "NAK";
				}else {
					if (!serverIdLocked) {
						serverId = retObj.getServerID();
					}
					clientId = retObj.getStgFrom();
					// A reply with empty data carries no meeting list.
					if (retObj.getDl() == 0) {
						retval = "CXC_ERROR_RETURN";
					}else {
						Properties propObj = retObj.getPropData();
						pilotOption = propObj.getProperty("CX_PILOTOPTION");
						retval = propObj.getProperty("CX_MEETINGLIST");
					}
				}
			}else {
				LogUtils.println(" return parser is null");
				if (connectionType.equals("HTTP")) {
					connected = false;
				}
				if (connectionType.equals("DIRECT") && this.socketTimedOut) {
					this.socketTimedOut = false;
					connected = false;
					retval = "NAKSocket timed out, please try again...";
				}else {
					retval = "CXC_ERROR_NULLMSG";
				}
				
			}
		}catch (Exception e) {
			
		}
		return retval;
	}

	/**
	 * Joins meeting mid as a guest with action 406, sending the stored user name, optional screen
	 * name, status 4, pilot option and Web Start flag. mid becomes the packet's destination, and
	 * no credentials are sent.
	 */
	private String signInWithToken(String mid) {
		String retval;
		CxnetParser outObj = null;
		CxnetParser retObj = null;
		if (mid == null) {
			retval = "CXC_ERROR_PROPERTY";
			return retval;
		}

		try {
			outObj = newPacket();
			outObj.setTo(mid);
		}catch (Exception e) {
			LogUtils.println("Failed to build blank package ...");
			if (e.getMessage() == null)
				return "NAK" + "Unexpected error happened";
			else
				return "NAK" + e.getMessage();
		}

		try {
			outObj.setActionID(406);
			Properties options = new Properties();
			options.put("CX_UNAME", this.userName);
			if (screenName != null)
				options.put("CX_SCREEN_NAME", screenName);
			options.put("CX_STATUS", Integer.toString(4));
			options.put("CX_PILOTOPTION", pilotOption);
			options.put("CX_WEBACC", (webStart ? "true" : "false"));
			outObj.setData(options);
		}catch (Exception e) {
			return "NAKUnexpected error happened";
		}

		if (connectionType.equals("HTTP")) {
			retObj = mainConnection.CXNETRead(outObj);
		}else if (connectionType.equals("DIRECT") || connectionType.equals("SOCKS")) {
			if (!mainConnection.CXNETWrite(outObj)) {
				retObj = outObj;
				try {
					retObj.setActionID(1);
					retObj.setOptions(704);
				}catch (Exception e) {

				}
			}else {
				retObj = mainConnection.CXNETRead();
			}
		}
		if (retObj == null)
			retval = "CXC_ERROR_NULLMSG";
		else {
			retval = "CXC_ERROR_RETURN";
			try {
				if (retObj.getActionID() == 1) {
					if (retObj.getIntOptions() > 0)
						retval = "NAK" + CXSError.getErrorString(retObj.getIntOptions());
					else
						retval = "CXC_ERROR_RETURN";
					return retval;
				}
			}catch (Exception e) {
				return retval;
			}

			/* if there is no error then try to get and process data */
			meetingId = null;
			signedInUser = null;
			userId = null;
			subject = null;
			hostMasterId = null;
			imagePath = null;
			userList = null;
			try {
				meetingId = retObj.getStgTo();
				signedInUser = userName;
				// The reply is split into command items. Element 0 is ACK, and element 1 must hold
				// a Properties text with the session data, which is removed after loading. The
				// remaining items stay in pendingCommands for the next refresh_wait. A reply with
				// only the ACK item makes elementAt(1) throw, which ends in CXC_ERROR_RETURN.
				pendingCommands = toCommandItems(retObj);
				CXC_CommandItem item = pendingCommands.elementAt(1);
				if (item.getLength() <= 0)
					throw new Exception("get null data ....");
				else {
					Properties info = null;
					try {
						ByteArrayInputStream in = new ByteArrayInputStream(item.getDataBuf(), item.getOffset(),
								item.getLength());
						info = new Properties();
						info.load(in);
						pendingCommands.removeElementAt(1);
					}catch (Exception e) {
						throw new Exception("Error in getting Properties ....");
					}
					userId = info.getProperty("CX_UID");
					subject = info.getProperty("CX_MSUBJECT", messageSubject);
					imagePath = info.getProperty("CX_IMAGEPATH");
					hostMasterId = info.getProperty("HOSTMASTERID");
					userList = info.getProperty("USERLIST");
				}
			}catch (Exception e) {
				return retval;
			}

			try {
				// Unlike the host path, this one also requires HOSTMASTERID and USERLIST, and it
				// takes the host master id from the reply instead of building it.
				if (meetingId == null || signedInUser == null || userId == null || subject == null
						|| hostMasterId == null || userList == null || imagePath == null)
					retval = "CXC_ERROR_RETURN";
				else {
					if (screenName != null) {
						connectionId = "pluto" + "|" + meetingId + "|" + signedInUser + ":"
								+ screenName + "|" + userId + "|";
					}else {
						connectionId = "pluto" + "|" + meetingId + "|" + signedInUser + "|"
								+ userId + "|";
					}
					dataParser = buildMainGetData();
					retval = meetingId;
				}
			}catch (Exception e) {
				retval = "CXC_ERROR_RETURN";
			}
		}

		return retval;
	}

	/**
	 * Hosts a scheduled meeting: it sends action 401 to meeting mid with host count 2, using the
	 * user name and password stored by an earlier sign-in. The reply is handled like hostSignIn's,
	 * with hostMasterId built locally, and the meeting id is returned on success. An exception
	 * while reading the reply leaves CXC_ERROR_RETURN.
	 */
	@Override
	public String scheduleSignIn(String mid, String meetingSubject) {
		String retval;
		this.messageSubject = meetingSubject;
		if (messageSubject != null && messageSubject.length() == 0)
			messageSubject = "No Subject";
		CxnetParser outObj = null;
		CxnetParser retObj = null;
		try {
			outObj = newPacket();
			if (mid != null)
				outObj.setTo(mid);
			if (outObj == null)
				return "NAK" + "Unexpected error happened";
		}catch (Exception e) {
			if (e.getMessage() == null)
				return "NAK" + "Unexpected error happened";
			else
				return "NAK" + e.getMessage();
		}
		try {
			outObj.setActionID(401);
			Properties props = new Properties();
			props.put("CX_UNAME", userName);
			props.put("CX_PASSWD", password);
			outObj.setOptions(props);
			Properties props2 = new Properties();
			props2.put("CX_UNAME", userName);
			props2.put("CX_MSUBJECT", messageSubject);
			props2.put("CX_USER_ACL", userAccessList);
			props2.put("CX_GROUP_ACL", groupAccessList);
			props2.put("CX_HOSTINNUM", "2");
			outObj.setData(props2);
		}catch (Exception e) {
			return "NAKUnexpected error happened";
		}

		if (connectionType.equals("HTTP"))
			retObj = mainConnection.CXNETRead(outObj);
		else if (connectionType.equals("DIRECT") || connectionType.equals("SOCKS")) {
			if (!mainConnection.CXNETWrite(outObj)) {
				retObj = outObj;
				try {
					retObj.setActionID(1);
					retObj.setOptions(704);
				}catch (Exception e) {}
			}else {
				retObj = mainConnection.CXNETRead();
			}
		}
		if (retObj == null) {
			retval = "CXC_ERROR_NULLMSG";
		}else {
			retval = "CXC_ERROR_RETURN";
			try {
				if (retObj.getActionID() == 1) {
					if (retObj.getIntOptions() > 0)
						retval = "NAK" + CXSError.getErrorString(retObj.getIntOptions());
					else
						retval = "CXC_ERROR_RETURN";
					return retval;
				}
			}catch (Exception e) {
				return retval;
			}
			clientId = null;
			meetingId = null;
			signedInUser = null;
			userId = null;
			subject = null;
			hostMasterId = null;
			imagePath = null;
			userList = null;
			try {
				clientId = retObj.getStgFrom();
				meetingId = retObj.getStgTo();
				signedInUser = userName;
				Properties propObj = retObj.getPropData();
				userId = propObj.getProperty("CX_UID");
				subject = propObj.getProperty("CX_MSUBJECT", messageSubject);
				imagePath = propObj.getProperty("CX_IMAGEPATH");
				pilotOption = propObj.getProperty("CX_PILOTOPTION");
				powerWord = propObj.getProperty("CX_PASSWD");
				if (!serverIdLocked) {
					serverId = retObj.getServerID();
				}
				if (screenName != null)
					hostMasterId = "pluto" + "|" + meetingId + "|" + signedInUser + ":"
							+ screenName + "|" + userId + "|";
				else
					hostMasterId = "pluto" + "|" + meetingId + "|" + signedInUser + "|"
							+ userId + "|";
				if (clientId == null || meetingId == null || signedInUser == null || userId == null
						|| subject == null || hostMasterId == null || imagePath == null) {
					retval = "CXC_ERROR_RETURN";
				}else {
					if (screenName != null) {
						connectionId = "pluto" + "|" + meetingId + "|" + signedInUser + ":"
								+ screenName + "|" + userId + "|";
					}else {
						connectionId = "pluto" + "|" + meetingId + "|" + signedInUser + "|"
								+ userId + "|";
					}
					dataParser = buildMainGetData();
					retval = meetingId;
				}
			}catch (Exception e) {

			}

		}

		return retval;
	}

	/**
	 * Wraps the bytes in an action 413 packet on the video connection, adding CX_DSTID and CX_MID
	 * options only when they are given. HTTP uses the video write call and sockets use the plain
	 * write. Returns false when logged out, when the server is down, or when anything throws,
	 * including when no video connection exists.
	 */
	@Override
	public boolean sendVideoData(byte[] data, int begin, int length, String slaveId, String options) {
		boolean retval = false;
		if (loggedOut) {
			return retval;
		}
		if (serverDown) {
			return retval;
		}
		try {
			CxnetParser obj = newPacket();
			obj.setActionID(413);
			obj.setData(data, begin, length);
			if (slaveId != null || options != null) {
				Properties prop = new Properties();
				if (slaveId != null)
					prop.put("CX_DSTID", slaveId);
				if (options != null)
					prop.put("CX_MID", options);
				obj.setOptions(prop);
			}
			if (connectionType == "HTTP")
				retval = videoConnection.CXNETWriteVideo(obj);
			else
				retval = videoConnection.CXNETWrite(obj);
		}catch (Exception e) {}
		return retval;
	}

	/**
	 * Hands the raw buffer and length to the audio connection without building a packet. Returns
	 * false when there is no audio connection.
	 */
	public boolean sendTalkbackData(byte[] data, int begin, int length) {
		if (loggedOut) {
			return false;
		}
		if (serverDown) {
			return false;
		}
		if (audioConnection != null) 
			return audioConnection.CXNETWriteTalkback(data, length);		
		return false;
	}
	
	/**
	 * Same as sendVideoData, but with action 414 on the audio connection and only a CX_DSTID
	 * option.
	 */
	@Override
	public boolean sendAudioData(byte[] data, int begin, int length, String slaveId) {
		boolean retval = false;
		if (loggedOut) {
			return retval;
		}
		if (serverDown) {
			return retval;
		}
		try {
			CxnetParser obj = newPacket();
			obj.setActionID(414);
			obj.setData(data, begin, length);
			if (slaveId != null) {
				Properties prop = new Properties();
				prop.put("CX_DSTID", slaveId);
				obj.setOptions(prop);
			}
			if (connectionType == "HTTP")
				retval = audioConnection.CXNETWriteAudio(obj);
			else
				retval = audioConnection.CXNETWrite(obj);
		}catch (Exception e) {}
		return retval;
	}

	/**
	 * Same pattern with action 410 on the main connection; HTTP uses the binary write call.
	 */
	@Override
	public boolean sendBinData(byte[] data, int begin, int length, String slaveId) {
		boolean retval = false;
		if (loggedOut) {
			return retval;
		}
		if (serverDown) {
			return retval;
		}
		try {
			CxnetParser obj = newPacket();
			obj.setActionID(410);
			obj.setData(data, begin, length);
			if (slaveId != null) {
				Properties prop = new Properties();
				prop.put("CX_DSTID", slaveId);
				obj.setOptions(prop);
			}
			if (connectionType == "HTTP")
				retval = mainConnection.CXNETWriteBin(obj);
			else
				retval = mainConnection.CXNETWrite(obj);
		}catch (Exception e) {
			LogUtils.println("send binary failed");	 
		}
		return retval;
	}

	/**
	 * Dispatches on the command prefix. The refresh commands read the next incoming data,
	 * reload-meetinglist asks for the meeting list, and acl-append sends an access list; anything
	 * else is written as a command. The result starts with ACK or NAK, and a logged-out state, a
	 * server-down state or a null command gets a lone NAK.
	 */
	@Override
	public Vector<CXC_CommandItem> sendCmd(String cmdStr, String slaveId) {
		Vector<CXC_CommandItem> returnVec = null;
		LogUtils.println("CMD -> " + cmdStr + ", " + slaveId);
		if (loggedOut) {
			return ackResponse("NAK");
		}
		if (this.serverDown) {
			return ackResponse("NAK");
		}
		if (cmdStr == null) {
			return ackResponse("NAK");
		}
		try {
			// Order matters: items left from a token sign-in are returned first, then a one-time
			// pilot-option message, and only then is the connection read. For meeting M7 the
			// message is pilot-option|pluto|M7|system|-1|1|, returned after an ACK item.
			if (cmdStr.startsWith("refresh_wait")) {
				// if we have pending commands, return
				if (pendingCommands != null) {
					returnVec = pendingCommands;
					pendingCommands = null;
				}else if (this.pilotOption != null) {
					StringBuffer sb = new StringBuffer("pilot-option|");
					sb.append("pluto");
					sb.append("|");
					sb.append(meetingId);
					sb.append("|");
					sb.append("system");
					sb.append("|-1|1|");
					returnVec = ackResponse(sb.toString());
					pilotOption = null;
				}else if (connectionType.equals("HTTP")) {
					// HTTP polls with a fresh header packet. Action 400 ends the multi-read and
					// answers ACK, 257 answers ACK, and other actions become command items. No
					// reply closes the multi-read and answers NAK.
					CxnetParser retObj = mainConnection.CXNETMultiRead(newPacket());
					if (retObj != null) {
						if (retObj.getActionID() == 400) {
							mainConnection.CXNETMultiReadClose();
							returnVec = ackResponse("ACK");
						}else if (retObj.getActionID() == 257) {
							returnVec = ackResponse("ACK");
						}else {
							returnVec = toCommandItems(retObj);
						}
					}else { /* something strange happened in this connection, close it */
						mainConnection.CXNETMultiReadClose();
						returnVec = ackResponse("NAK");
					}
				}else {
					// Socket mode reads the next packet. Action 515 is a search reply, which is
					// parked in pendingParser for searchUser instead of being returned.
					CxnetParser retObj = mainConnection.CXNETRead();
					if (retObj != null) {
						if (retObj.getActionID() == 257) {
							returnVec = ackResponse("ACK");
							LogUtils.println("=====1=====");
						}else if (retObj.getActionID() == 515) {
							LogUtils.println("=====2=====");
							pendingParser = retObj;
							returnVec = ackResponse("ACK");
						}else {
							returnVec = toCommandItems(retObj);	
							LogUtils.println("=====3=====");
						}
					}else {
						LogUtils.println("=====4=====");
						returnVec = ackResponse("NAK");
					}
				}
			}else if (cmdStr.startsWith("refresh_video")) {
				// Same polling on the video connection; an HTTP null reply gives NAK with a
				// message instead of a bare NAK.
				if (connectionType.equals("HTTP")) {
					CxnetParser outObj = newPacket();
					CxnetParser retObj = videoConnection.CXNETMultiRead(outObj);
					if (retObj != null) {
						if (retObj.getActionID() == 400) {
							videoConnection.CXNETMultiReadClose();
							returnVec = ackResponse("ACK");
						}else if (retObj.getActionID() == 257) {
							returnVec = ackResponse("ACK");
						}else {
							returnVec = toCommandItems(retObj);
						}
					}else {
						videoConnection.CXNETMultiReadClose();
						returnVec = errorResponse("Error when closing connection");
					}
				}else {
					CxnetParser retObj = videoConnection.CXNETRead();
					if (retObj != null) {
						if (retObj.getActionID() == 257) {
							returnVec = ackResponse("ACK");
						}else {
							returnVec = toCommandItems(retObj);	
						}
					}else {
						returnVec = ackResponse("NAK");
					}
				}
			}else if (cmdStr.startsWith("refresh_audio")) {
				if (connectionType.equals("HTTP")) {
					// Unlike the other polls, this one sends a bare CxnetParser rather than a
					// newPacket header.
					CxnetParser outObj = new CxnetParser();
					CxnetParser retObj = audioConnection.CXNETMultiRead(outObj);
					if (retObj != null) {
						if (retObj.getActionID() == 400) {
							audioConnection.CXNETMultiReadClose();
							returnVec = ackResponse("ACK");
						}else if (retObj.getActionID() == 257) {
							returnVec = ackResponse("ACK");
						}else {
							returnVec = toCommandItems(retObj);
						}
					}else {
						audioConnection.CXNETMultiReadClose();
						returnVec = errorResponse("Error when closing connection");
					}
				}else {
					CxnetParser retObj = audioConnection.CXNETRead();
					if (retObj != null) {
						if (retObj.getActionID() == 257) {
							returnVec = ackResponse("ACK");
						}else {
							returnVec = toCommandItems(retObj);	
						}
					}else {
						returnVec = ackResponse("NAK");
					}
				}
			}else if (cmdStr.startsWith("reload-meetinglist")) {
				// Sends action 409 with the user name as data, plus option 1 for hosts. On HTTP a
				// null reply, or any action other than 257, goes through toCommandItems, which
				// turns null into NAK with error 703.
				CxnetParser outObj = newPacket();
				outObj.setActionID(409);
				outObj.setData(userName);
				if (isHost)
					outObj.setOptions(1);
				if (connectionType.equals("HTTP")) {
					CxnetParser retObj = mainConnection.CXNETRead(outObj);
					if (retObj == null || retObj.getActionID() != 257)
						returnVec = toCommandItems(retObj);
					else
						returnVec = ackResponse("ACK");
				}else if (connectionType.equals("DIRECT") || connectionType.equals("SOCKS")) {
					if (!mainConnection.CXNETWrite(outObj)) {
						returnVec = errorResponse(CXSError.getErrorString(704));
					}else {
						CxnetParser retObj = mainConnection.CXNETRead();
						returnVec = toCommandItems(retObj);
					}
				}
			}else if (cmdStr.startsWith("acl-append")) {
				/* the ACL and the count are the last two fields of the command */
				CxnetParser outObj = newPacket();
				outObj.setActionID(507);
				// The ACL is the second-last field and the count is the last. For
				// acl-append|x|u1,u2|3 the four tokens give acl u1,u2 and count 3, while a bare
				// acl-append gives an empty ACL and the count text acl-append. Only the write
				// result is reported; the server's answer arrives later through refresh_wait as
				// action 507.
				int index = 0;
				StringTokenizer tk = new StringTokenizer(cmdStr, "|");
				int size = tk.countTokens();
				String acl = "";
				String temp = "0";
				while (tk.hasMoreTokens()) {
					String tkn = tk.nextToken();
					if (index == size - 2)
						acl = tkn;

					if (index == size - 1)
						temp = tkn;
					index++;
				}
				Properties prop = new Properties();
				prop.put("CX_USER_ACL", acl);
				prop.put("CX_NUM_OF_TEMP", temp);
				prop.put("CX_UNAME", userName);
				outObj.setOptions(prop);

				if (!mainConnection.CXNETWrite(outObj)) {
					returnVec = errorResponse(CXSError.getErrorString(704));
				}else {
					returnVec = ackResponse("ACK");
				}
			}else {
				synchronized (lock) {
					CxnetParser outObj = newPacket();
					outObj.setActionID(411);
					// network-test uses action 513 only when the server version neither starts
					// with 2 nor equals 3.0. Versions 2.1 and 3.0 keep 411, while 5.3.6 from
					// initClient gives 513.
					if (cmdStr.startsWith("network-test") && serverVersion.startsWith("2") == false
							&& serverVersion.equals("3.0") == false)
						outObj.setActionID(513);
					if (slaveId != null) {
						Properties prop = new Properties();
						prop.put("CX_DSTID", slaveId);
						outObj.setOptions(prop);
					}
					outObj.setData(cmdStr);
					if (!mainConnection.CXNETWrite(outObj)) {
						returnVec = errorResponse(CXSError.getErrorString(704));
					}else {
						returnVec = ackResponse("ACK");
					}
				}
			}
		}catch (Exception e) {
			// A null exception message yields a lone NAK, since errorResponse skips a null text.
			returnVec = errorResponse(e.getMessage());
			LogUtils.println("sendcmd() error: " + e.getMessage());
		}
		return returnVec;
	}

	/**
	 * Sends action 503 with the platform and client version. A 503 reply becomes ACK plus a type-2
	 * data item, an error reply becomes NAK with its text or a lone NAK, and no reply becomes NAK
	 * with CXC_ERROR_NULLMSG.
	 */
	@Override
	public Vector<CXC_CommandItem> updateDownload() {
		CxnetParser outObj = null;
		CxnetParser retObj = null;
		Vector<CXC_CommandItem> vec = null;

		try {
			outObj = newPacket();
		}catch (Exception e) {
			if (e.getMessage() == null)
				return errorResponse("Unexpected error happened");
			else
				return errorResponse(e.getMessage());
		}
		if (outObj == null)
			return errorResponse("Unexpected error happened");

		try {
			outObj.setActionID(503);
			outObj.setData();
			Properties prop = new Properties();
			prop.put("os_name", osCode);
			prop.put("os_name2", osFullName);
			prop.put("os_arch", osArch);
			prop.put("os_version", osVersion);
			prop.put("jre_version", javaVersion);
			prop.put("current_version", clientVersion);
			outObj.setOptions(prop);
		}catch (Exception e) {
			return errorResponse("Unexpected error happened");
		}
		if (connectionType.equals("HTTP")) {
			retObj = mainConnection.CXNETRead(outObj);
		}else if (connectionType.equals("DIRECT") || connectionType.equals("SOCKS")) {
			if (!mainConnection.CXNETWrite(outObj)) {
				retObj = outObj;
				try {
					retObj.setActionID(1);
					retObj.setOptions(704);
				}catch (Exception e) {

				}
			}else {
				retObj = mainConnection.CXNETRead();
			}
		}

		try {
			if (retObj == null)
				vec = errorResponse("CXC_ERROR_NULLMSG");
			else if (retObj.getActionID() == 1) {
				if (retObj.getIntOptions() > 0)
					vec = errorResponse(CXSError.getErrorString(retObj.getIntOptions()));
				else
					vec = ackResponse("NAK");
			}else
				vec = toCommandItems(retObj);
		}catch (Exception e) {
			vec = errorResponse("CXC_ERROR_RETURN");
		}
		return vec;
	}

	/**
	 * The requested name is appended to imagePath after a slash. HTTP sends action 502 with the
	 * next sequence number, while socket mode sends nothing and returns the data of the next
	 * packet read from the main connection. Any failure, including a null reply, returns null.
	 */
	@Override
	public byte[] getImage(String fileName) {
		byte[] retval = null;
		if (loggedOut) {
			return retval;
		}
		if (serverDown) {
			return retval;
		}
		try {
			String name = imagePath + "/" + fileName;
			if (connectionType.equals("HTTP")) {
				CxnetParser outObj = newPacket();
				outObj.setActionID(502);
				outObj.setOptions(nextSequence());
				outObj.setData(name);
				CxnetParser retObj = mainConnection.CXNETRead(outObj);
				retval = retObj.getData();
			}else {
				CxnetParser retObj = mainConnection.CXNETRead();
				retval = retObj.getData();
			}
		}catch (Exception e) {
		}
		return retval;
	}

	@Override
	public boolean logout() {
		return this.logout(0);
	}

	/**
	 * Does nothing and returns true when the server is down. Otherwise loggedOut is set first so
	 * other senders stop; then a final packet goes out on the main connection and on each open
	 * media connection, the session is cleared and the connections are closed. Applet sessions
	 * send action 407 with the user id and other sessions send 408; vpopt goes only on the main
	 * packet. An exception returns false, with loggedOut still set.
	 */
	@Override
	public boolean logout(int vpopt) {
		boolean retval = true;
		if (!serverDown) {
			loggedOut = true;
			connected = false;
			try {
				CxnetParser outObj = newPacket();
				CxnetParser videoObj = newPacket();
				CxnetParser audioObj = newPacket();
				if (this.applet) {
					outObj.setActionID(407);
					outObj.setData(userId);
					LogUtils.println("++++ options = " + vpopt);
					outObj.setOptions(vpopt);
					videoObj.setActionID(407);
					videoObj.setData(userId);
					audioObj.setActionID(407);
					audioObj.setData(userId);
				}else {
					outObj.setActionID(408); 
					outObj.setOptions(vpopt);
					videoObj.setActionID(408);
					audioObj.setActionID(408);
				}
				// Timeout handling is switched on before each final write, and the write results
				// are not checked.
				mainConnection.setTimeoutHandle(true);
				mainConnection.CXNETWrite(outObj);
				if (videoConnection != null) {
					videoConnection.setTimeoutHandle(true);
					videoConnection.CXNETWrite(videoObj);
				}
				if (audioConnection != null) {
					audioConnection.setTimeoutHandle(true);
					audioConnection.CXNETWrite(audioObj);
				}
				// The session is cleared before the close calls, so a close failure still leaves
				// it empty.
				sessionKey = null;
				resetSession();	
				mainConnection.CXNETClose();
				if (videoConnection != null)
					videoConnection.CXNETClose();
				if (audioConnection != null)
					audioConnection.CXNETClose();
				videoConnection = null;
				audioConnection = null;
				LogUtils.println("=== logout return true");
			}catch (Exception e) {
				LogUtils.println("=== logout return false");
				e.printStackTrace();
				retval = false;
			}
		}
		return retval;
	}

	/**
	 * need to brace for idea == NULL
	 * 
	 * @return Idea
	 */
	public static Idea getIdea() {
		return idea;
	}
	@Override
	public String getSecurity() {
		return securityMode;
	}
	@Override
	public String getUserAccessList() {
		return userAccessList;
	}
	@Override
	public String getGroupAccessList() {
		return groupAccessList;
	}
	@Override
	public String getId() {
		return connectionId;
	}
	@Override
	public String getHostMasterId() {
		return hostMasterId;
	}
	@Override
	public String getUserList() {
		return userList;
	}
	public String getCid() {
		return clientId;
	}
	public String getUid() {
		return userId;
	}
	@Override
	public String getMid() {
		return meetingId;
	}
	@Override
	public String getSubject() {
		return subject;
	}
	@Override
	public String getPowerWord() {
		return powerWord;
	}
	public Properties getAppMeetings() {
		return appMeetings;
	}

	/**
	 * Adds the connection type to the version, for example 2.3 - SOCKS.
	 */
	@Override
	public String getServerVersion() {
		if (connectionType.equals("HTTP")) {
			return serverVersion + " - HTTP";
		}else if (connectionType.equals("DIRECT")) {
			return serverVersion + " - DIRECT";
		}else if (connectionType.equals("SOCKS")) {
			return serverVersion + " - SOCKS";
		}else
			return serverVersion;
	}

	public CXC_CommandItem getBinary() {
		return binary;
	}

	@Override
	public boolean isVPStarter() {
		return vpStarter;
	}

	/**
	 * Sets up a session from ready-made parameters instead of signing in. All ten required values
	 * must be present, or CXC_ERROR_PROPERTY is returned. The server URL decides SSL and yields
	 * the host, port, path and media URLs, and setComm then opens the main connection. Returns the
	 * meeting id, or CXC_ERROR_CXURL on a bad URL or a failed connect.
	 */
	@Override
	public String initClient(Properties prop) {
		String retStatus = null;
		String str = null;

		// resetSession clears the previous identity first, so a value missing from prop stays null
		// and fails the check below.
		resetSession();
		/* get values from applet parameter */
		serverId = prop.getProperty("CW_AID");
		clientId = prop.getProperty("CW_SID");
		meetingId = prop.getProperty("CX_MID");
		serverUrl = prop.getProperty("CX_URL");
		signedInUser = prop.getProperty("CX_UNAME");
		userId = prop.getProperty("CX_UID");
		subject = prop.getProperty("CX_MSUBJECT");
		hostMasterId = prop.getProperty("CX_HOSTMASTERID");
		codebase = prop.getProperty("CX_CODEBASE");
		imagePath = prop.getProperty("CX_IMAGEPATH");
		userList = prop.getProperty("CX_USERLIST");
		vpStarter = true;
		try {
			// vpStarter ends up true only when CX_JOINID parses to 511. A missing or non-numeric
			// value makes parseInt throw and leaves it false.
			int taskid = Integer.parseInt(prop.getProperty("CX_JOINID"));
			if (taskid == 511) {
				vpStarter = true;
			}else {
				vpStarter = false;
			}
		}catch (Exception e) {
			LogUtils.println("===== no CX_JOINID set....... " );
			vpStarter = false;
		}
		// With this fixed version, sendCmd sends network-test as action 513 until a later reply
		// changes the version.
		serverVersion = "5.3.6";

		if (serverId == null || clientId == null || meetingId == null || serverUrl == null
				|| signedInUser == null || userId == null || subject == null || hostMasterId == null
				|| codebase == null || imagePath == null) {
			retStatus = "CXC_ERROR_PROPERTY";
			return retStatus;
		}else {
			if (serverUrl.startsWith("https"))
				securityMode = CXC_SECURITY_ID_SSL;
			retStatus = "CXC_ERROR_CXURL";
			try {
				URL url = new URL(serverUrl);
				host = url.getHost();
				port = url.getPort();
				String file = url.getFile();
				// keep the ';' parameters of the URL for the media URLs
				int index = file.indexOf(';');
				if (index > 0) {
					filePath = file.substring(0, index);
					str = file.substring(index);
				}else {
					filePath = file;
					str = null;
				}
				// A non-empty CX_AUDIOIP other than the text null replaces the host, while the
				// port, offset and path still come from the server URL.
				if (prop.getProperty("CX_AUDIOIP") != null
						&& !prop.getProperty("CX_AUDIOIP").equalsIgnoreCase("null")
						&& prop.getProperty("CX_AUDIOIP").length() > 0) {
					if (str == null)
						audioUrl = buildUrl(prop.getProperty("CX_AUDIOIP"), port, 1, filePath,
								"Audio");
					else
						audioUrl = buildUrl(prop.getProperty("CX_AUDIOIP"), port, 1, filePath,
								"Audio" + str);
				}else {
					if (str == null)
						audioUrl = buildUrl(host, port, 1, filePath, "Audio");
					else
						audioUrl = buildUrl(host, port, 1, filePath, "Audio" + str);
				}
				if (prop.getProperty("CX_VIDEOIP") != null
						&& !prop.getProperty("CX_VIDEOIP").equalsIgnoreCase("null")
						&& prop.getProperty("CX_VIDEOIP").length() > 0) {
					if (str == null)
						videoUrl = buildUrl(prop.getProperty("CX_VIDEOIP"), port, 2, filePath,
								"Video");
					else
						videoUrl = buildUrl(prop.getProperty("CX_VIDEOIP"), port, 2, filePath,
								"Video" + str);
				}else {
					if (str == null)
						videoUrl = buildUrl(host, port, 2, filePath, "Video");
					else
						videoUrl = buildUrl(host, port, 2, filePath, "Video" + str);
				}
				LogUtils.println("---- Audio url = " + audioUrl);
				LogUtils.println("---- Video url = " + videoUrl);
			}catch (Exception e) {
				return retStatus;
			}
		}

		/* set up connection to Aoo server */
		if (setComm(serverUrl, null, null) != 0) {
			retStatus = "CXC_ERROR_CXURL";
			return retStatus;
		}
		// Unlike the sign-in paths, the connection id here never includes a screen name.
		connectionId = "pluto" + "|" + meetingId + "|" + signedInUser + "|" + userId
				+ "|";
		dataParser = buildMainGetData();
		return meetingId;
	}

	@Override
	public void setClientVersion(String ver) {
		clientVersion = ver;
	}

	/**
	 * Clears only the identity and credential fields; serverId, the connections, the security mode
	 * and the loggedOut and serverDown flags are kept.
	 */
	private void resetSession() {
		cachedMeetingId = null;
		clientId = null;
		meetingId = null;
		serverUrl = null;
		signedInUser = null;
		userId = null;
		subject = null;
		hostMasterId = null;
		codebase = null;
		imagePath = null;
		userList = null;
		messageSubject = null;
		userName = null;
		password = null;
		connectionId = null;
	}

	/**
	 * Synchronized so that concurrent callers get distinct values. The count runs 1, 2 and so on,
	 * and after Integer.MAX_VALUE the next value is 1, so it never returns zero or a negative
	 * number.
	 */
	private synchronized int nextSequence() {
		if (counter >= Integer.MAX_VALUE)
			counter = 1;
		else
			counter++;
		return counter;
	}

	/**
	 * Builds the header each request starts from, using the shared session state: version 1 or 3
	 * by serverIdLocked, the current service id, and the server id or ** when unknown. The crypto
	 * id is 1 for IDEA, 2 for SSL and 0 otherwise, the direction is 0, and from/to come from
	 * clientId and meetingId, blank when null or empty. Action 100 is only a default that callers
	 * replace; before any sign-in the packet has version 3, server ** and blank from and to.
	 */
	private CxnetParser newPacket() throws Exception {
		try {
			CxnetParser pCxObj = new CxnetParser();
			pCxObj.setName(65);
			if (serverIdLocked) // build version 1 packet
				pCxObj.setVersion(1);
			else // build version 3 packet
				pCxObj.setVersion(3);
			pCxObj.setServiceID(serviceId);
			if (serverId == null)
				pCxObj.setServerID("**");
			else
				pCxObj.setServerID(serverId);
			if (securityMode.equals(CXC_SECURITY_ID_IDEA))
				pCxObj.setCryptoID(1);
			else if (securityMode.equals(CXC_SECURITY_ID_SSL))
				pCxObj.setCryptoID(2);
			else
				pCxObj.setCryptoID(0);
			pCxObj.setActionID(100);
			pCxObj.setDir(0);
			if (clientId == null)
				pCxObj.setFrom();
			else
				pCxObj.setFrom(clientId);
			if (meetingId == null || meetingId.length() == 0)
				pCxObj.setTo();
			else
				pCxObj.setTo(meetingId);
			pCxObj.setOptions();
			pCxObj.setData();
			return pCxObj;
		}catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Returns NAK followed by the text, or a lone NAK when the text is null; all items are type 1.
	 */
	private Vector<CXC_CommandItem> errorResponse(String errStr) {
		Vector<CXC_CommandItem> list = new Vector<CXC_CommandItem>();
		list.addElement(new CXC_CommandItem("NAK".getBytes(), 0, 3, 1));
		if (errStr != null)
			list.addElement(new CXC_CommandItem(errStr.getBytes(), 0, errStr.length(), 1));
		return list;
	}

	/**
	 * ACK or NAK becomes a single item; any other text is returned as ACK followed by that text. A
	 * null text throws.
	 */
	private Vector<CXC_CommandItem> ackResponse(String str) {
		Vector<CXC_CommandItem> list = new Vector<CXC_CommandItem>();
		if (str.equals("ACK") || str.equals("NAK")) {
			list.addElement(new CXC_CommandItem(str.getBytes(), 0, 3, 1));
		}else {
			list.addElement(new CXC_CommandItem("ACK".getBytes(), 0, 3, 1));
			list.addElement(new CXC_CommandItem(str.getBytes(), 0, str.length(), 1));
		}

		return list;
	}

	/**
	 * Maps a reply to items that start with ACK or NAK. The data item's content type is 3 for
	 * action 413, 4 for 414, and 2 for 410, 503, 2003 and 506. Action 501 splits its data into
	 * several parts, and 310, 1, 507 and 436 to 438 produce status or text lines. Any other action
	 * yields its data as a type-1 item if it has any. A null reply gives NAK with error 703, and
	 * an exception appends a NAK after the items already added.
	 */
	private Vector<CXC_CommandItem> toCommandItems(CxnetParser retObj) {
		Vector<CXC_CommandItem> vec = null;
		byte[] byteData = null;
		byte[] interBuff = new byte[4];
		int dataContentType = 1;
		
		if (retObj == null) {
			vec = errorResponse(CXSError.getErrorString(703));
			return vec;
		}
		vec = new Vector<CXC_CommandItem>();
		try {
			if (retObj.getActionID() == 413) {
				vec.addElement(new CXC_CommandItem(new String("ACK").getBytes(), 0, 3, 1));
				byteData = retObj.getData();
				vec.addElement(new CXC_CommandItem(byteData, 0, byteData.length, 3)); 
			}else if (retObj.getActionID() == 414) {
				vec.addElement(new CXC_CommandItem(new String("ACK").getBytes(), 0, 3, 1));
				byteData = retObj.getData();
				vec.addElement(new CXC_CommandItem(byteData, 0, byteData.length, 4)); 
			}else if (retObj.getActionID() == 410
					|| retObj.getActionID() == 503
					|| retObj.getActionID() == 2003
					|| retObj.getActionID() == 506) {
				vec.addElement(new CXC_CommandItem(new String("ACK").getBytes(), 0, 3, 1));
				byteData = retObj.getData();
				vec.addElement(new CXC_CommandItem(byteData, 0, byteData.length, 2)); 
			}else if (retObj.getActionID() == 501) {
				/* each part: one type byte, four length bytes, then the data */
				vec.addElement(new CXC_CommandItem(new String("ACK").getBytes(), 0, 3, 1));
				byteData = retObj.getData();
				int counter = 0;
				int len = 0;
				// Example of a 501 payload: byte 0, four length bytes decoding to 5, then five
				// data bytes, then byte 1, four length bytes decoding to 2, then two bytes. This
				// gives ACK, a 5-byte type-1 item and a 2-byte type-2 item. Each item holds its
				// own copy of its part.
				while (counter < byteData.length) {
					byte type = byteData[counter++];
					if (type == 1)
						dataContentType = 2;
					else if (type == 0)
						dataContentType = 1;
					else
						throw new Exception("Unknown type");
					// The four bytes after the type byte give the part length through
					// CXSUtil.byte2int. A length of zero or less adds no item, and counter then
					// moves past the part to the next type byte. A type byte other than 0 or 1
					// throws, so the vector ends with ACK, the parts read so far and a NAK.
					System.arraycopy(byteData, counter, interBuff, 0, 4);
					len = CXSUtil.byte2int(interBuff);
					counter += 4;
					if (len > 0) {
						CXC_CommandItem item = new CXC_CommandItem(byteData, counter, len, dataContentType);
						vec.addElement(item); 
					}
					counter += len;
				} 
			}else if (retObj.getActionID() == 310) {
				vec.addElement(new CXC_CommandItem(new String("NAK").getBytes(), 0, 3, 1));
				String str = "Server is temporarily down. Please try again later";
				vec.addElement(new CXC_CommandItem(str.getBytes(), 0, str.length(), 1));
				// Once this is set, the send methods and sendCmd refuse to work and logout does
				// nothing until setComm clears the flag.
				this.serverDown = true;
			}else if (retObj.getActionID() == 1) {
				vec.addElement(new CXC_CommandItem(new String("NAK").getBytes(), 0, 3, 1));
				if (retObj.getIntOptions() > 0) {
					String str = CXSError.getErrorString(retObj.getIntOptions());
					vec.addElement(new CXC_CommandItem(str.getBytes(), 0, str.length(), 1));
				}
			}else if (retObj.getActionID() == 507) {
				vec.addElement(new CXC_CommandItem(new String("ACK").getBytes(), 0, 3, 1));
				// Only a reply with options produces the notice. For meeting M7 and options u1,u2
				// it reads acl-append-ret|pluto|M7|system|-1|u1,u2|.
				if (retObj.getOl() > 0) {
					StringBuffer buff = new StringBuffer("acl-append-ret");
					buff.append("|");
					buff.append("pluto");
					buff.append("|");
					buff.append(meetingId);
					buff.append("|");
					buff.append("system");
					buff.append("|-1|");
					buff.append(retObj.getStgOptions()); // acl
					buff.append("|");
					String str = buff.toString();
					vec.addElement(new CXC_CommandItem(str.getBytes(), 0, str.length(), 1));
				}
			}else if (retObj.getActionID() == 436
					|| retObj.getActionID() == 437
					|| retObj.getActionID() == 438) {
				vec.addElement(new CXC_CommandItem(new String("ACK").getBytes(), 0, 3, 1));
				StringBuffer buff = null;
				// For action 436 with destination D, options O and data X, the text is
				// chatmid|system(-1)|D|O|X|. Action 437 uses binmid and drops the options part,
				// and 438 uses videomid with the same layout as 436.
				if (retObj.getActionID() == 436) {
					buff = new StringBuffer("chatmid");
					buff.append("|");
					buff.append("system");
					buff.append("(-1)|");
					buff.append(retObj.getStgTo());
					buff.append("|");
					buff.append(retObj.getStgOptions());
					buff.append("|");
					buff.append(retObj.getStgData());
					buff.append("|");
				}else if (retObj.getActionID() == 437) {
					buff = new StringBuffer("binmid");
					buff.append("|");
					buff.append("system");
					buff.append("(-1)|");
					buff.append(retObj.getStgTo());
					buff.append("|");
					buff.append(retObj.getStgData());
					buff.append("|");
				}else if (retObj.getActionID() == 438) {
					buff = new StringBuffer("videomid");
					buff.append("|");
					buff.append("system");
					buff.append("(-1)|");
					buff.append(retObj.getStgTo());
					buff.append("|");
					buff.append(retObj.getStgOptions());
					buff.append("|");
					buff.append(retObj.getStgData());
					buff.append("|");
				}
				String str = buff.toString();
				vec.addElement(new CXC_CommandItem(str.getBytes(), 0, str.length(), 1));
			}else {
				vec.addElement(new CXC_CommandItem(new String("ACK").getBytes(), 0, 3, 1));
				if (retObj.getDl() != 0) {
					byteData = retObj.getData();
					CXC_CommandItem item = new CXC_CommandItem(byteData, 0, byteData.length, 1);
					vec.addElement(item);

				}
			}
		}catch (Exception e) {
			vec.addElement(new CXC_CommandItem(new String("NAK").getBytes(), 0, 3, 1));
		}
		return vec;
	}

	/**
	 * Registers an action 299 packet, built from the current session, on the main connection and
	 * returns it, or returns null if building or registering throws. It must run after sign-in so
	 * the packet carries the new ids.
	 */
	private CxnetParser buildMainGetData() {
		CxnetParser pdata = new CxnetParser();
		try {
			pdata = newPacket();
			pdata.setActionID(299);
			mainConnection.setCxnetGetData(pdata);
		}catch (Exception e) {
			pdata = null;
		}
		return pdata;
	}

	/**
	 * Same for the video connection; setCommVideo calls it after a successful init.
	 */
	private CxnetParser buildVideoGetData() {
		CxnetParser pdata = new CxnetParser();
		try {
			pdata = newPacket();
			pdata.setActionID(299);
			videoConnection.setCxnetGetData(pdata);
		}catch (Exception e) {
			pdata = null;
		}
		return pdata;
	}

	private CxnetParser buildAudioGetData() {
		CxnetParser pdata = new CxnetParser();
		try {
			pdata = newPacket();
			pdata.setActionID(299);
			audioConnection.setCxnetGetData(pdata);
		}catch (Exception e) {
			pdata = null;
		}
		return pdata;
	}

	public boolean sendGifBuf(byte[] byteArr, String imageName) {
		return true;
	}

	/**
	 * Applets always use service 121. Otherwise the name picks 110, 111 or 112 for three known
	 * viewers and 121 for anything else, and a null name throws. Call this before building
	 * packets, because newPacket reads serviceId.
	 */
	@Override
	public void setClientAppName(String appName) {
		if (applet) {
			serviceId = 121;
		}else {	
			if (appName.equalsIgnoreCase("spacecruiser")) 
				serviceId = 121;	
			else if (appName.equalsIgnoreCase("siliconview")) 
				serviceId = 110;	
			else if (appName.equalsIgnoreCase("gdsview")) 
				serviceId = 111;	
			else if (appName.equalsIgnoreCase("dwgview")) 
				serviceId = 112; 
			else
				serviceId = 121; 
		}
	}

	public boolean addUser(String user) {
		return true;
	}

	/**
	 * Writes action 516 with the user name and the address book text as data, without reading a
	 * reply. Returns true only when the write succeeds.
	 */
	@Override
	public boolean uploadAddressBook(String addressBook) {
		boolean retval = false;
		if (loggedOut || serverDown || addressBook == null) {
			LogUtils.println("UAB: logout already or parameter is null");
			return retval;
		}
		CxnetParser cxnetP = null;
		try {
			cxnetP = newPacket();
		}catch (Exception e) {
			LogUtils.println("UAB: Failed to build blank package ...");
			return retval;
		}
		try {
			cxnetP.setActionID(516);
			Properties prop = new Properties();
			prop.put("CX_UNAME", userName);
			prop.put("CX_CONTENT", addressBook);
			cxnetP.setData(prop);
			if (!mainConnection.CXNETWrite(cxnetP)) {
				LogUtils.println("UAB: Failed to upload address book ..."); 
			}else {
				retval = true;
			}
		}catch (Exception e) {}
		return retval;
	}
	/**
	 * Sends action 515 with the search keys as data and returns Properties holding ACK and the
	 * reply text, or NAK and an error. On sockets the reply is not read here: another thread
	 * running sendCmd refresh_wait parks it in pendingParser. This method polls that field five
	 * times, every 500 ms, and gives up after about 2.5 seconds.
	 */
	@Override
	public Properties searchUser(Properties key) {
		Properties retval = null;
		if (loggedOut || serverDown || key == null) {
			LogUtils.println("Query: logout already or parameter is null");
			retval = new Properties();
			retval.put("NAK", "CXC_ERROR_NULLMSG");
			return retval;
		}
		CxnetParser outObj = null;
		CxnetParser retObj = null;
		try {
			outObj = newPacket();
		}catch (Exception e) {
			LogUtils.println("Query: Failed to build blank package ..." + e);
 			retval = new Properties();
 			retval.put("NAK", "Unexpected error happened");
			return retval;
		}
		try {
			outObj.setActionID(515);
			outObj.setData(key);
		}catch (Exception e) {
 			LogUtils.println("Query: Failed to set package ..." + e);
 			retval = new Properties();
 			retval.put("NAK", "Unexpected error happened");
			return retval;
		}
		if (connectionType.equals("HTTP"))
			retObj = mainConnection.CXNETRead(outObj);
		else if (connectionType.equals("DIRECT") || connectionType.equals("SOCKS")) {
			// Kept as the reply when the write fails, carrying error 704 so the error branch
			// reports it.
			retObj = outObj;
			if (!mainConnection.CXNETWrite(outObj)) {
				try {
					outObj.setActionID(1);
					outObj.setOptions(704);
				}catch (Exception e) {}
			}else {
				/* the reply arrives through the refresh_wait loop */
				retObj = null;
				for (int i = 0; i < 5; i++) {
					try { Thread.sleep(500); } catch (Exception e) {}
					if (pendingParser != null) {
						retObj = pendingParser;
						pendingParser = null;
						break;
					}
				}
			}
		}
		
		if (retObj == null) {
			LogUtils.println("Query: return parser is null");
 			retval = new Properties();
 			retval.put("NAK", "CXC_ERROR_NULLMSG");
		}else {
			try {
				// An error reply with code zero leaves retval null, which becomes CXC_ERROR_RETURN
				// below.
				if (retObj.getActionID() == 1) {
					LogUtils.println("Query: actionID is set to ERROR");
					if (retObj.getIntOptions() > 0) {
						retval = new Properties();
						retval.put("NAK", CXSError.getErrorString(
								retObj.getIntOptions()));
					} else {
						retval = null;
					}
				} else {
					try {
						retval = new Properties();
						retval.put("ACK", retObj.getStgData());
					}catch (Exception e) {
						LogUtils.println("Query: error in extracting data " + e);
					}
				}
			}catch (Exception e) {
				LogUtils.println("Query: error in extracting pkg " + e);
			}
			if (retval == null) {
 				retval = new Properties();
 				retval.put("NAK", "CXC_ERROR_RETURN");
			}
		}
		return retval;
	}
	
	/**
	 * IM login with action 519. The data carries the user name, a mode of 0 and a device identity:
	 * dev-id when given, otherwise dev-mac and devcam-id when both are given. The options carry
	 * the credentials, platform, version and partner id. Returns the reply data Properties on
	 * success, or otherwise Properties with NAK, ERROR_CODE or datacenter-switch keys.
	 */
	public Properties loginIm(String username, String passwd, int mode, String deviceId, String mac, String hw) {
		Properties retval = new Properties();

		if (username == null || passwd == null) {
			retval.put("NAK", "CXC_ERROR_PROPERTY");
			return retval;
		}else {
			this.userName = username;
			this.password = passwd;
		}

		CxnetParser outObj = null;
		CxnetParser retObj = null;
		// If building the header fails, outObj stays null and the next setActionID throws, which
		// returns Unexpected error occurs.
		try {
			outObj = newPacket();
		}catch (Exception e) {}

		try {
			outObj.setActionID(519);
			Properties properties = new Properties();
			properties.put("CX_UNAME", this.userName);
			properties.put("mode", "0");
			if (deviceId != null && deviceId.length() > 0) {
				properties.put("dev-id",  deviceId);
			} else if (mac != null && mac.length() > 0 && hw != null && hw.length() > 0) {			
				properties.put("dev-mac",  mac);				
				properties.put("devcam-id", hw);
			} 
			outObj.setData(properties);

			Properties props = new Properties();
			props.put("CX_UNAME", userName);
			props.put("CX_PASSWD", this.password);
			props.put("os_name2", osFullName);
			props.put("os_arch", osArch);
			props.put("os_version", osVersion);
			props.put("current_version", clientVersion);
			props.put("partner-id", SdkConfig.getPartnerId());
			if (connectionType.equals("DIRECT")) {

			}else if (connectionType.equals("SOCKS")) {

			}
			outObj.setOptions(props);
			

		}catch (Exception e) {
			retval.put("NAK", "Unexpected error occurs");
			return retval;
		}

		if (connectionType.equals("HTTP")) {
			retObj = mainConnection.CXNETRead(outObj);
		}else if (connectionType.equals("DIRECT") || connectionType.equals("SOCKS")) {
			if (!mainConnection.CXNETWrite(outObj)) {
				retObj = outObj;
				try {
					retObj.setActionID(1);
					retObj.setOptions(704);
				}catch (InvalidContentException e) {

				}
			}else {
				retObj = mainConnection.CXNETRead();
			}
			// A missing socket reply is also reported as error 704.
			if (retObj == null) {
				try {
					retObj = outObj;
					retObj.setActionID(1);
					retObj.setOptions(704);
				}catch (InvalidContentException e) {

				}
			}
		}

		try {
			if (retObj.getActionID() == 1) {
				int errorId = retObj.getIntOptions();
				LogUtils.println(" actionID is set to ERROR errorId = " + errorId);
				// ERROR_CODE holds an Integer, so callers must read it with get;
				// Properties.getProperty returns null for non-String values.
				retval.put("ERROR_CODE", errorId);
				if (errorId > 0) {
					String errString = CXSError.getErrorString(errorId);
					if (errorId == 543) {
						// Error 543 formats its message with the user name.
						errString = String.format(errString, this.userName);
						retval.put("NAK", errString);
					} else if (errorId == 533) {
						// Error 533 may carry a new datacenter. The braces are removed from the
						// reply data's text form, the result is split on &, and its first three
						// fields are each split on =. For {host=h2&port=80&sslPort=443}, the
						// result gets host h2, port 80, sslPort 443 and an empty SWITCH_DATACENTER
						// marker.
						String ds = retObj.getPropData().toString();
						if (ds.contains("host") && ds.contains("port") && ds.contains("sslPort")) {
							ds = ds.replace("{", "");
							ds = ds.replace("}", "");
							StringTokenizer itemST = new StringTokenizer(ds, "&");
							String host = itemST.nextToken();
							String port = itemST.nextToken();
							String sslPort = itemST.nextToken();
							retval.put("SWITCH_DATACENTER", "");
							StringTokenizer hostST = new StringTokenizer(host, "=");
							retval.put(hostST.nextToken(), hostST.nextToken());
							StringTokenizer portST = new StringTokenizer(port, "=");
							retval.put(portST.nextToken(), portST.nextToken());
							StringTokenizer sslPortST = new StringTokenizer(sslPort, "=");
							retval.put(sslPortST.nextToken(), sslPortST.nextToken());
						} else {
							retval.put("NAK", errString);
						}
					} else
						retval.put("NAK", errString);
				}else {
					retval.put("NAK", "CXC_ERROR_RETURN");
				}
			}else if (retObj.getActionID() == 519) {
				// Success records the ids, chooses the media URLs and returns the reply data
				// itself. If applyMediaHost throws, the outer catch adds NAK to these reply
				// properties and they are returned anyway.
				clientId = retObj.getStgFrom();
				meetingId = retObj.getStgTo();
				retval = null;
				retval = retObj.getPropData();
				LogUtils.println(retval.toString());

				applyMediaHost(retval.getProperty("audio-host"), true);
				applyMediaHost(retval.getProperty("video-host"), false);
				return retval; 
			}else if (retObj.getActionID() == 411) {

				// Action 411 records the ids and the server version, defaulting to 2.3, and
				// returns the reply text under NAK. Any other action returns an empty Properties.
				clientId = retObj.getStgFrom();
				meetingId = retObj.getStgTo();
				Properties replyOptions = retObj.getPropOptions();
				serverVersion = (replyOptions == null) ? "2.3" : replyOptions.getProperty("CX_SERVER_VERSION","2.3");
				retval.put("NAK", retObj.getStgData());
				return retval;
			}
		}catch (Exception e) {
			retval.put("NAK", "Unexpected error occurs");
		}
		return retval;
	}


	/* hostString lines: protocol,host,port[,sslPort[,dataPort]] */
	private void applyMediaHost(String hostString, boolean isAudio) {
		boolean http = this.connectionType.equals("HTTP");
		boolean ssl = this.securityMode.equals(CXC_SECURITY_ID_SSL);
		String protoString = http ? "http" : "socket";
		if (hostString == null || hostString.length() <= 0) {
			return;
		}
		StringTokenizer itemST = new StringTokenizer(hostString, "\n");
		int sslPort = -1;
		int port = -1;
		String host = null;
		boolean found = false;
		while (itemST.hasMoreTokens()) {
			StringTokenizer st = new StringTokenizer(itemST.nextToken(), ",");
			if (st.countTokens() < 3)
				continue;
			String proto = st.nextToken();
			if (!proto.equals(protoString))
				continue;
			host = st.nextToken();
			// A non-numeric port throws NumberFormatException to the caller before any media URL
			// is changed.
			port = Integer.parseInt(st.nextToken());
			if (st.hasMoreTokens()) {
				sslPort = Integer.parseInt(st.nextToken());
			}
			if (st.hasMoreTokens()) {
				if (isAudio)
					this.audioDataPort = audioEnabled ? (http ? -1 : Integer.parseInt(st.nextToken())) : -1;
				else
					this.videoDataPort = videoEnabled ? (http ? -1 : Integer.parseInt(st.nextToken())) : -1;
			}
			found = true;
			break;
		}
		if (found) {
			// Offset 0 is used here because the line names the media port itself. SSL sockets fall
			// back to 5101 when the line has no SSL port.
			if (!http && ssl)
				port = sslPort == -1 ? 5101 : sslPort;
			if (isAudio)
				this.audioUrl = buildUrl(host, port, 0, this.filePath, "Audio");
			else
				this.videoUrl = buildUrl(host, port, 0, this.filePath, "Video");
		}else {
			if (isAudio) {
				port = http ? this.port : (ssl ? 5101 : 4101);
				this.audioUrl = buildUrl(this.host, port, 1, this.filePath, "Audio");
			}else {
				port = http ? this.port : (ssl ? 5101 : 4101);
				this.videoUrl = buildUrl(this.host, port, 2, this.filePath,"Video");
			}
		}
	}
	
	public void stopVideoConnection(boolean close) {
		// drop the video connection, closing it first if asked to
		try {
			if (videoConnection != null) {
				if (close)
					videoConnection.CXNETClose();
			}
			// The reference is cleared even when close is false, so hasVideoConnection reports
			// false and the next setCommVideo opens a new connection.
			videoConnection = null;
		}catch (Exception e) {}
	}
	
	public void stopAudioConnection(boolean close) {
		// drop the audio connection, closing it first if asked to
		try {
			if (audioConnection != null) {
				if (close)
					audioConnection.CXNETClose();
			}
			// The reference is cleared even when close is false, so hasAudioConnection reports
			// false and the next setCommAudio opens a new connection.
			audioConnection = null;
		}catch (Exception e) {}
	}
	
	public boolean hasVideoConnection() {
		return videoConnection != null;
	}
	
	public boolean hasAudioConnection() {
		return audioConnection != null;
	}	
	
	/**
	 * Sends an action 526 packet on DIRECT only. socketType 1 uses the main connection under the
	 * command lock, 2 the audio connection and 3 the video connection; any other value, or a
	 * missing connection, sends nothing. Failures are only logged.
	 */
	public void sendKeepSocketAlive(int socketType) {
		if (this.loggedOut) return;
		if (this.serverDown) return;
		if (!this.connectionType.equals("DIRECT")) return;
		try {
			CxnetParser pCxObj = newPacket();
			pCxObj.setActionID(526);
			if (socketType == 1 && mainConnection != null) {
				synchronized (lock) {
					mainConnection.CXNETWrite(pCxObj);
				}
			} else if (socketType == 2 && audioConnection != null) {
				audioConnection.CXNETWrite(pCxObj);
			} else if (socketType == 3 && videoConnection != null) {
				videoConnection.CXNETWrite(pCxObj);
			}
		}catch (Exception e) {
			LogUtils.println("----- socket keep alive thread: connection lost!!!!  socket type: " + socketType);
		}
	}

}
