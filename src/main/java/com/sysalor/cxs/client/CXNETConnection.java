/*
 * Exchanges CxnetParser messages with a server over one of three transports, chosen by the
 * constructor used: a direct TCP socket, HTTP(S) requests to seven fixed query URLs, or a SOCKSv5
 * proxy. Each public method branches on _connectType ("DIRECT", "HTTP" or "SOCKS"). The expected
 * order is: set the authentication that matches _authType, call CXNETConnect, then write, read or
 * multi-read. In HTTP mode every request opens a fresh URLConnection, except multi-read, where the
 * init request keeps its response stream in httpReadStream and later multi-reads read on from it.
 * Direct writes and reads reopen the socket on failure, up to counts taken from a .creox2 file in
 * the user's home directory; with timeoutHandle set, HTTP exchanges run through ParserExchangeTask
 * under a millisecond limit.
 */
package com.sysalor.cxs.client;

import com.sysalor.cxs.util.AuthNotSetException;
import com.sysalor.cxs.util.CXSError;
import com.sysalor.cxs.util.ConResetByPeerException;
import com.sysalor.cxs.util.CxnetParser;
import com.sysalor.cxs.util.NoConnectException;
import com.sysalor.cxs.util.NotAllowedException;
import com.renriza.im.ConnectionManager;
import com.renriza.mobilesdk.AuthenticationManager;
import com.renriza.mobilesdk.LogUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;
import java.util.Random;

public class CXNETConnection {
	/**
	 * Filled once by getProperties and reused by every later lookup on this instance.
	 */
	private Properties propertyCache;
	/**
	 * Response stream kept from the multi-read init request (index 5) so that later multi-reads
	 * (index 6) read from it without sending anything; null means the next CXNETMultiRead sends a
	 * new init request.
	 */
	private DataInputStream httpReadStream;
	protected String _connectType = "NULL";
	protected boolean _isConnected = false;
	protected String _authType = "NULL";
	protected boolean _isAuthSet = false;
	protected boolean _isAuth = false;
	private InetAddress localAddress = null;
	private String host = null;
	private Socket socket = null;
	private DataInputStream directInput = null;
	private DataOutputStream directOutput = null;
	/**
	 * Per request index counters, incremented only by timedWriteRead; failedAttempts counts
	 * timeouts.
	 */
	private int[] attemptCounts = new int[7];
	private int[] failedAttempts = new int[7];
	private final int noneMode = 0;
	private final int singleMode = 1;
	private final int multiMode = 2;
	/**
	 * Kind of each request index 0..6: 0 sends a request and closes the response after one
	 * message, 1 sends a request and keeps its response stream in httpReadStream, 2 sends nothing
	 * and reads the next message from httpReadStream.
	 */
	private final int[] requestKinds = { 0, 0, 0, 0, 0, 1, 2 };
	private final String[] requestNames = { "Write", "WriteBin", "Read", "WriteVideo", "WriteAudio", "MutiReadInit",
			"MultiReadOn" };
	/**
	 * Part of the first Set-Cookie header before its first ';', sent as Cookie on every later HTTP
	 * request.
	 */
	private String cookie = null;
	private boolean proxyFlag = false;
	private String credentials = null;
	private String authHeader = null;
	private SOCKSv5Connection socksConnection = null;
	private DataInputStream socksInput = null;
	private DataOutputStream socksOutput = null;
	private String lastAuthType = "NULL";
	private boolean isApplet = false;
	private String pendingAuth = null;
	private static Class httpsConnectionClass = null;
	private static Class sslContextClass = null;
	private static Class[] methodParamTypes = new Class[1];
	private static Object[] methodArgs = new Object[1];
	private static Method setSslContextMethod;
	/**
	 * Limit for multi-read indices 5 and 6 in timedWriteRead; defaultTimeout is used for every
	 * other index.
	 */
	private static int multiReadTimeout = 15000;
	private static int defaultTimeout = 5000;
	private static int directConnectTimeout = 15000;
	private static int sslConnectTimeout = 7000;
	private static int spareTimeout = 5000;
	/**
	 * Put into the JVM-wide sun.net.client default read and connect timeouts by setTimeoutHandle.
	 */
	private static String readTimeoutValue = "15000";
	private static String connectTimeoutValue = "10000";
	private Random random = new Random(System.currentTimeMillis());
	/**
	 * Set by CXNETClose; the write and read retry loops check it so that errors after a deliberate
	 * close end the loop instead of reconnecting.
	 */
	private boolean closed = false;
	private boolean enabled = true;
	private DataOutputStream spareOutput = null;
	private DataOutputStream backupOutput = null;
	private URLConnection urlConnection = null;
	private CxnetParser cxnetGetData = null;
	private boolean isHttps = false;
	private String baseUrl = null;
	/**
	 * When true, HTTP exchanges go through timedWriteRead with a per-call limit instead of direct
	 * calls to httpWriteRead2.
	 */
	private boolean timeoutHandle = false;
	/**
	 * Gates most log output of this class.
	 */
	private boolean printable = false;
	private int port;
	private long reconnectInterval; // 通信断开后的再连接间隔
	private int reconnectTimes;
	/**
	 * Built by run-time concatenation, so each entry is a distinct object; writeRequest and
	 * timedWriteRead lock on it to run at most one exchange per request index at a time.
	 */
	private String[] requestUrlStrings;
	private URL[] requestUrls;
	/**
	 * Context object loaded by reflection in the HTTP constructor for https URLs; when non-null,
	 * openHttpConnection attaches it to every connection and a DIRECT connect uses
	 * sslConnectTimeout.
	 */
	private Object sslContext = null;

	public CXNETConnection(String dstURL) throws MalformedURLException {
		int sz = dstURL.indexOf("https");
		if (sz != -1) {
			StringBuffer dst = new StringBuffer("http");
			dstURL = dst.append(dstURL.substring(5)).toString();
			isHttps = true;
		}
		URL vurl = new URL(dstURL);
		host = vurl.getHost();
		port = vurl.getPort();
		_connectType = "DIRECT";
		closed = false;
		reconnectInterval = Long.parseLong(getConfigValue("direct.reconninterval", "1000")); // 通信断开后的再连接间隔
		reconnectTimes = Integer.parseInt(getConfigValue("direct.reconntimes", "5"));
	}

	/**
	 * Creates the SOCKSv5Connection without connecting it; only the three listed mechanisms are
	 * accepted.
	 */
	public CXNETConnection(String socksProxyHost, int socksProxyPort, String socksDstHost, int socksDstPort,
			String authType) throws NotAllowedException {
		if ((authType.equals("NO_AUTH")) || (authType.equals("PLAIN_AUTH")) || (authType.equals("GSS_AUTH"))) {
			socksConnection = new SOCKSv5Connection(socksProxyHost, socksProxyPort, socksDstHost, socksDstPort);
			_authType = authType;
			_connectType = "SOCKS";
		} else {
			throw new NotAllowedException(
					"CXNETConnection: Error - invalid SOCKS proxy authentication mechanism....");
		}
	}

	/**
	 * Prepares HTTP mode without sending anything. For an https URL outside an applet, TLS support
	 * comes either from CXSJsse or from the classes loaded by reflection, whose handler package is
	 * registered through java.protocol.handler.pkgs.
	 */
	public CXNETConnection(String httpProxyHost, String httpProxyPort, String dstURL, String authType,
			boolean vapplet, boolean isWebStart) throws NotAllowedException, MalformedURLException {
		isApplet = vapplet;
		if ((!isApplet) && (dstURL.indexOf("https") != -1)) {
			if (isWebStart) {
				new CXSJsse().run();
			} else {
				try {
					System.getProperties().put("java.protocol.handler.pkgs", "iaik.protocol");
					Class sslc = Class.forName("iaik.security.ssl.SSLClientContext");
					sslContext = sslc.newInstance();
				} catch (Exception ex) {
					throw new NotAllowedException("Cannot load SSLContext module");
				}
			}
		}

		if ((authType.equals("NULL")) || (authType.equals("BASIC")) || (authType.equals("DIGEST"))) {
			try {
				baseUrl = dstURL;
				requestUrlStrings = new String[7];
				// The query part selects the server operation; the index of each URL matches
				// requestKinds and requestNames.
				requestUrlStrings[0] = (dstURL + "?W_NOCACHE&1");
				requestUrlStrings[1] = (dstURL + "?WB_NOCACHE&2");
				requestUrlStrings[2] = (dstURL + "?R_NOCACHE&3");
				requestUrlStrings[3] = (dstURL + "?WB_NOCACHE&4");
				requestUrlStrings[4] = (dstURL + "?WB_NOCACHE&5");
				requestUrlStrings[5] = (dstURL + "?R_NOCACHE&6");
				requestUrlStrings[6] = (dstURL + "?R_NOCACHE&6");
				requestUrls = new URL[7];
				for (int i = 0; i < 7; i++) {
					requestUrls[i] = new URL(requestUrlStrings[i]);
				}
				if (!isApplet) {
					// Proxy settings are JVM-wide system properties, so they affect every URL
					// connection in the process; the old values are removed first so that only the
					// scheme of dstURL gets the proxy.
					Properties props = System.getProperties();
					if (!isWebStart) {
						props.remove("proxySet");
						props.remove("http.proxyHost");
						props.remove("http.proxyPort");
						props.remove("https.proxyHost");
						props.remove("https.proxyPort");
						props.remove("proxyHost");
						props.remove("proxyPort");
						props.remove("https.proxyUser");
						props.remove("https.proxyPassword");
						if ((httpProxyHost != null) && (httpProxyPort != null)) {
							props.put("proxySet", "true");
							if (dstURL.indexOf("https") != -1) {
								props.put("https.proxyHost", httpProxyHost);
								props.put("https.proxyPort", httpProxyPort);
							} else {
								props.put("http.proxyHost", httpProxyHost);
								props.put("http.proxyPort", httpProxyPort);
							}
						} else {
							props.put("proxySet", "false");
						}
					}

					System.setProperties(props);
				}
				_authType = authType;
				_connectType = "HTTP";
			} catch (MalformedURLException e) {
				throw e;
			}
		} else {
			throw new NotAllowedException("CXNETConnection: Error - invalid HTTP proxy authentication mechanism....");
		}
	}

	/**
	 * Wraps a socket that is already connected, so _isConnected is true without calling
	 * CXNETConnect.
	 */
	public CXNETConnection(Socket vsocket) throws Exception {
		_connectType = "DIRECT";
		closed = false;

		reconnectInterval = Long.parseLong(getConfigValue("direct.reconninterval", "1000")); // 通信断开后的再连接间隔
		reconnectTimes = Integer.parseInt(getConfigValue("direct.reconntimes", "5"));
		socket = vsocket;
		try {
			directInput = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			directOutput = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		} catch (Exception e) {
			throw e;
		}
		_isConnected = true;
	}

	public CXNETConnection(String httpProxyHost, String httpProxyPort, String dstURL, String authType, boolean vapplet)
			throws NotAllowedException, MalformedURLException {
		this(httpProxyHost, httpProxyPort, dstURL, authType, vapplet, false);
	}

	/**
	 * NULL only marks authentication as set; NO_AUTH passes the choice to the SOCKS connection.
	 */
	public void setNullAuth() throws AuthNotSetException {
		if (_authType.equals("NULL")) {
			_isAuthSet = true;
		} else if (_authType.equals("NO_AUTH")) {
			socksConnection.setAuth();
		} else {
			throw new AuthNotSetException(
					"CXNETConnection: Error - NULL or NO_AUTH authentication setting mismatched....");
		}
	}

	/**
	 * Builds a Basic proxy header from "user:password" in the platform default charset, using
	 * Base64 by reflection, e.g. "u:p" gives "Basic dTpw". openHttpConnection adds this header to
	 * each request.
	 */
	public void setBasicAuth(String basicUserId, String basicPasswd) throws AuthNotSetException, Exception {
		if (_authType.equals("BASIC")) {
			credentials = (basicUserId + ":" + basicPasswd);
			try {
				Class base64EncoderClass = Class.forName("sun.misc.BASE64Encoder");
				Object base64Encoder = base64EncoderClass.newInstance();
				Method encodeMethod = base64EncoderClass.getMethod("encode", new Class[] { byte[].class });
				authHeader = ("Basic " + (String) encodeMethod.invoke(base64Encoder,
						new Object[] { credentials.getBytes() }));
			} catch (Exception e) {
				throw e;
			}
			_isAuthSet = true;

			// For https the credentials also go into JVM-wide proxy properties, seen by every
			// connection in the process.
			if (baseUrl.indexOf("https") != -1) {
				Properties props = System.getProperties();
				props.put("https.proxyUser", basicUserId);
				props.put("https.proxyPassword", basicPasswd);
				System.setProperties(props);
			}
		} else {
			throw new AuthNotSetException("CXNETConnection: Error - BASIC authentication setting mismatched....");
		}
	}

	public void setDigestAuth() throws AuthNotSetException {
		if (_authType.equals("DIGEST"))
			_isAuthSet = true;
		else
			throw new AuthNotSetException("CXNETConnection: Error - DIGEST authentication setting mismatched....");
	}

	public void setPlainAuth(String plainUserId, String plainPasswd) throws AuthNotSetException {
		if (_authType.equals("PLAIN_AUTH"))
			socksConnection.setAuth(plainUserId, plainPasswd);
		else
			throw new AuthNotSetException("CXNETConnection: Error - PLAIN authentication setting mismatched....");
	}

	public void setGssAuth() throws AuthNotSetException {
		if (_authType.equals("GSS_AUTH"))
			;
		else
			throw new AuthNotSetException("CXNETConnection: Error - GSS-API authentication setting mismatched....");
	}

	/**
	 * With flag false and logging off, JVM-wide default timeouts of 10000 ms (connect) and 15000
	 * ms (read) are set; with flag true, limits come from timedWriteRead for each call instead.
	 */
	public void setTimeoutHandle(boolean flag) {
		timeoutHandle = flag;
		if ((timeoutHandle) || (printable))
			return;
		Properties props = System.getProperties();
		props.put("sun.net.client.defaultConnectTimeout", connectTimeoutValue);
		props.put("sun.net.client.defaultReadTimeout", readTimeoutValue);
		System.setProperties(props);
	}

	public void CXNETConnect() throws AuthNotSetException, Exception {
		CXNETConnect(false);
	}

	/**
	 * DIRECT opens the socket with one attempt; HTTP clears _isAuthSet and the reference to any
	 * kept multi-read stream, and probes the server only when flag is true outside an applet;
	 * SOCKS connects through the proxy and takes its streams.
	 */
	public void CXNETConnect(boolean flag) throws AuthNotSetException, Exception {
		if (_connectType.equals("DIRECT")) {
			if (sslContext == null)
				establishConnection(1, directConnectTimeout, 1000);
			else {
				establishConnection(1, sslConnectTimeout, 1000);
			}

		} else if (_connectType.equals("HTTP")) {
			_isAuthSet = false;
			if ((!isApplet) && (flag)) {
				if (baseUrl.indexOf("https") != -1)
					establishConnection(1, directConnectTimeout, 1000);
				else
					establishConnection(1, sslConnectTimeout, 1000);
			}
			httpReadStream = null;
		} else if (_connectType.equals("SOCKS")) {
			try {
				socksConnection.SOCKSv5Connect();
				socksInput = socksConnection.getDataInputStream();
				socksOutput = socksConnection.getDataOutputStream();
				_isConnected = true;
			} catch (Exception e) {
				throw e;
			}
		}
	}

	/**
	 * Closing happens on a new thread, so the method returns before the streams and socket are
	 * closed.
	 */
	public void CXNETClose() throws NoConnectException {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				if (_connectType.equals("DIRECT")) {
					try {
						// Set before closing so that an IOException this causes in a writing or
						// reading thread is taken as a deliberate close.
						closed = true;

						if (directInput != null) {
							directInput.close();
						}
						if (directOutput != null) {
							directOutput.close();
						}
						if (socket != null) {
							socket.close();
						}
						socket = null;
						_isConnected = false;
					} catch (IOException e) {
					}
				} else if (_connectType.equals("HTTP")) {
					_isConnected = false;
					if (httpReadStream != null) {
						try {
							httpReadStream.close();
							httpReadStream = null;
						} catch (Exception exception) {
						}
					}
				} else if (_connectType.equals("SOCKS")) {
					try {
						socksConnection.SOCKSv5Close();
						_isConnected = false;
					} catch (Exception exception) {
					}
				}
			}
		});
		t.start();
	}

	/**
	 * Sends cp to the read URL (index 2) and parses the reply into a new parser; null on failure.
	 */
	public CxnetParser CXNETRead(CxnetParser cp) {
		if (timeoutHandle)
			return timedWriteRead(cp, new CxnetParser(), 2);
		return httpWriteRead2(cp, new CxnetParser(), 2);
	}

	/**
	 * Write methods differ only in request index: 0 Write, 1 WriteBin, 3 WriteVideo, 4 WriteAudio.
	 */
	public boolean CXNETWrite(CxnetParser cp) {
		return writeRequest(cp, 0);
	}

	public boolean CXNETWriteBin(CxnetParser cp) {
		return writeRequest(cp, 1);
	}

	public boolean CXNETWriteVideo(CxnetParser cp) {
		return writeRequest(cp, 3);
	}

	public boolean CXNETWriteAudio(CxnetParser cp) {
		return writeRequest(cp, 4);
	}

	/**
	 * Writes raw bytes on the direct socket only. reconnectTimes is set only by the DIRECT
	 * constructors, so in other modes it stays 0 and the method returns false.
	 */
	public boolean CXNETWriteTalkback(byte[] data, int size) {
		boolean value = false;
		// Each IOException closes the socket and reconnects after reconnectInterval, up to
		// reconnectTimes tries. If the connection was closed on purpose, true is returned at once.
		// Running out of tries or a non-IO exception yields false, as does reconnectTimes at 0,
		// which skips the loop.
		for (int i = 0; i < reconnectTimes; i++) {
			try {
				// Locking the output stream keeps concurrent writers from interleaving bytes of
				// different messages.
				synchronized (directOutput) {
					directOutput.write(data, 0, size);
					directOutput.flush();
				}
				value = true;
				break;
			} catch (IOException e) {
				if (!closed) {
					if (printable) {
						LogUtils.println("DWrite error - " + e.getMessage() + " try " + (i + 1));
					}
					try {
						directInput.close();
						directOutput.close();
						socket.close();
						Thread.sleep(reconnectInterval);
						CXNETConnect();
					} catch (Exception ex) {
					}
				} else {
					value = true;
					break;
				}
			} catch (Exception e) {
				if (printable)
					LogUtils.println("DWrite: Error - " + e.getMessage() + ", return false");
				return value;
			}
		}
		// running out of reconnect attempts is reported as failure
		return value;
	}

	/**
	 * Needs setCxnetGetData first, since each call clones that template as the request. First call
	 * (or after a failure) uses index 5, which sends a request and keeps its stream; later calls
	 * use index 6, which only reads the next message from that stream into tcp.
	 */
	public CxnetParser CXNETMultiRead(CxnetParser tcp) {
		if (httpReadStream == null) {
			if (timeoutHandle)
				return timedWriteRead((CxnetParser) cxnetGetData.clone(), tcp, 5);
			return httpWriteRead2((CxnetParser) cxnetGetData.clone(), tcp, 5);
		}
		if (timeoutHandle)
			return timedWriteRead((CxnetParser) cxnetGetData.clone(), tcp, 6);
		return httpWriteRead2((CxnetParser) cxnetGetData.clone(), tcp, 6);
	}

	/**
	 * Drops the kept stream, so the next CXNETMultiRead sends a new init request.
	 */
	public void CXNETMultiReadClose() {
		try {
			if (httpReadStream != null)
				httpReadStream.close();
		} catch (Exception exception) {
		}

		httpReadStream = null;
		_isConnected = false;
	}

	public CxnetParser CXNETRead() {
		return CXNETReadSocket(new CxnetParser());
	}

	/**
	 * Reads one message into cp from the socket or SOCKS stream, returning null on failure; in
	 * HTTP mode cp is returned unread.
	 */
	public CxnetParser CXNETReadSocket(CxnetParser cp) {
		if (_connectType.equals("DIRECT"))
			for (int i = 0; i < reconnectTimes; i++) {
				try {
					// The read runs with a 15000 ms socket timeout, and the previous value is put
					// back after a successful read.
					int timeout = socket.getSoTimeout();
					socket.setSoTimeout(15000);
					cp.Read(directInput);
					socket.setSoTimeout(timeout);
					break;
				} catch (ConResetByPeerException e) {
					e.printStackTrace();
					// A reset after CXNETClose returns null without any reconnect or notification.
					if (closed) {
						cp = null;
						break;
					} else {
						if (printable) {
							LogUtils.println("CXNETRead: " + e.toString() + "," + "try " + (i + 1));
						}
						try {
							directInput.close();
						} catch (Exception ex) {
						}
						try {
							directOutput.close();
						} catch (Exception ex) {
						}
						try {
							socket.close();
						} catch (Exception ex) {
						}
						try {
							// After a peer reset the caller gets null and a re-login is requested.
							// The registered connection listener is notified. The loop runs again
							// only if this notification throws.
							if (ConnectionManager.getInstance() != null)
								ConnectionManager.getInstance().relogin();

							AuthenticationManager am = AuthenticationManager.getInstance();
							AuthenticationManager.ConnectionChangeListener l = (am != null) ? am
									.getConnectionChangeListener() : null;
							if (l != null)
								l.onConnectionLost();

							cp = null;
							break;
						} catch (Exception ex) {
							ex.printStackTrace();
							LogUtils.println("===3=== mIsClosed=" + closed + ";  mTryTimes=" + reconnectTimes
									+ ";  i=" + i);
						}
					}
				} catch (Exception e) {
					LogUtils.println(
							"===4=== mIsClosed=" + closed + ";  mTryTimes=" + reconnectTimes + ";  i=" + i + ";  exception="
									+ e.getMessage());
					if (printable) {
						LogUtils.println("CXNETRead: " + e.toString() + "," + "return null");
					}
					cp = null;
					break;
				}
			}
		else if (_connectType.equals("SOCKS")) {
			try {
				cp.Read(socksInput);
			} catch (Exception e) {
				if (printable)
					LogUtils.println("CXNETRead: " + e.toString() + "," + "return null");
				cp = null;
			}
		}
		return cp;
	}

	public boolean isConnected() {
		return _isConnected;
	}
	
	public String getConnectType(){
		return _connectType;
	}

	public void setCxnetGetData(CxnetParser cp) {
		cxnetGetData = cp;
	}

	public Socket getDirectSocket() {
		return socket;
	}

	public void setPrintable(boolean flag) {
		printable = flag;
	}

	private String getConfigValue(String key, String defaultValue) {
		return getProperties().getProperty(key, defaultValue);
	}

	/**
	 * Loaded on the first call only; a missing file leaves the properties empty, so every lookup
	 * returns its default, e.g. 1000 ms interval and 5 tries.
	 */
	protected Properties getProperties() {
		if (propertyCache == null) {
			propertyCache = new Properties();

			try {
				File file = new File(System.getProperty("user.home"), ".creox2");
				FileInputStream fin = new FileInputStream(file);
				try {
					propertyCache.load(fin);
				} finally {
					fin.close();
				}
			} catch (FileNotFoundException fe) {
			} catch (IOException e) {
				System.err.println(e);
			} catch (Exception ex) {
			}
		}

		return propertyCache;
	}

	/**
	 * Returns true when the message was sent and, in HTTP mode, the reply's action id is not 1.
	 */
	private boolean writeRequest(CxnetParser cp, int targetType) {
		boolean returnValue = false;
		if (_connectType.equals("HTTP")) {
			CxnetParser tcp = null;
			if (timeoutHandle)
				tcp = timedWriteRead(cp, cp, targetType);
			else {
				synchronized (requestUrlStrings[targetType]) {
					// The reply is parsed back into cp itself, so after the call cp holds the
					// server's answer, read for its action id and error id.
					tcp = httpWriteRead2(cp, cp, targetType);
				}
			}
			if (tcp != null)
				try {
					int actionID;
					try {
						actionID = tcp.getActionID();
					} catch (Exception e) {
						// an unreadable action id still counts as a successful write
						returnValue = true;
						throw e;
					}
					// Action id 1 marks a server-side error; the error id then comes from the
					// reply's int options and is only logged.
					if (actionID == 1) {
						if (printable)
							LogUtils
									.println(requestNames[targetType] + ": get error actionid from server");
						int errorID = cp.getIntOptions();
						if ((errorID != 0) && (printable))
							LogUtils.println(requestNames[targetType] + ": "
									+ CXSError.getErrorString(errorID));
					} else {
						returnValue = true;
					}
				} catch (Exception e) {
					if (printable)
						LogUtils.println(requestNames[targetType]
								+ ": unknown error when extract actionid/errorid, " + e);
				}
		} else if (_connectType.equals("DIRECT")) {
			// Same retry rule as CXNETWriteTalkback: each IOException closes everything, waits
			// reconnectInterval and reconnects, while a close by CXNETClose counts as success.
			for (int i = 0; i < reconnectTimes; i++) {
				try {
					synchronized (directOutput) {
						cp.Write(directOutput);
					}
					returnValue = true;
					break;
				} catch (IOException e) {
					if (closed) {
						returnValue = true;
						break;
					}
					if (printable) {
						LogUtils.println("DWrite error - " + e.getMessage() + " try " + (i + 1));
					}
					try {
						directInput.close();
						directOutput.close();
						socket.close();
						Thread.sleep(reconnectInterval);
						CXNETConnect();
					} catch (Exception ex) {
					}
				} catch (Exception e) {
					if (printable) {
						LogUtils.println("DWrite: Error - " + e.getMessage() + ", return false");
					}
					return returnValue;
				}
			}
			// running out of reconnect attempts is reported as failure
		} else if (_connectType.equals("SOCKS")) {
			try {
				cp.Write(socksOutput);
				returnValue = true;
			} catch (Exception e) {
				if (printable)
					LogUtils.println("DWrite: Error - " + e.getMessage() + ", return false");
			}
		} else if (printable) {
			LogUtils.println("CXNETWrite: Error - unknown connection type, return false");
		}
		return returnValue;
	}

	/**
	 * Sends cp and parses one reply into tcp, returning tcp or null. Kind 2 sends nothing and
	 * reads from httpReadStream; other kinds open a connection, send cp and read its response.
	 * Sequence example: multi-read index 5 keeps the stream, index 6 reads from it, and any
	 * failure drops it so the next multi-read goes back to index 5.
	 */
	private CxnetParser httpWriteRead2(CxnetParser cp, CxnetParser tcp, int targetType) {
		DataInputStream input = null;
		DataOutputStream output = null;
		URLConnection urlcon = null;
		try {
			if (requestKinds[targetType] == 2) {
				input = httpReadStream;
			} else {
				urlcon = openHttpConnection(requestUrls[targetType]);
				output = new DataOutputStream(urlcon.getOutputStream());
				cp.Write(output);
				output.close();
				output = null;
				input = new DataInputStream(urlcon.getInputStream());
			}
		} catch (Exception e) {
			if (printable)
				LogUtils.println("httpWriteRead()-" + requestNames[targetType] + ": " + e);
			// Any failure while sending drops the kept multi-read stream, so the next multi-read
			// starts over with an init request.
			if (httpReadStream != null) {
				try {
					httpReadStream.close();
				} catch (Exception ex) {
				}
			}
			httpReadStream = null;
			if (output != null) {
				try {
					output.close();
				} catch (Exception ex) {
				}
			}
			return null;
		}

		try {
			tcp.Read(input);
			// The cookie is captured once, only outside an applet and only from a request that
			// opened a connection, e.g. "SID=abc; Path=/" keeps "SID=abc".
			if ((!isApplet) && (cookie == null) && (urlcon != null)) {
				String setCookie = urlcon.getHeaderField("Set-Cookie");
				if (setCookie != null) {
					int end = setCookie.indexOf(";");
					cookie = (end != -1) ? setCookie.substring(0, end) : setCookie;
				}
			}
			// An init request replaces any earlier kept stream with its own response stream,
			// closing the old one.
			if (requestKinds[targetType] == 1) {
				if (httpReadStream != null) {
					try {
						httpReadStream.close();
					} catch (Exception ex) {
					}
				}
				httpReadStream = input;
			}
		} catch (Exception e) {
			if (printable)
				LogUtils.println(requestNames[targetType] + ": warning" + e + ", ignored");
			if (httpReadStream != null) {
				try {
					httpReadStream.close();
				} catch (Exception ex) {
				} finally {
					httpReadStream = null;
				}
			}
			// A failed parse is reported as null to the caller.
			tcp = null;
		}
		try {
			// One-shot responses, and responses whose read failed, are closed here. Kept streams
			// stay open for the next multi-read.
			if ((input != null) && ((requestKinds[targetType] == 0) || (tcp == null)))
				input.close();
		} catch (Exception ex) {
		}
		return tcp;
	}

	/**
	 * Runs httpWriteRead2 on a ParserExchangeTask with a limit: 5000 ms, or 15000 ms for indices 5
	 * and 6, tripled for a request with more than 40000 bytes of data, e.g. a 50000-byte write
	 * gets 15000 ms. An InterruptedException is treated as running out of time.
	 */
	private CxnetParser timedWriteRead(CxnetParser writeCp, CxnetParser readCp, int targetType) {
		synchronized (requestUrlStrings[targetType]) {
			attemptCounts[targetType] += 1;
			int milliSeconds = defaultTimeout;
			if ((targetType == 5) || (targetType == 6)) {
				milliSeconds = multiReadTimeout;
			}
			int bufferLen = 0;
			try {
				bufferLen = writeCp.getDl();
				if (bufferLen > 40000)
					milliSeconds *= 3;
			} catch (Exception ex) {
			}
			int waitCount = 0;
			boolean completed = false;
			CxnetParser returnParser = null;
			// waitCount becomes 1 on the first pass, so one attempt is made and a timeout returns
			// null through the logging branch.
			while ((!completed) && (waitCount < 1)) {
				waitCount++;
				try {
					returnParser = (CxnetParser) new ParserExchangeTask(writeCp, readCp,
							targetType).start(milliSeconds);

					completed = true;
				} catch (InterruptedException is) {
					if (waitCount < 1) {
						try {
							Thread.sleep(1000);
						} catch (Exception vxIgnore) {
						}
						continue;
					}
					if (printable)
						LogUtils.println(requestNames[targetType] + ": "
								+ is + ", can't be fullfilled in "
								+ milliSeconds + "(ms), timeout!");
					failedAttempts[targetType] += 1;
					if (printable)
						LogUtils.println(requestNames[targetType]
								+ ": Probably there are already "
								+ failedAttempts[targetType]
								+ " socket attempts running for "
								+ requestNames[targetType]);
					return null;
				} catch (Exception e) {
					if (printable)
						LogUtils.println(requestNames[targetType] + ": " + e);
					return null;
				}
			}
			return returnParser;
		}
	}

	/**
	 * Builds a request connection with the proxy auth header, optional TLS context, no-cache and
	 * keep-alive headers and the session cookie; nothing is sent until a stream is requested.
	 */
	private URLConnection openHttpConnection(URL url) throws Exception {
		URLConnection urlcon = null;
		urlcon = url.openConnection();
		if (_authType.equals("BASIC")) {
			// The header name depends on whether the base URL is https.
			if (baseUrl.indexOf("https") != -1)
				urlcon.setRequestProperty("Https-Proxy-Authorization", authHeader);
			else
				urlcon.setRequestProperty("Proxy-Authorization", authHeader);
		} else if (_authType.equals("DIGEST")) {

		}

		if (sslContext != null) {
			// The reflective class and method lookups are done once and kept in static fields for
			// all instances.
			if ((httpsConnectionClass == null) || (sslContextClass == null)) {
				try {
					httpsConnectionClass = Class.forName("iaik.protocol.https.HttpsURLConnection");
					sslContextClass = Class.forName("iaik.security.ssl.SSLContext");
					methodParamTypes[0] = sslContextClass;
					methodArgs[0] = sslContext;
					setSslContextMethod = httpsConnectionClass.getMethod("setSSLContext", methodParamTypes);
				} catch (Exception ex) {
					throw new Exception("Cannot load HttpsURLConnection/SSLContext module");
				}

			}

			// Only the TLS branch sets POST explicitly; for plain HTTP, the standard
			// HttpURLConnection sends POST once getOutputStream is used with doOutput true.
			setSslContextMethod.invoke(urlcon, methodArgs);
			((HttpURLConnection) urlcon).setRequestMethod("POST");
		}

		urlcon.setRequestProperty("Content-Type", "application/octet-stream");
		urlcon.setRequestProperty("Pragma", "no-cache");
		urlcon.setRequestProperty("Cache-Control", "no-cache");
		urlcon.setRequestProperty("Connection", "Keep-Alive");
		if (cookie != null) {
			urlcon.setRequestProperty("Cookie", cookie);
		}
		urlcon.setDoOutput(true);
		urlcon.setDoInput(true);
		urlcon.setUseCaches(false);
		urlcon.setDefaultUseCaches(false);
		urlcon.setAllowUserInteraction(false);
		return urlcon;
	}

	/**
	 * Tries up to attempts times, each limited to milliSeconds. An InterruptedException counts as
	 * a timeout and is retried after spareTime ms until attempts are used up, then rethrown; any
	 * other exception is rethrown at once. Every caller passes 1, so a timeout is rethrown at
	 * once.
	 */
	private void establishConnection(int attempts, int milliSeconds, int spareTime) throws Exception {
		int attemptCount = 0;
		boolean completed = false;
		while ((!completed) && (attemptCount < attempts)) {
			TimedURLConnection tuc = null;
			attemptCount++;
			try {
				if (_connectType.equals("DIRECT")) {
					// A successful connect replaces the socket and both streams that the read and
					// write loops use.
					TimedSocket ts = new TimedSocket(host, port, isHttps);
					socket = ((Socket) ts.start(milliSeconds));
					directInput = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
					directOutput = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
					_isConnected = true;
				} else if (_connectType.equals("HTTP")) {
					String rnd = String.valueOf(random.nextInt());
					URL url = new URL(baseUrl);
					// In HTTP mode the connection is only a reachability probe; its result is not
					// kept.
					tuc = new TimedURLConnection(url, _authType, authHeader, sslContext);

					URLConnection urlc = (URLConnection) tuc.start(milliSeconds);
					tuc.setIsReturned(true);
				} else if (_connectType.equals("SOCKS")) {
				}
				completed = true;
			} catch (InterruptedException is) {
				if (tuc != null)
					tuc.setIsReturned(true);
				if (attemptCount < attempts)
					try {
						Thread.sleep(spareTime);
					} catch (Exception vxIgnore) {
					}
				else {
					if (printable)
						LogUtils.println(
								"CXNETConnection: " + is + " application timeout interrupts underlying blocking URLConnection establishment");
					throw is;
				}
			} catch (Exception e) {
				if (tuc != null)
					tuc.setIsReturned(true);
				if (printable) {
					LogUtils.println(
							"CXNETConnection: " + e + " as establishing socket/URLConnection connection");
				}
				throw e;
			}
		}
	}

	/**
	 * Lets timedWriteRead run one httpWriteRead2 exchange through TimeoutHandler, which calls
	 * execute and applies the limit given to start.
	 */
	private class ParserExchangeTask extends TimeoutHandler {

		private CxnetParser request;
		private CxnetParser response;
		private int mode;

		public ParserExchangeTask(CxnetParser cp, CxnetParser tcp, int m) {
			request = cp;
			response = tcp;
			mode = m;
		}

		@Override
		public Object execute() throws Exception {
			return CXNETConnection.this.httpWriteRead2(request, response, mode);
		}
	}
}
