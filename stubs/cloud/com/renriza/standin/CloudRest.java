package com.renriza.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * STAND-IN for the cloud's HTTP side (part of {@link StandInCloud}), on 127.0.0.1:
 * <ul>
 * <li>the REST API under /cxs/api, the endpoints the app reaches; every call but sign-up, the
 * two reminders and push registration needs "Authorization: RenrizaSession &lt;sid&gt;" of a
 * live hub session (else 401). Errors are {"errors":[{"code":…}]}. An off-line camera takes no
 * settings (503). No trial or subscription is ever granted;</li>
 * <li>the web pages the login reply names, signed in by their "sid" query or the app's "sid"
 * cookie: events (dvr.html), firmware (the camera's own version, or the waiting one offered and
 * taken), event pictures and clips, and music previews;</li>
 * <li>on a second port, the web server of the camera in setup mode (no owner): /goform/… and the
 * /apcam/for-android/ setup pages, whose finish.asp registers the camera to the account.</li>
 * </ul>
 */
class CloudRest {

	private final StandInCloud cloud;
	private final HttpServer web;
	private final HttpServer setup;
	private final ExecutorService pool;

	CloudRest(StandInCloud cloud) throws IOException {
		this.cloud = cloud;
		pool = Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "StandInWeb");
				t.setDaemon(true);
				return t;
			}
		});
		web = server(new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				serve(ex, false);
			}
		});
		setup = server(new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				serve(ex, true);
			}
		});
	}

	private HttpServer server(HttpHandler handler) throws IOException {
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 50);
		s.createContext("/", handler);
		s.setExecutor(pool);
		s.start();
		return s;
	}

	String baseUrl() {
		return "http://127.0.0.1:" + web.getAddress().getPort();
	}

	int setupPort() {
		return setup.getAddress().getPort();
	}

	void stop() {
		web.stop(0);
		setup.stop(0);
		pool.shutdownNow();
	}

	/** One request: what it asks for, and the answer being built. */
	private static class Call {
		String method;
		String[] path;
		Map<String, String> query = new LinkedHashMap<String, String>();
		JsonObject body;
		/** The session cookie the app sets for its web views (RenrizaCookieManager), or null. */
		String cookieSid;
		JsonObject account;
		int code = 200;
		String type = "application/json;charset=UTF-8";
		byte[] out;
		/** Where a redirect (302) sends the client. */
		String location;

		boolean is(String m, String... p) {
			if (!method.equals(m) || path.length != p.length)
				return false;
			for (int i = 0; i < p.length; i++)
				if (!p[i].equals("*") && !p[i].equals(path[i]))
					return false;
			return true;
		}

		void json(JsonElement e) {
			out = e.toString().getBytes(StandardCharsets.UTF_8);
		}

		void error(int status, String errorCode) {
			code = status;
			JsonObject err = new JsonObject();
			err.addProperty("code", errorCode);
			JsonArray list = new JsonArray();
			list.add(err);
			JsonObject o = new JsonObject();
			o.add("errors", list);
			json(o);
		}

		void page(int status, String html) {
			code = status;
			type = "text/html;charset=UTF-8";
			out = ("<html><body>" + html + "</body></html>").getBytes(StandardCharsets.UTF_8);
		}
	}

	private void serve(HttpExchange ex, boolean camera) throws IOException {
		Call c = new Call();
		try {
			c.method = ex.getRequestMethod();
			String p = ex.getRequestURI().getRawPath();
			c.path = p.replaceAll("^/+|/+$", "").split("/");
			for (int i = 0; i < c.path.length; i++)
				c.path[i] = URLDecoder.decode(c.path[i], "UTF-8");
			String q = ex.getRequestURI().getRawQuery();
			if (q != null)
				for (String pair : q.split("&")) {
					if (pair.isEmpty())
						continue;
					String[] kv = pair.split("=", 2);
					c.query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
				}
			String cookies = ex.getRequestHeaders().getFirst("Cookie");
			if (cookies != null)
				for (String cookie : cookies.split(";")) {
					String[] kv = cookie.trim().split("=", 2);
					if (kv.length == 2 && kv[0].equals("sid"))
						c.cookieSid = kv[1];
				}
			String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8).trim();
			if (body.startsWith("{"))
				c.body = JsonParser.parseString(body).getAsJsonObject();
			synchronized (cloud) {
				finishHighlights();
				if (camera)
					setupPage(c);
				else if (c.path.length >= 2 && c.path[0].equals("cxs") && c.path[1].equals("api"))
					api(c, ex.getRequestHeaders().getFirst("Authorization"));
				else
					webPage(c);
			}
		} catch (Exception e) {
			c.error(400, "bad-request");
		}
		if (c.out == null)
			c.json(new JsonObject());
		ex.getResponseHeaders().set("Content-Type", c.type);
		if (c.location != null)
			ex.getResponseHeaders().set("Location", c.location);
		ex.sendResponseHeaders(c.code, c.out.length);
		OutputStream os = ex.getResponseBody();
		os.write(c.out);
		os.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	// ---- REST API (the cloud's lock is held) ----

	private void api(Call c, String authorization) {
		String[] full = c.path;
		c.path = new String[full.length - 2];
		System.arraycopy(full, 2, c.path, 0, c.path.length);
		if (c.is("POST", "auth", "signup"))
			signup(c);
		else if (c.is("POST", "auth", "forgotPassword", "initiate"))
			forgotPassword(c);
		else if (c.is("POST", "auth", "forgotUsername", "initiate"))
			forgotUsername(c);
		else if (c.is("GET", "pushRegistration"))
			pushRegistration(c);
		else {
			String prefix = "RenrizaSession ";
			String sid = authorization != null && authorization.startsWith(prefix) ? authorization.substring(prefix.length()) : null;
			c.account = cloud.hub.accountOf(sid);
			if (c.account == null)
				c.error(401, "unauthorized");
			else if (c.path.length > 0 && c.path[0].equals("users"))
				users(c);
			else if (c.path.length > 0 && c.path[0].equals("devices"))
				devices(c);
			else if (c.path.length > 0 && c.path[0].equals("schedulers"))
				schedulers(c);
			else if (c.is("GET", "services", "forDevice", "*", "statusFull"))
				statusFull(c);
			else if (c.path.length > 0 && c.path[0].equals("highlights"))
				highlights(c);
			else if (c.is("GET", "uiSettings", "devices", "*") || c.is("POST", "uiSettings", "devices", "*"))
				uiSettings(c);
			else if (c.is("POST", "share", "invite"))
				invite(c);
			else if (c.is("POST", "activityLog", "entries"))
				cloud.activityLog.add(c.body == null ? new JsonObject() : c.body);
			else
				c.error(404, "not-found");
		}
	}

	private void signup(Call c) {
		String user = StandInCloud.str(c.body, "username");
		String pass = StandInCloud.str(c.body, "password");
		if (user == null || user.isEmpty() || pass == null || pass.isEmpty()) {
			c.error(400, "invalid-params");
		} else if (cloud.accounts.containsKey(user) || cloud.accountByAlias(user) != null) {
			c.error(400, "username-exists");
		} else {
			JsonObject a = new JsonObject();
			a.addProperty("id", cloud.newId("u-"));
			a.addProperty("username", user);
			a.addProperty("password", pass);
			a.addProperty("alias", user);
			String full = StandInCloud.str(c.body, "fullName");
			a.addProperty("fullName", full == null ? user : full);
			a.addProperty("email", StandInCloud.str(c.body, "email"));
			a.add("friends", new JsonArray());
			JsonElement lists = c.body.get("emailLists");
			a.add("emailLists", lists != null && lists.isJsonArray() ? lists.deepCopy() : new JsonArray());
			cloud.accounts.put(user, a);
		}
	}

	private void forgotPassword(Call c) {
		JsonObject a = cloud.accounts.get(StandInCloud.str(c.body, "username"));
		String email = StandInCloud.str(c.body, "email");
		if (a == null || (email != null && !email.equalsIgnoreCase(StandInCloud.str(a, "email"))))
			c.error(404, "user-not-found");
		else
			cloud.mails.add("To: " + a.get("email").getAsString() + " | Reset the password of " + a.get("username").getAsString());
	}

	private void forgotUsername(Call c) {
		String email = StandInCloud.str(c.body, "email");
		List<String> names = new ArrayList<String>();
		for (JsonObject a : cloud.accounts.values())
			if (email != null && email.equalsIgnoreCase(StandInCloud.str(a, "email")))
				names.add(a.get("username").getAsString());
		if (names.isEmpty())
			c.error(404, "user-not-found");
		else
			cloud.mails.add("To: " + email + " | Your user name: " + String.join(", ", names));
	}

	private void pushRegistration(Call c) {
		JsonObject a = cloud.accountByAlias(c.query.get("username"));
		if (a == null || c.query.get("deviceToken") == null || c.query.get("deviceToken").isEmpty())
			c.error(400, "invalid-params");
		else
			cloud.pushRegistrations.put(a.get("alias").getAsString(), new LinkedHashMap<String, String>(c.query));
	}

	private void users(Call c) {
		JsonObject a = c.account;
		if (c.is("GET", "users", "self")) {
			c.json(userJson(a));
		} else if (c.is("PUT", "users", "self") && c.body != null) {
			for (String key : new String[] { "fullName", "firstName", "lastName", "email" })
				if (c.body.has(key))
					a.add(key, c.body.get(key).deepCopy());
			c.json(userJson(a));
		} else if (c.is("GET", "users", "self", "emailLists")) {
			JsonObject o = new JsonObject();
			o.add("items", a.getAsJsonArray("emailLists").deepCopy());
			c.json(o);
		} else if (c.is("PUT", "users", "self", "emailLists", "*") && c.body != null) {
			for (JsonElement e : a.getAsJsonArray("emailLists"))
				if (e.getAsJsonObject().get("name").getAsString().equals(c.path[3]))
					StandInCamera.merge(e.getAsJsonObject(), c.body);
		} else {
			c.error(404, "not-found");
		}
	}

	private static JsonObject userJson(JsonObject a) {
		JsonObject u = new JsonObject();
		for (String key : new String[] { "id", "username", "alias", "fullName", "firstName", "lastName", "email" })
			if (a.has(key))
				u.add(key, a.get(key).deepCopy());
		return u;
	}

	/** The camera the path names, if the caller may see it (and, with owner, owns it). */
	private StandInCamera device(Call c, boolean owner) {
		StandInCamera cam = cloud.cameraById(c.path[1]);
		if (cam == null || !cam.canView(c.account)) {
			c.error(404, "device-not-found");
			return null;
		}
		if (owner && !cam.isOwner(c.account)) {
			c.error(403, "not-owner");
			return null;
		}
		return cam;
	}

	private void devices(Call c) {
		if (c.is("GET", "devices")) {
			boolean mine = "true".equals(c.query.get("mineOnly"));
			boolean friends = "true".equals(c.query.get("friendsOnly"));
			boolean online = "true".equals(c.query.get("onlineOnly"));
			JsonArray items = new JsonArray();
			for (StandInCamera cam : cloud.camerasOf(c.account, !friends, !mine))
				if (!online || cam.isOnline())
					items.add(cam.dev.deepCopy());
			JsonObject o = new JsonObject();
			o.add("items", items);
			c.json(o);
			return;
		}
		StandInCamera cam;
		if (c.is("GET", "devices", "*")) {
			if ((cam = device(c, false)) != null)
				c.json(cam.dev);
		} else if (c.is("GET", "devices", "*", "cap")) {
			if ((cam = device(c, false)) != null)
				c.json(StandInCamera.obj(cam.dev, "cap"));
		} else if (c.is("GET", "devices", "*", "settings")) {
			if ((cam = device(c, false)) != null)
				c.json(cam.settings());
		} else if (c.is("PUT", "devices", "*", "settings")) {
			if ((cam = device(c, c.body != null)) != null) {
				if (!cam.isOnline()) {
					c.error(503, "device-offline");
				} else {
					if (c.body != null)
						cam.applySettings(c.body);
					c.json(cam.settings());
				}
			}
		} else if (c.is("GET", "devices", "*", "cam", "frame")) {
			if ((cam = device(c, false)) != null) {
				if (!cam.isOnline()) {
					c.error(503, "device-offline");
				} else {
					c.type = "image/jpeg";
					c.out = cam.picture();
				}
			}
		} else {
			c.error(404, "not-found");
		}
	}

	private void schedulers(Call c) {
		if (c.is("GET", "schedulers")) {
			JsonArray list = new JsonArray();
			for (JsonObject s : cloud.schedulers)
				if (s.get("deviceId").getAsString().equals(c.query.get("deviceId")) && ownsDevice(c, s))
					list.add(s.deepCopy());
			JsonObject o = new JsonObject();
			o.add("list", list);
			c.json(o);
		} else if (c.is("POST", "schedulers") && c.body != null) {
			if (!ownsDevice(c, c.body)) {
				c.error(403, "not-owner");
				return;
			}
			JsonObject s = c.body.deepCopy();
			s.addProperty("id", cloud.newId("s-"));
			s.addProperty("lastModTime", now());
			cloud.schedulers.add(s);
			c.json(s);
		} else {
			JsonObject s = null;
			for (JsonObject each : cloud.schedulers)
				if (c.path.length > 1 && each.get("id").getAsString().equals(c.path[1]) && ownsDevice(c, each))
					s = each;
			if (s == null) {
				c.error(404, "scheduler-not-found");
			} else if (c.is("GET", "schedulers", "*")) {
				c.json(s);
			} else if (c.is("POST", "schedulers", "*") && c.body != null) {
				StandInCamera.merge(s, c.body);
				s.addProperty("id", c.path[1]);
				s.addProperty("lastModTime", now());
				c.json(s);
			} else if (c.is("DELETE", "schedulers", "*")) {
				cloud.schedulers.remove(s);
			} else {
				c.error(404, "not-found");
			}
		}
	}

	private boolean ownsDevice(Call c, JsonObject scheduler) {
		StandInCamera cam = cloud.cameraById(StandInCloud.str(scheduler, "deviceId"));
		return cam != null && cam.isOwner(c.account);
	}

	private void statusFull(Call c) {
		StandInCamera cam = cloud.cameraById(c.path[2]);
		if (cam == null || !cam.canView(c.account)) {
			c.error(404, "device-not-found");
			return;
		}
		JsonObject o = new JsonObject();
		o.addProperty("deviceId", cam.id());
		JsonObject current = cloud.services.getAsJsonObject(cam.id());
		o.add("current", current == null ? new JsonObject() : current.deepCopy());
		c.json(o);
		// the owner's app asks this once it has the camera; a camera with firmware waiting says so then
		if (cam.isOwner(c.account) && cam.waitingFirmware() != null)
			cam.reportInfo();
	}

	private boolean hasHighlightService(StandInCamera cam) {
		JsonObject current = cloud.services.getAsJsonObject(cam.id());
		return current != null && current.has("HIGHLIGHT_VIDEO");
	}

	private void highlights(Call c) {
		String alias = c.account.get("alias").getAsString();
		if (c.is("GET", "highlights", "bgMusic")) {
			JsonArray items = new JsonArray();
			for (JsonElement e : cloud.music) {
				JsonObject m = e.getAsJsonObject().deepCopy();
				m.addProperty("previewUrl", baseUrl() + "/music/" + encode(m.get("name").getAsString()) + ".wav");
				items.add(m);
			}
			JsonObject o = new JsonObject();
			o.add("items", items);
			c.json(o);
		} else if (c.is("GET", "highlights", "status")) {
			boolean enabled = false;
			for (StandInCamera cam : cloud.camerasOf(c.account, true, true))
				enabled |= hasHighlightService(cam);
			c.json(status(!enabled ? "NOT_ENABLED" : cloud.highlightJobs.containsKey(alias) ? "ALREADY_RUNNING" : "NOT_RUNNING"));
		} else if (c.is("POST", "highlights", "do", "generate") && c.body != null) {
			StandInCamera cam = cloud.cameraById(StandInCloud.str(c.body, "deviceId"));
			if (cam == null || !cam.canView(c.account) || !hasHighlightService(cam)) {
				c.json(status("NOT_ENABLED"));
			} else if (cloud.highlightJobs.containsKey(alias)) {
				c.json(status("ALREADY_RUNNING"));
			} else {
				cloud.highlightJobs.put(alias, System.currentTimeMillis() + cloud.highlightSeconds * 1000L);
				JsonObject reel = new JsonObject();
				reel.addProperty("id", cloud.newId("e-"));
				reel.addProperty("type", "MOTION_MP4");
				reel.addProperty("srcType", "cam");
				reel.addProperty("srcId", cam.id());
				reel.addProperty("deviceAlias", cam.alias());
				JsonElement secs = c.body.get("targetDurationSec");
				reel.addProperty("duration", secs == null ? 30 : secs.getAsInt());
				JsonObject values = new JsonObject();
				values.addProperty("cat", "highlight");
				values.addProperty("text", "Highlight reel for " + alias + ", music: " + StandInCloud.str(c.body, "bgMusic"));
				// what the reel looks for and leaves out
				for (String key : new String[] { "requiredDetections", "excludedDetections" })
					if (c.body.has(key))
						values.add(key, c.body.get(key).deepCopy());
				reel.add("values", values);
				pendingReels.put(alias, reel);
				c.json(status("STARTED"));
			}
		} else {
			c.error(404, "not-found");
		}
	}

	/** Reels being made, by user alias; they become events when their job ends. */
	private final Map<String, JsonObject> pendingReels = new LinkedHashMap<String, JsonObject>();

	void finishHighlights() {
		long now = System.currentTimeMillis();
		for (Iterator<Map.Entry<String, Long>> it = cloud.highlightJobs.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, Long> job = it.next();
			if (job.getValue() <= now) {
				it.remove();
				JsonObject reel = pendingReels.remove(job.getKey());
				if (reel != null) {
					reel.addProperty("dttm", now());
					cloud.events.add(reel);
				}
			}
		}
	}

	private static JsonObject status(String status) {
		JsonObject o = new JsonObject();
		o.addProperty("status", status);
		return o;
	}

	private void uiSettings(Call c) {
		StandInCamera cam = cloud.cameraById(c.path[2]);
		if (cam == null || !cam.canView(c.account)) {
			c.error(404, "device-not-found");
			return;
		}
		String key = c.account.get("alias").getAsString() + "/" + cam.id();
		if (c.method.equals("POST")) {
			cloud.uiSettings.put(key, c.body == null ? new JsonObject() : c.body.deepCopy());
		} else {
			JsonObject s = cloud.uiSettings.get(key);
			c.json(s == null ? new JsonObject() : s);
		}
	}

	private void invite(Call c) {
		JsonElement emails = c.body == null ? null : c.body.get("emails");
		if (emails == null) {
			c.error(400, "invalid-params");
			return;
		}
		List<String> to = new ArrayList<String>();
		if (emails.isJsonArray())
			for (JsonElement e : emails.getAsJsonArray())
				to.add(e.getAsString());
		else
			for (String e : emails.getAsString().split("[,;\\s]+"))
				if (!e.isEmpty())
					to.add(e);
		for (String e : to)
			cloud.mails.add("To: " + e + " | " + c.account.get("alias").getAsString() + " invites you to camera "
					+ StandInCloud.str(c.body, "camAlias") + ": " + StandInCloud.str(c.body, "note"));
	}

	// ---- web pages (the cloud's lock is held) ----

	private void webPage(Call c) {
		String last = c.path[c.path.length - 1];
		if (c.path.length == 2 && c.path[0].equals("music") && last.endsWith(".wav")) {
			c.type = "audio/wav";
			c.out = wav(last.hashCode());
		} else if (c.path.length == 2 && c.path[0].equals("media") && (last.endsWith(".jpg") || last.endsWith(".mjpeg"))) {
			JsonObject event = event(last.substring(0, last.lastIndexOf('.')));
			StandInCamera cam = event == null ? null : cloud.cameraById(StandInCloud.str(event, "srcId"));
			if (cam == null) {
				c.page(404, "No such picture");
			} else if (last.endsWith(".jpg")) {
				c.type = "image/jpeg";
				c.out = cam.picture();
			} else {
				// the event's clip: a picture of its camera for each second of the event, as motion JPEG
				ByteArrayOutputStream clip = new ByteArrayOutputStream();
				for (int i = 0; i < event.get("duration").getAsInt(); i++) {
					byte[] picture = cam.picture();
					clip.write(picture, 0, picture.length);
				}
				c.type = "video/x-motion-jpeg";
				c.out = clip.toByteArray();
			}
		} else if (last.equals("dvr.html")) {
			eventsPage(c);
		} else if (last.equals("firmware.html") || (last.equals("update") && c.path.length > 1 && c.path[c.path.length - 2].equals("firmware"))) {
			firmwarePage(c, last.equals("update"));
		} else {
			c.page(404, "Not found");
		}
	}

	/**
	 * The firmware page of the owner's camera named by devId: the latest version, or an offer of
	 * the waiting one whose link (firmware/update) starts the update and redirects to
	 * firmware/done, or to firmware/error when the camera cannot take it.
	 */
	private void firmwarePage(Call c, boolean update) {
		JsonObject a = pageAccount(c);
		StandInCamera cam = cloud.camera(c.query.get("devId"));
		if (a == null) {
			c.page(401, "Please sign in again.");
		} else if (cam == null || !cam.isOwner(a)) {
			c.page(404, "No such camera.");
		} else if (update) {
			c.code = 302;
			c.location = "/app/c/mobile/firmware/" + (cam.startFirmwareUpdate() ? "done" : "error");
		} else {
			JsonObject hw = StandInCamera.obj(cam.dev, "hw");
			String current = html(StandInCloud.str(hw, "firmwareVersion"));
			String model = html(StandInCloud.str(hw, "model"));
			String up = cam.waitingFirmware();
			if (up == null)
				c.page(200, "<h1>Firmware</h1><p id=\"status\">Firmware " + current + " is the latest for " + model + ".</p>");
			else
				c.page(200, "<h1>Firmware</h1><p id=\"status\">Firmware " + html(up) + " is available for " + model + " (now "
						+ current + ").</p><a id=\"update\" href=\"firmware/update?devId=" + encode(cam.alias()) + "\">Update</a>");
		}
	}

	/** The signed-in account of a page: its "sid" query, else its session cookie; null if neither is live. */
	private JsonObject pageAccount(Call c) {
		JsonObject a = cloud.hub.accountOf(c.query.get("sid"));
		return a != null ? a : cloud.hub.accountOf(c.cookieSid);
	}

	private JsonObject event(String id) {
		for (JsonObject e : cloud.events)
			if (e.get("id").getAsString().equals(id))
				return e;
		return null;
	}

	/** The events of the cameras the session's user may see, newest first; deviceId/devid filter. */
	private void eventsPage(Call c) {
		JsonObject a = pageAccount(c);
		if (a == null) {
			c.page(401, "Please sign in again.");
			return;
		}
		String devId = c.query.get("deviceId");
		String devAlias = c.query.get("devid");
		StringBuilder sb = new StringBuilder("<h1>Events</h1><ul id=\"events\">");
		List<StandInCamera> visible = cloud.camerasOf(a, true, true);
		for (int i = cloud.events.size() - 1; i >= 0; i--) {
			JsonObject e = cloud.events.get(i);
			StandInCamera cam = cloud.cameraById(StandInCloud.str(e, "srcId"));
			if (cam == null || !visible.contains(cam) || (devId != null && !devId.equals(cam.id()))
					|| (devAlias != null && !devAlias.equals(cam.alias())))
				continue;
			String id = e.get("id").getAsString();
			boolean selected = id.equals(c.query.get("eventid"));
			sb.append("<li id=\"").append(html(id)).append('"').append(selected ? " class=\"selected\"" : "").append('>')
					.append(html(StandInCloud.str(e, "dttm"))).append(' ').append(html(StandInCloud.str(e, "type")))
					.append(' ').append(html(cam.displayName())).append(" <img src=\"/media/").append(html(id))
					.append(".jpg\"></li>");
		}
		c.page(200, sb.append("</ul>").toString());
	}

	// ---- the setup camera's own web server (the cloud's lock is held) ----

	private void setupPage(Call c) {
		StandInCamera cam = null;
		for (StandInCamera each : cloud.cameras.values())
			if (cam == null && each.owner() == null)
				cam = each;
		String page = c.path[c.path.length - 1];
		if (cam == null) {
			c.code = 404;
			c.out = new byte[0];
		} else if (c.path[0].equals("goform") && (page.equals("getSystemSettings") || page.equals("getOemInfo"))) {
			// "name:value" lines for the names asked, in the case they were asked in
			StringBuilder sb = new StringBuilder();
			for (String name : c.query.keySet()) {
				String value = cameraInfo(cam, name);
				if (value != null)
					sb.append(name).append(':').append(value).append('\n');
			}
			c.type = "text/plain;charset=UTF-8";
			c.out = sb.toString().getBytes(StandardCharsets.UTF_8);
		} else if (c.path[0].equals("goform") && page.equals("clearSetupStatus")) {
			c.type = "text/plain;charset=UTF-8";
			c.out = "OK\n".getBytes(StandardCharsets.UTF_8);
		} else if (page.equals("CamPreview.asp")) {
			String tz = c.query.get("TZ");
			if (tz != null)
				cam.settings().addProperty("timeZone", tz);
			c.page(200, "<h1>" + html(cam.displayName()) + "</h1><img src=\"/goform/snapshot.jpg\">"
					+ "<p>Cloud: " + html(c.query.get("RenrizaServerIp")) + "</p><a href=\"aplist.asp\">Next</a>");
		} else if (page.equals("snapshot.jpg")) {
			c.type = "image/jpeg";
			c.out = cam.picture();
		} else if (page.equals("aplist.asp")) {
			c.page(200, "<form action=\"finish.asp\"><input name=\"username\"><input name=\"password\" type=\"password\">"
					+ "<select name=\"ssid\"><option>HomeNet</option></select><input type=\"submit\"></form>");
		} else if (page.equals("finish.asp")) {
			JsonObject a = cloud.accounts.get(c.query.get("username"));
			if (a == null || !a.get("password").getAsString().equals(c.query.get("password"))) {
				c.page(403, "<p id=\"status\">The account name or password is wrong.</p>");
			} else {
				StandInCamera.obj(cam.dev, "ownership").addProperty("ownerId", a.get("id").getAsString());
				StandInCamera.obj(cam.dev, "status").addProperty("online", true);
				c.page(200, "<p id=\"status\">Setup complete: " + html(cam.displayName()) + " is now on "
						+ html(a.get("username").getAsString()) + "'s account.</p>");
			}
		} else {
			c.page(404, "Not found");
		}
	}

	/** The values the setup camera reports, from its hardware entry; names match in any case. */
	private static String cameraInfo(StandInCamera cam, String name) {
		JsonObject hw = StandInCamera.obj(cam.dev, "hw");
		String camInfo = StandInCloud.str(hw, "camInfo");
		String brand = camInfo == null ? "" : camInfo.split(":")[0];
		String model = StandInCloud.str(hw, "model");
		if (name.equalsIgnoreCase("systemModel"))
			return "Imogen-" + model;
		if (name.equalsIgnoreCase("systemVersion"))
			return StandInCloud.str(hw, "firmwareVersion");
		if (name.equalsIgnoreCase("brandName"))
			return brand;
		if (name.equalsIgnoreCase("longBrandName"))
			return brand + " " + model;
		if (name.equalsIgnoreCase("partnerId"))
			return StandInCloud.str(hw, "partnerId");
		return null;
	}

	// ---- helpers ----

	private static String now() {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		return df.format(new Date());
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
		} catch (IOException e) {
			return s;
		}
	}

	private static String html(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Two seconds of a tone as 8 kHz 16-bit mono WAV; the pitch follows the seed. */
	private static byte[] wav(int seed) {
		int samples = 16000;
		double hz = 300 + Math.abs(seed % 400);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write('R'); out.write('I'); out.write('F'); out.write('F');
		le(out, 36 + samples * 2, 4);
		for (char ch : "WAVEfmt ".toCharArray())
			out.write(ch);
		le(out, 16, 4);
		le(out, 1, 2);
		le(out, 1, 2);
		le(out, 8000, 4);
		le(out, 16000, 4);
		le(out, 2, 2);
		le(out, 16, 2);
		for (char ch : "data".toCharArray())
			out.write(ch);
		le(out, samples * 2, 4);
		for (int i = 0; i < samples; i++)
			le(out, (int) (6000 * Math.sin(2 * Math.PI * hz * i / 8000)), 2);
		return out.toByteArray();
	}

	private static void le(ByteArrayOutputStream out, int v, int bytes) {
		for (int i = 0; i < bytes; i++)
			out.write(v >>> (8 * i));
	}
}
