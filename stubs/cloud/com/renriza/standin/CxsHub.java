package com.renriza.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sysalor.cxs.util.CxnetParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * STAND-IN for the CXS messaging hub (part of {@link StandInCloud}): one TLS port on 127.0.0.1
 * for the main connection and the media relay sockets, framed with the app's own CxnetParser.
 * <ul>
 * <li>519 login: checks the account (error 502 unknown user, 524 wrong password, as action 1)
 * and answers 519 with the client id, a meeting id and the properties ConnectionManager and
 * ServerManager read: session id, REST/event/firmware/push URLs, relay hosts, self-list,
 * buddy-list, msg-list.</li>
 * <li>526 keep-alive: answered with 257 (nothing new) and counted; 408 logout ends the session.</li>
 * <li>A dropped connection ({@link #drop}) is reset without a TLS goodbye, as a lost network
 * leaves it: the app sees "connection reset by peer".</li>
 * <li>411/513 commands: to a camera alias they go to the camera; to a user they are relayed to
 * that user (set-share/unset-share also change the camera's share list); without a target the hub
 * handles device-private-set/unset.</li>
 * <li>Pushes (what refresh_wait reads): one command as action 411, several as one 501
 * multi-part, in order; queued while the user is signed out.</li>
 * <li>508/509 on a new socket join the relay stream with that mid: answered in kind, then the
 * camera's 413/414 media frames go out; talkback arrives as raw SDNK packets or inside frames.</li>
 * </ul>
 */
class CxsHub {

	private final StandInCloud cloud;
	private final ServerSocket server;
	private final SSLSocketFactory tls;
	private final Map<String, Session> sessions = new LinkedHashMap<String, Session>();
	private final Map<String, List<String[]>> pending = new LinkedHashMap<String, List<String[]>>();
	private final Map<Long, StandInCamera.Stream> streams = new LinkedHashMap<Long, StandInCamera.Stream>();
	private final Set<Socket> sockets = new LinkedHashSet<Socket>();
	private final SecureRandom random = new SecureRandom();
	private long nextMid = 700001;
	private volatile boolean running = true;

	CxsHub(StandInCloud cloud, SSLContext ssl) throws IOException {
		this.cloud = cloud;
		// TLS is layered on plain sockets so that a dropped connection can be reset under it
		server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		tls = ssl.getSocketFactory();
		Thread t = new Thread(new Runnable() {
			public void run() {
				acceptLoop();
			}
		}, "StandInHub");
		t.setDaemon(true);
		t.start();
	}

	int port() {
		return server.getLocalPort();
	}

	void stop() {
		running = false;
		try {
			server.close();
		} catch (IOException e) {
		}
		synchronized (sockets) {
			for (Socket s : sockets)
				close(s);
		}
	}

	private void acceptLoop() {
		while (running) {
			try {
				final Socket raw = server.accept();
				final Socket s = tls.createSocket(raw, null, true);
				synchronized (sockets) {
					sockets.add(s);
				}
				Thread t = new Thread(new Runnable() {
					public void run() {
						serve(s, raw);
					}
				}, "StandInHub-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	private void serve(Socket s, Socket raw) {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
			CxnetParser first = new CxnetParser();
			first.Read(in);
			int action = first.getActionID();
			if (action == 519)
				login(in, out, first, raw);
			else if (action == 508 || action == 509)
				relay(in, new Relay(out), first);
		} catch (Exception e) {
			// the peer went away or sent something unreadable
		} finally {
			close(s);
			synchronized (sockets) {
				sockets.remove(s);
			}
		}
	}

	// ---- main connection ----

	private void login(DataInputStream in, DataOutputStream out, CxnetParser req, Socket raw) throws Exception {
		Properties opt = req.getPropOptions();
		String user = opt == null ? null : opt.getProperty("CX_UNAME");
		String pass = opt == null ? null : opt.getProperty("CX_PASSWD");
		Session session;
		Properties reply;
		synchronized (cloud) {
			JsonObject account = user == null ? null : cloud.accounts.get(user);
			if (account == null || !account.get("password").getAsString().equals(pass)) {
				CxnetParser err = frame(1, 0);
				err.setOptions(account == null ? 502 : 524);
				err.Write(out);
				return;
			}
			byte[] clientId = new byte[16];
			random.nextBytes(clientId);
			session = new Session(account, UUID.randomUUID().toString(), newMid(), out, raw);
			reply = loginProperties(session);
			CxnetParser ok = frame(519, session.meetingId);
			ok.setFrom(clientId);
			ok.setData(reply);
			session.send(ok);
			// pushes start only after the reply, and those kept while signed out come first
			synchronized (pending) {
				synchronized (sessions) {
					sessions.put(session.sid, session);
				}
				List<String[]> queued = pending.remove(session.alias);
				if (queued != null)
					for (String[] cmds : queued)
						session.push(cmds);
			}
		}
		try {
			while (running) {
				CxnetParser p = new CxnetParser();
				p.Read(in);
				int action = p.getActionID();
				if (action == 526) {
					session.keepAlives++;
					session.send(frame(257, session.meetingId));
				}
				else if (action == 408)
					break;
				else if ((action == 411 || action == 513) && p.getDl() > 0) {
					Properties o = p.getPropOptions();
					command(session, p.getStgData(), o == null ? null : o.getProperty("CX_DSTID"));
				}
			}
		} finally {
			synchronized (sessions) {
				sessions.remove(session.sid);
			}
		}
	}

	/** The login reply; lists use the CSV forms ContactManager parses (caller holds the lock). */
	private Properties loginProperties(Session session) {
		JsonObject account = session.account;
		String web = cloud.rest.baseUrl();
		String api = web + "/cxs/api";
		String relayHost = "socket,127.0.0.1," + port() + "," + port();
		Properties p = new Properties();
		p.setProperty("session-id", session.sid);
		p.setProperty("rest-api-url", api);
		p.setProperty("event-server-url", web + "/app/c/mobile/dvr.html");
		p.setProperty("firmware-server-url", web + "/app/c/mobile/firmware.html");
		p.setProperty("push-registration-url", api + "/pushRegistration?appName={appName}&appVersion={appVersion}"
				+ "&deviceUuid={deviceUuid}&deviceToken={deviceToken}&deviceName={deviceName}&deviceModel={deviceModel}"
				+ "&deviceSystemVersion={deviceSystemVersion}&pushBadge={pushBadge}&pushAlert={pushAlert}"
				+ "&pushSound={pushSound}&os={os}&username={username}");
		p.setProperty("media-log-timeout", "60");
		p.setProperty("renriza-login", session.alias);
		p.setProperty("user-type", "0");
		p.setProperty("global-ip", "127.0.0.1");
		p.setProperty("video-host", relayHost);
		p.setProperty("audio-host", relayHost);

		// self-list: alias, kind, status, two unused fields, display name
		StringBuilder self = new StringBuilder();
		for (StandInCamera cam : cloud.camerasOf(account, true, false))
			self.append(cam.alias()).append(",cam,").append(cam.statusFlags()).append(",0,0,")
					.append(listText(cam.displayName())).append('\n');

		// buddy-list: shared groups (type 2) with their owners and devices, then the other friends
		StringBuilder buddies = new StringBuilder();
		StringBuilder msg = new StringBuilder();
		Set<String> listed = new LinkedHashSet<String>();
		for (StandInCamera cam : cloud.camerasOf(account, false, true)) {
			JsonObject owner = cam.owner();
			String ownerAlias = owner.get("alias").getAsString();
			if (listed.add(ownerAlias)) {
				buddies.append("<group>,shared-").append(ownerAlias).append(",2\n");
				buddies.append("<owner>,").append(ownerAlias).append(",shared-").append(ownerAlias).append(",1,")
						.append(listText(owner.get("fullName").getAsString())).append('\n');
			}
			buddies.append(cam.alias()).append(',').append(ownerAlias).append(',').append(cam.statusFlags()).append(',')
					.append(listText(cam.displayName())).append('\n');
		}
		for (JsonElement e : account.getAsJsonArray("friends")) {
			JsonObject friend = cloud.accountByAlias(e.getAsString());
			if (friend == null)
				continue;
			String alias = friend.get("alias").getAsString();
			if (listed.add(alias))
				buddies.append("<owner>,").append(alias).append(",friends-").append(session.alias).append(",1,")
						.append(listText(friend.get("fullName").getAsString())).append('\n');
			msg.append(friend.get("username").getAsString()).append(',').append(listText(alias)).append('\n');
		}
		p.setProperty("self-list", self.toString());
		p.setProperty("buddy-list", buddies.toString());
		p.setProperty("msg-list", msg.toString());
		return p;
	}

	/** Names travel as UTF-8 bytes one per char, with commas as "&#44;" (ContactManager). */
	private static String listText(String s) {
		return new String(s.replace(",", "&#44;").getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
	}

	private void command(Session from, String text, String dst) {
		StandInCamera cam = dst == null ? null : cloud.camera(dst);
		if (cam != null) {
			cam.command(from, text);
			return;
		}
		String[] f = text.split("\\|", -1);
		StandInCamera target = f.length > 2 ? cloud.camera(f[2].trim()) : null;
		boolean relay = false;
		boolean statusChanged = false;
		synchronized (cloud) {
			boolean owner = target != null && target.isOwner(from.account);
			if (dst != null) {
				// to a user: relayed, and a share change is applied on the way
				relay = cloud.accountByAlias(dst) != null;
				if (relay && owner && (f[0].equals("set-share") || f[0].equals("unset-share")))
					target.share(dst, f[0].equals("set-share"));
			} else if (owner && f[0].equals("device-private-set")) {
				statusChanged = target.setHidden(true);
			} else if (owner && f[0].equals("device-private-unset")) {
				statusChanged = target.setHidden(false);
			}
		}
		if (relay)
			push(dst, text);
		if (statusChanged)
			target.pushStatus();
	}

	/** Sends to every session of the user, or keeps the commands for the next login. */
	void push(String alias, String... commands) {
		List<Session> targets = new ArrayList<Session>();
		synchronized (pending) {
			synchronized (sessions) {
				for (Session s : sessions.values())
					if (s.alias.equals(alias))
						targets.add(s);
			}
			if (targets.isEmpty()) {
				List<String[]> list = pending.get(alias);
				if (list == null) {
					list = new ArrayList<String[]>();
					pending.put(alias, list);
				}
				list.add(commands);
			}
		}
		for (Session s : targets)
			s.push(commands);
	}

	String sessionId(String alias) {
		String sid = null;
		synchronized (sessions) {
			for (Session s : sessions.values())
				if (s.alias.equals(alias))
					sid = s.sid;
		}
		return sid;
	}

	/** Keep-alives received on the user's newest session; 0 if none is signed in. */
	int keepAlives(String alias) {
		int n = 0;
		synchronized (sessions) {
			for (Session s : sessions.values())
				if (s.alias.equals(alias))
					n = s.keepAlives;
		}
		return n;
	}

	/** Resets the main connections of the user's sessions; each session ends as its reader fails. */
	void drop(String alias) {
		synchronized (sessions) {
			for (Session s : sessions.values())
				if (s.alias.equals(alias))
					try {
						s.raw.setSoLinger(true, 0);
						s.raw.close();
					} catch (IOException e) {
					}
		}
	}

	/** The account of a live session, or null. */
	JsonObject accountOf(String sid) {
		synchronized (sessions) {
			Session s = sid == null ? null : sessions.get(sid);
			return s == null ? null : s.account;
		}
	}

	// ---- relay ----

	synchronized long newMid() {
		return nextMid++;
	}

	void register(StandInCamera.Stream st) {
		synchronized (streams) {
			streams.put(st.mid, st);
		}
	}

	void unregister(StandInCamera.Stream st) {
		synchronized (streams) {
			if (streams.get(st.mid) == st)
				streams.remove(st.mid);
		}
	}

	/**
	 * A relay socket: joins the stream named by the To of 508/509, then reads until the socket
	 * closes. A later 508/509 (the app reusing the socket) moves it to that stream.
	 */
	private void relay(DataInputStream in, Relay relay, CxnetParser join) throws Exception {
		StandInCamera.Stream st = join(relay, join, true);
		if (st == null)
			return;
		try {
			while (running) {
				int b = in.read();
				if (b < 0)
					break;
				if (b == 'A') {
					CxnetParser p = new CxnetParser();
					p.Read(in, new byte[] { (byte) b });
					int action = p.getActionID();
					if (action == 408)
						break;
					if (action == 508 || action == 509) {
						StandInCamera.Stream next = join(relay, p, false);
						if (next != null) {
							st.stop();
							st = next;
						}
					} else if (p.getDl() > 0) {
						byte[] data = p.getData();
						talkback(st, data, p.getOffsetOfData(), p.getDl());
					}
				} else if (b == 'S') {
					// raw SDNK packet: "SDNK", 7 header bytes, destination, LE32 payload size, payload
					byte[] head = new byte[11];
					head[0] = (byte) b;
					in.readFully(head, 1, 10);
					int destLen = (head[9] & 0xFF) | (head[10] & 0xFF) << 8;
					byte[] dest = new byte[destLen + 4];
					in.readFully(dest);
					int size = StandInCamera.le32(dest, destLen);
					if (size < 0 || size > 1 << 20)
						break;
					ByteArrayOutputStream pkt = new ByteArrayOutputStream();
					pkt.write(head);
					pkt.write(dest);
					byte[] payload = new byte[size];
					in.readFully(payload);
					pkt.write(payload);
					byte[] all = pkt.toByteArray();
					st.camera().talkback(all, 0, all.length);
				} else {
					break;
				}
			}
		} finally {
			st.stop();
		}
	}

	private StandInCamera.Stream join(Relay relay, CxnetParser p, boolean answer) throws Exception {
		StandInCamera.Stream st;
		synchronized (streams) {
			st = streams.get(p.getLngTo());
		}
		if (st == null || st.video != (p.getActionID() == 508)) {
			if (answer) {
				CxnetParser err = frame(1, 0);
				err.setOptions(703);
				relay.send(err);
			}
			return null;
		}
		if (answer)
			relay.send(frame(p.getActionID(), st.mid));
		st.attach(relay);
		return st;
	}

	/** SDNK packets carried inside a frame's data, one after another. */
	private static void talkback(StandInCamera.Stream st, byte[] data, int off, int len) {
		int end = off + len;
		while (end - off >= 15 && data[off] == 'S' && data[off + 1] == 'D' && data[off + 2] == 'N' && data[off + 3] == 'K') {
			int destLen = (data[off + 9] & 0xFF) | (data[off + 10] & 0xFF) << 8;
			if (off + 15 + destLen > end)
				return;
			int size = 15 + destLen + StandInCamera.le32(data, off + 11 + destLen);
			if (size > end - off || size < 15)
				return;
			st.camera().talkback(data, off, size);
			off += size;
		}
	}

	// ---- frames ----

	/** An empty reply frame of the hub: version 3, SSL crypto id, From zero, To the meeting id. */
	static CxnetParser frame(int action, long to) throws Exception {
		CxnetParser p = new CxnetParser();
		p.setName(65);
		p.setVersion(3);
		p.setServiceID(121);
		p.setCryptoID(2);
		p.setActionID(action);
		p.setFrom();
		p.setTo(to);
		p.setOptions();
		p.setData();
		return p;
	}

	private static void close(Socket s) {
		try {
			s.close();
		} catch (IOException e) {
		}
	}

	/** A signed-in main connection. */
	static class Session {
		final JsonObject account;
		final String alias;
		final String sid;
		final long meetingId;
		private final DataOutputStream out;
		/** The TCP socket under the session's TLS. */
		final Socket raw;
		volatile int keepAlives;

		Session(JsonObject account, String sid, long meetingId, DataOutputStream out, Socket raw) {
			this.account = account;
			this.alias = account.get("alias").getAsString();
			this.sid = sid;
			this.meetingId = meetingId;
			this.out = out;
			this.raw = raw;
		}

		synchronized void send(CxnetParser p) {
			try {
				p.Write(out);
			} catch (Exception e) {
				// the session's socket is gone; its reader ends it
			}
		}

		/** One command as action 411, several as one 501 multi-part of text parts. */
		void push(String... commands) {
			try {
				if (commands.length == 1) {
					CxnetParser p = frame(411, meetingId);
					p.setData(commands[0]);
					send(p);
					return;
				}
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				for (String c : commands) {
					byte[] b = c.getBytes(StandardCharsets.UTF_8);
					data.write(0);
					data.write(b.length);
					data.write(b.length >>> 8);
					data.write(b.length >>> 16);
					data.write(b.length >>> 24);
					data.write(b);
				}
				CxnetParser p = frame(501, meetingId);
				p.setData(data.toByteArray());
				send(p);
			} catch (Exception e) {
				// nothing to send to
			}
		}
	}

	/** The writing side of a relay socket, shared by the media sender and the hub's answers. */
	static class Relay {
		private final DataOutputStream out;

		Relay(DataOutputStream out) {
			this.out = out;
		}

		synchronized void send(CxnetParser p) throws Exception {
			p.Write(out);
		}

		void sendMedia(int action, long mid, byte[] payload) throws Exception {
			CxnetParser p = frame(action, mid);
			p.setServiceID(122);
			p.setData(payload);
			send(p);
		}
	}
}
