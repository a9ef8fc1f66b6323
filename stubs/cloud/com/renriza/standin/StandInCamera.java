package com.renriza.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.renriza.im.G711;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

/**
 * STAND-IN for a camera, a plain one that lets the app's code run: its state is its device JSON
 * (REST shape) inside the stand-in cloud. On require-video-send / require-audio-send over the
 * relay it hands the viewer a relay mid and accepts, then sends MJPEG pictures that change with
 * every frame (moved by the pan/tilt of its view state) or a 440 Hz tone as G.711 μ-law, until
 * the stop command or the relay socket closes. It counts the talkback audio bytes it receives in
 * SDNK data packets, and applies modify-device, privacy and settings changes to its state. A
 * camera with a firmware version waiting reports it to its owner (device-info) and takes it when
 * the firmware page's offer is accepted. A camera without an owner is in setup mode and answers
 * the setup web pages.
 */
public class StandInCamera {

	private final StandInCloud cloud;
	/** The device JSON; guarded by the cloud's lock. */
	final JsonObject dev;
	private final List<Stream> streams = new ArrayList<Stream>();
	private final AtomicLong talkbackBytes = new AtomicLong();
	private final AtomicLong frames = new AtomicLong();
	private volatile boolean answering = true;

	StandInCamera(StandInCloud cloud, JsonObject dev) {
		this.cloud = cloud;
		this.dev = dev;
	}

	public String id() {
		return dev.get("id").getAsString();
	}

	public String alias() {
		return dev.get("alias").getAsString();
	}

	/** G.711 bytes received in talkback data packets so far. */
	public long talkbackBytes() {
		return talkbackBytes.get();
	}

	/** Media streams sending to a relay socket now. */
	public int activeStreams() {
		synchronized (streams) {
			int n = 0;
			for (Stream st : streams)
				if (st.relay != null)
					n++;
			return n;
		}
	}

	/** A copy of the camera's device JSON as the REST API serves it. */
	public JsonObject json() {
		synchronized (cloud) {
			return dev.deepCopy();
		}
	}

	public boolean inSetupMode() {
		synchronized (cloud) {
			return owner() == null;
		}
	}

	/** Turns the camera on or off line; viewers get a device-status push. */
	public void setOnline(boolean online) {
		synchronized (cloud) {
			if (online == isOnline())
				return;
			obj(dev, "status").addProperty("online", online);
		}
		if (!online)
			stopAll();
		pushStatus();
	}

	/**
	 * Stops or resumes answering the commands the hub relays to it, while it stays listed online:
	 * a camera whose link dropped before the hub noticed.
	 */
	public void setAnswering(boolean answering) {
		this.answering = answering;
	}

	// ---- state (callers hold the cloud's lock) ----

	JsonObject owner() {
		JsonObject own = dev.getAsJsonObject("ownership");
		String ownerId = StandInCloud.str(own, "ownerId");
		return ownerId == null ? null : cloud.accountById(ownerId);
	}

	boolean isOwner(JsonObject account) {
		return account != null && account.equals(owner());
	}

	boolean isOnline() {
		JsonObject st = dev.getAsJsonObject("status");
		return st != null && st.has("online") && st.get("online").getAsBoolean();
	}

	boolean isHidden() {
		JsonObject sh = settings().getAsJsonObject("sharing");
		return sh != null && sh.has("hidden") && sh.get("hidden").getAsBoolean();
	}

	boolean isSharedWith(String alias) {
		JsonObject sh = settings().getAsJsonObject("sharing");
		JsonArray list = sh == null ? null : sh.getAsJsonArray("shareList");
		return list != null && list.contains(new JsonPrimitive(alias));
	}

	/** Owner, or a friend it is shared with while not private. */
	boolean canView(JsonObject account) {
		return isOwner(account)
				|| (account != null && isSharedWith(account.get("alias").getAsString()) && !isHidden());
	}

	JsonObject settings() {
		return obj(dev, "settings");
	}

	String displayName() {
		String name = StandInCloud.str(settings(), "displayName");
		return name == null ? alias() : name;
	}

	/** The CXS status flags of the login lists: bit 0 offline, bit 1 private, bit 19 upgrading. */
	int statusFlags() {
		JsonObject st = dev.getAsJsonObject("status");
		boolean upgrading = st != null && st.has("upgradeInProgress") && st.get("upgradeInProgress").getAsBoolean();
		return (isOnline() ? 0 : 1) | (isHidden() ? 2 : 0) | (upgrading ? 0x80000 : 0);
	}

	void share(String alias, boolean on) {
		JsonObject sh = obj(settings(), "sharing");
		JsonArray list = sh.getAsJsonArray("shareList");
		if (list == null) {
			list = new JsonArray();
			sh.add("shareList", list);
		}
		list.remove(new JsonPrimitive(alias));
		if (on)
			list.add(alias);
	}

	/** Returns whether the flag changed. */
	boolean setHidden(boolean hidden) {
		if (hidden == isHidden())
			return false;
		obj(settings(), "sharing").addProperty("hidden", hidden);
		return true;
	}

	/** Merges a settings change (the app's diff, or a view state) into the settings. */
	void applySettings(JsonObject change) {
		merge(settings(), change);
	}

	/** Resolutions of cap.cam.resList, and the index of the current one (settings.cam.res). */
	private JsonArray resList() {
		JsonObject cam = obj(obj(dev, "cap"), "cam");
		JsonArray list = cam.getAsJsonArray("resList");
		return list == null ? new JsonArray() : list;
	}

	private int resIndex() {
		String res = StandInCloud.str(obj(settings(), "cam"), "res");
		JsonArray list = resList();
		for (int i = 0; i < list.size(); i++)
			if (list.get(i).getAsJsonObject().get("id").getAsString().equals(res))
				return i;
		return 0;
	}

	/** "QTY=3+FPS=20+SIZE=1+SAVE=0": quality, frames per second, resolution index. */
	private void modify(String pairs) {
		JsonObject cam = obj(settings(), "cam");
		for (String pair : pairs.split("\\+")) {
			String[] kv = pair.split("=", 2);
			if (kv.length < 2)
				continue;
			try {
				if (kv[0].equals("QTY"))
					cam.addProperty("quality", Integer.parseInt(kv[1].trim()));
				else if (kv[0].equals("FPS"))
					cam.addProperty("fps", Double.parseDouble(kv[1].trim()));
				else if (kv[0].equals("SIZE")) {
					JsonArray list = resList();
					int i = Integer.parseInt(kv[1].trim());
					if (i >= 0 && i < list.size())
						cam.addProperty("res", list.get(i).getAsJsonObject().get("id").getAsString());
				}
			} catch (NumberFormatException e) {
				// a malformed value changes nothing
			}
		}
	}

	// ---- commands relayed by the hub (CX_DSTID = this camera) ----

	void command(CxsHub.Session from, String text) {
		if (!answering)
			return;
		String[] f = text.split("\\|", -1);
		String name = f[0];
		boolean statusChanged = false;
		synchronized (cloud) {
			if (!canView(from.account))
				return;
			boolean owner = isOwner(from.account);
			if (name.equals("require-video-send") && f.length > 2 && isOnline() && f[2].trim().equals("0"))
				openStream(from, true, null);
			else if (name.equals("require-audio-send") && f.length > 3 && isOnline() && f[3].trim().equals("0"))
				openStream(from, false, f[2]);
			else if (name.equals("modify-device") && f.length > 2)
				modify(f[2]);
			else if (owner && name.equals("relay-device-private-set"))
				statusChanged = setHidden(true);
			else if (owner && name.equals("relay-device-private-unset"))
				statusChanged = setHidden(false);
		}
		if (name.equals("stop-video-receive") || name.equals("stop-audio-receive"))
			stopStreams(from, name.startsWith("stop-video"));
		if (statusChanged)
			pushStatus();
	}

	/** Sends "device-status" to the owner and to everyone the camera is shared with. */
	void pushStatus() {
		List<String> viewers = new ArrayList<String>();
		String cmd;
		synchronized (cloud) {
			JsonObject owner = owner();
			if (owner != null)
				viewers.add(owner.get("alias").getAsString());
			JsonArray list = obj(settings(), "sharing").getAsJsonArray("shareList");
			if (list != null)
				for (JsonElement e : list)
					viewers.add(e.getAsString());
			cmd = "device-status|" + alias() + "|" + statusFlags() + "|";
		}
		for (String v : viewers)
			cloud.push(v, cmd);
	}

	// ---- firmware ----

	/** The version waiting for the camera (hw.firmwareInfo.upgradeAvailable.version), or null. */
	String waitingFirmware() {
		JsonObject info = obj(dev, "hw").getAsJsonObject("firmwareInfo");
		return StandInCloud.str(info == null ? null : info.getAsJsonObject("upgradeAvailable"), "version");
	}

	/** Sends the camera's info to its owner as the app reads it: CURVER= and, with a version waiting, UP=. */
	void reportInfo() {
		JsonObject owner;
		String cmd;
		synchronized (cloud) {
			owner = owner();
			if (owner == null)
				return;
			JsonObject hw = obj(dev, "hw");
			String up = waitingFirmware();
			cmd = "device-info|" + alias() + "|DEVICEID=" + id() + "+CAM=" + StandInCloud.str(hw, "camInfo") + "+MODEL="
					+ StandInCloud.str(hw, "model") + "+CURVER=" + StandInCloud.str(hw, "firmwareVersion") + (up == null ? "" : "+UP=" + up) + "|";
		}
		cloud.push(owner.get("alias").getAsString(), cmd);
	}

	/**
	 * Takes the waiting version: the camera is upgrading (a device-status push), and after the
	 * cloud's firmwareSeconds it runs the new version with nothing waiting (device-status and
	 * device-info pushes). False, and nothing changes, when it is off line, upgrading or has
	 * nothing waiting.
	 */
	boolean startFirmwareUpdate() {
		final String version;
		synchronized (cloud) {
			version = waitingFirmware();
			if (version == null || !isOnline() || (statusFlags() & 0x80000) != 0)
				return false;
			obj(dev, "status").addProperty("upgradeInProgress", true);
		}
		Thread t = new Thread(new Runnable() {
			public void run() {
				pushStatus();
				try {
					Thread.sleep(cloud.firmwareSeconds * 1000L);
				} catch (InterruptedException e) {
					return;
				}
				synchronized (cloud) {
					JsonObject hw = obj(dev, "hw");
					hw.addProperty("firmwareVersion", version);
					obj(hw, "firmwareInfo").remove("upgradeAvailable");
					obj(hw, "firmwareInfo").addProperty("currentVersion", version);
					obj(dev, "status").addProperty("upgradeInProgress", false);
				}
				pushStatus();
				reportInfo();
			}
		}, "StandInFirmware");
		t.setDaemon(true);
		t.start();
		return true;
	}

	private void openStream(CxsHub.Session viewer, boolean video, String token) {
		Stream st = new Stream(cloud.hub.newMid(), video, viewer);
		synchronized (streams) {
			streams.add(st);
		}
		cloud.hub.register(st);
		String mid = video ? "videomid" : "audiomid";
		String accept = video ? "accept-video-send|" + alias() + "|" : "accept-audio-send|" + alias() + "|" + token + "|";
		JsonObject mic = settings().getAsJsonObject("mic");
		boolean hasMic = mic != null && mic.has("enabled") && mic.get("enabled").getAsBoolean();
		viewer.push(mid + "|system(-1)|" + st.mid + "|" + alias() + "|" + alias() + "|", accept,
				"has-mic|" + alias() + "|" + (hasMic ? 1 : 0) + "|");
	}

	private void stopStreams(CxsHub.Session viewer, boolean video) {
		List<Stream> stopped = new ArrayList<Stream>();
		synchronized (streams) {
			for (Stream st : streams)
				if (st.viewer == viewer && st.video == video)
					stopped.add(st);
		}
		for (Stream st : stopped)
			st.stop();
	}

	void stopAll() {
		List<Stream> all;
		synchronized (streams) {
			all = new ArrayList<Stream>(streams);
		}
		for (Stream st : all)
			st.stop();
	}

	/** Counts one talkback packet (SDNK, as TalkbackManager builds it): audio bytes of data packets. */
	void talkback(byte[] pkt, int off, int len) {
		// "SDNK", version, command, request type, 2 response bytes, LE16 destination length
		if (len < 15 || pkt[off + 5] != 0x09)
			return;
		int destLen = (pkt[off + 9] & 0xFF) | (pkt[off + 10] & 0xFF) << 8;
		// payload: LE32 size, session id length and id, LE32 sequence, LE32 data length, data
		int p = off + 11 + destLen + 4;
		if (p >= off + len)
			return;
		p += 1 + (pkt[p] & 0xFF) + 4;
		if (p + 4 > off + len)
			return;
		talkbackBytes.addAndGet(le32(pkt, p));
	}

	static int le32(byte[] b, int p) {
		return (b[p] & 0xFF) | (b[p + 1] & 0xFF) << 8 | (b[p + 2] & 0xFF) << 16 | (b[p + 3] & 0xFF) << 24;
	}

	// ---- media ----

	/**
	 * The current picture as JPEG at the current resolution: a sky whose colour and a bar that move
	 * with every frame, and a sun placed by the pan and tilt of the view state.
	 */
	byte[] picture() {
		int w, h;
		double pan = 0, tilt = 0;
		synchronized (cloud) {
			JsonArray list = resList();
			JsonObject res = list.size() > 0 ? list.get(resIndex()).getAsJsonObject() : null;
			w = res == null ? 320 : res.get("width").getAsInt();
			h = res == null ? 240 : res.get("height").getAsInt();
			JsonObject vs = obj(settings(), "cam").getAsJsonObject("viewState");
			JsonArray cams = vs == null ? null : vs.getAsJsonArray("camStateList");
			if (cams != null && cams.size() > 0) {
				JsonObject c = cams.get(0).getAsJsonObject();
				pan = c.has("p") ? c.get("p").getAsDouble() : 0;
				tilt = c.has("t") ? c.get("t").getAsDouble() : 0;
			}
		}
		long n = frames.incrementAndGet();
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(40, 90 + (int) (n % 60), 160));
		g.fillRect(0, 0, w, h);
		g.setColor(new Color(60, 140, 60));
		g.fillRect(0, h * 2 / 3, w, h / 3);
		g.setColor(Color.YELLOW);
		g.fillOval((int) (w / 2 - pan * w / 360) - h / 10, (int) (h / 3 + tilt * h / 180) - h / 10, h / 5, h / 5);
		g.setColor(Color.WHITE);
		g.fillRect((int) (n * 4 % w), h - h / 12, w / 16, h / 12);
		g.dispose();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "jpg", out);
			return out.toByteArray();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Video relay payload (VideoConnectionManager.processServerRelayData): 0x05, a content byte,
	 * BE32 source id length, source id, BE32 rest length, format (MJPEG = 2), resolution index,
	 * fps, frame type, then LE32 frame length and the frame.
	 */
	private byte[] videoPayload(byte[] jpeg, int resIndex, int fps) {
		byte[] src = alias().getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x05);
		out.write(0);
		be32(out, src.length);
		out.write(src, 0, src.length);
		be32(out, 4 + 4 + jpeg.length);
		out.write(2);
		out.write(resIndex);
		out.write(fps);
		out.write(0);
		le32(out, jpeg.length);
		out.write(jpeg, 0, jpeg.length);
		return out.toByteArray();
	}

	/**
	 * Audio relay payload (AudioConnectionManager.processServerRelayData): 0x0b, a content byte,
	 * BE32 source id length, source id, BE32 rest length, format (2 = G.711), 3 bytes, LE32 audio
	 * length, 4 bytes, then the μ-law bytes.
	 */
	private byte[] audioPayload(byte[] ulaw) {
		byte[] src = alias().getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x0b);
		out.write(0);
		be32(out, src.length);
		out.write(src, 0, src.length);
		be32(out, 12 + ulaw.length);
		out.write(2);
		out.write(0);
		out.write(0);
		out.write(0);
		le32(out, ulaw.length);
		le32(out, 0);
		out.write(ulaw, 0, ulaw.length);
		return out.toByteArray();
	}

	private static void be32(ByteArrayOutputStream out, int v) {
		out.write(v >>> 24);
		out.write(v >>> 16);
		out.write(v >>> 8);
		out.write(v);
	}

	private static void le32(ByteArrayOutputStream out, int v) {
		out.write(v);
		out.write(v >>> 8);
		out.write(v >>> 16);
		out.write(v >>> 24);
	}

	/**
	 * One media stream to one viewer: created on require-*-send, sends once the viewer's relay
	 * socket joins with its mid, ends on the stop command or when the socket closes.
	 */
	class Stream implements Runnable {
		final long mid;
		final boolean video;
		final CxsHub.Session viewer;
		volatile CxsHub.Relay relay;
		private volatile boolean running = true;

		Stream(long mid, boolean video, CxsHub.Session viewer) {
			this.mid = mid;
			this.video = video;
			this.viewer = viewer;
		}

		StandInCamera camera() {
			return StandInCamera.this;
		}

		/** The viewer's relay socket has joined: start sending. */
		void attach(CxsHub.Relay r) {
			relay = r;
			Thread t = new Thread(this, "StandInCamera-" + alias() + (video ? "-video" : "-audio"));
			t.setDaemon(true);
			t.start();
		}

		void stop() {
			running = false;
			synchronized (streams) {
				streams.remove(this);
			}
			cloud.hub.unregister(this);
		}

		public void run() {
			byte[] pcm = new byte[640];
			long sample = 0;
			while (running && relay != null) {
				try {
					int sleep;
					byte[] payload;
					if (video) {
						int resIndex, fps;
						synchronized (cloud) {
							resIndex = resIndex();
							JsonElement f = obj(settings(), "cam").get("fps");
							fps = f == null ? 5 : Math.max(1, Math.min(15, (int) f.getAsDouble()));
						}
						payload = videoPayload(picture(), resIndex, fps);
						sleep = 1000 / fps;
					} else {
						byte[] ulaw = new byte[pcm.length / 2];
						for (int i = 0; i < ulaw.length; i++, sample++) {
							int v = (int) (8000 * Math.sin(2 * Math.PI * 440 * sample / 8000.0));
							pcm[2 * i] = (byte) v;
							pcm[2 * i + 1] = (byte) (v >> 8);
						}
						G711.encode(pcm, 0, ulaw, 0, ulaw.length, G711.LAW_ULAW);
						payload = audioPayload(ulaw);
						sleep = 40;
					}
					relay.sendMedia(video ? 413 : 414, mid, payload);
					Thread.sleep(sleep);
				} catch (Exception e) {
					break;
				}
			}
			stop();
		}
	}

	static JsonObject obj(JsonObject parent, String key) {
		JsonObject o = parent.getAsJsonObject(key);
		if (o == null) {
			o = new JsonObject();
			parent.add(key, o);
		}
		return o;
	}

	/** Deep merge: objects merge key by key, anything else replaces. */
	static void merge(JsonObject target, JsonObject change) {
		for (String key : change.keySet()) {
			JsonElement v = change.get(key);
			if (v.isJsonObject() && target.get(key) != null && target.get(key).isJsonObject())
				merge(target.getAsJsonObject(key), v.getAsJsonObject());
			else
				target.add(key, v.deepCopy());
		}
	}
}
