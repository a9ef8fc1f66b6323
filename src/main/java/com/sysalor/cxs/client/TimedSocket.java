package com.sysalor.cxs.client;

import com.sysalor.cxs.util.SslTrustManager;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

/**
 * Opens a socket to host:port within the time given to start. With ssl set it is a TLS socket
 * whose server certificate is checked by SslTrustManager for that host, and the handshake is
 * done before the socket is returned.
 */
public class TimedSocket extends TimeoutHandler {
	private final String host;
	private final int port;
	private final boolean ssl;

	public TimedSocket(String host, int port, boolean ssl) {
		this.host = host;
		this.port = port;
		this.ssl = ssl;
	}

	/**
	 * A refused connection or an unknown host becomes CantReachServerException.
	 */
	@Override
	public Object execute() throws Exception {
		try {
			if (!ssl)
				return new Socket(host, port);

			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { new SslTrustManager(host) }, null);
			SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket();
			try {
				socket.connect(new InetSocketAddress(host, port));
				socket.startHandshake();
			} catch (Exception ex) {
				socket.close();
				throw ex;
			}
			return socket;
		} catch (ConnectException | UnknownHostException ex) {
			throw new CantReachServerException("TimedSocket: cannot reach " + host + ":" + port + " - " + ex.getMessage());
		}
	}
}
