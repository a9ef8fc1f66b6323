/*
 * Performs the SOCKS 5 handshake over a plain socket: a greeting offering one method, an optional
 * user and password exchange, then a CONNECT by domain name. setAuth must be called before
 * SOCKSv5Connect, and the stream getters return null until the connect has succeeded.
 */
package com.sysalor.cxs.client;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

/**
 * A tunnel to dstHost:dstPort through a SOCKS version 5 proxy (RFC 1928), either without
 * authentication or with user name and password (RFC 1929).
 */
public class SOCKSv5Connection {
	private final String proxyHost;
	private final int proxyPort;
	private final String dstHost;
	private final int dstPort;
	private String user = null;
	private String password = null;
	private Socket socket = null;
	private DataInputStream input = null;
	private DataOutputStream output = null;

	public SOCKSv5Connection(String proxyHost, int proxyPort, String dstHost, int dstPort) {
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		this.dstHost = dstHost;
		this.dstPort = dstPort;
	}

	/** No authentication. */
	public void setAuth() {
		user = null;
		password = null;
	}

	/** User name and password authentication. */
	public void setAuth(String user, String password) {
		this.user = user;
		this.password = password;
	}

	/**
	 * Connects to the proxy, authenticates and asks it to connect to the destination. The streams
	 * then carry the tunnelled data.
	 */
	public void SOCKSv5Connect() throws Exception {
		try {
			socket = new Socket(proxyHost, proxyPort);
		} catch (ConnectException | UnknownHostException ex) {
			// Only refused connections and unknown hosts become this exception; other IO errors
			// pass through unchanged.
			throw new CantReachServerException("SOCKSv5Connection: cannot reach proxy " + proxyHost + ":" + proxyPort);
		}
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));

			// Offers exactly one method: 0x02 when a user name was set, else 0x00 for none.
			int method = (user != null) ? 0x02 : 0x00;
			out.write(new byte[] { 0x05, 0x01, (byte) method });
			out.flush();
			// The proxy must echo version 5 and the offered method; a refusal such as 0xFF ends
			// the handshake here.
			if (in.readUnsignedByte() != 0x05 || in.readUnsignedByte() != method)
				throw new ProxyAuthFailedException("SOCKSv5Connection: the proxy refused the authentication method");

			if (method == 0x02) {
				byte[] u = user.getBytes(StandardCharsets.UTF_8);
				// A null password is sent as zero bytes.
				byte[] p = (password == null ? "" : password).getBytes(StandardCharsets.UTF_8);
				out.write(0x01);
				out.write(u.length);
				out.write(u);
				out.write(p.length);
				out.write(p);
				out.flush();
				// Skips the version byte of the sub-negotiation reply; only the status byte
				// decides.
				in.readUnsignedByte();
				if (in.readUnsignedByte() != 0x00)
					throw new ProxyAuthFailedException("SOCKSv5Connection: the proxy refused the user name or password");
			}

			byte[] host = dstHost.getBytes(StandardCharsets.US_ASCII);
			// CONNECT request with address type 0x03, so the proxy resolves the host name itself.
			out.write(new byte[] { 0x05, 0x01, 0x00, 0x03, (byte) host.length });
			out.write(host);
			out.writeShort(dstPort);
			out.flush();
			if (in.readUnsignedByte() != 0x05)
				throw new IOException("SOCKSv5Connection: not a SOCKS 5 reply");
			int reply = in.readUnsignedByte();
			if (reply != 0x00)
				throw new CantReachServerException("SOCKSv5Connection: the proxy cannot connect, reply " + reply);
			in.readUnsignedByte();
			int addrType = in.readUnsignedByte();
			// Bound address length: 4 for IPv4, 16 for IPv6, otherwise a length byte for a domain
			// name; the extra 2 bytes are the bound port, read and discarded.
			int addrLen = (addrType == 0x01) ? 4 : (addrType == 0x04) ? 16 : in.readUnsignedByte();
			in.readFully(new byte[addrLen + 2]);

			input = in;
			output = out;
		} catch (Exception ex) {
			// Closes the socket on any failure so a half-done handshake does not leave it open,
			// then rethrows.
			socket.close();
			throw ex;
		}
	}

	public void SOCKSv5Close() throws Exception {
		if (socket != null)
			socket.close();
		socket = null;
	}

	public DataInputStream getDataInputStream() {
		return input;
	}

	public DataOutputStream getDataOutputStream() {
		return output;
	}
}
