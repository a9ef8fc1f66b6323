package com.renriza.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * STAND-IN for the vendor's cloud, used by the start command and the tests; the real servers
 * cannot be had. It plays, on 127.0.0.1 only, the CXS messaging hub (a TLS socket: login,
 * contact lists, pushed commands, keep-alive, relay sockets for media; {@link CxsHub}), the REST
 * API under /cxs/api and the web pages the login reply points at ({@link CloudRest}), and the
 * cameras ({@link StandInCamera}), including the setup web pages of a camera in setup mode.
 * <p>
 * State lives in memory, seeded from stubs/cloud/cloud-seed.json: accounts, devices in the REST
 * JSON shape (a device without ownership.ownerId is in setup mode), schedulers, services,
 * events and background music. What a call changes, the next call returns.
 * <p>
 * Use: {@code StandInCloud cloud = StandInCloud.start();} then point the app at it: preference
 * settings_server = "127.0.0.1", settings_SSL_port = {@link #hubPort()}; the login reply carries
 * {@link #restBaseUrl()} and the other URLs. DeviceSetupManager.setCameraAddress({@link
 * #cameraSetupAddress()}) with a Wi-Fi gateway of 127.0.0.1 reaches the setup camera.
 */
public class StandInCloud {

	/** The seed read by {@link #start()}, relative to the project directory. */
	public static final String SEED_FILE = "stubs/cloud/cloud-seed.json";
	/** Self-signed key for 127.0.0.1, made once with keytool -genkeypair (store password "standin"). */
	public static final String KEYSTORE_FILE = "stubs/cloud/standin.p12";

	final Map<String, JsonObject> accounts = new LinkedHashMap<String, JsonObject>();
	final Map<String, StandInCamera> cameras = new LinkedHashMap<String, StandInCamera>();
	final List<JsonObject> schedulers = new ArrayList<JsonObject>();
	final JsonObject services;
	final List<JsonObject> events = new ArrayList<JsonObject>();
	final JsonArray music;
	/** Mails the cloud would send (password/user name reminders, share invitations), newest last. */
	final List<String> mails = new ArrayList<String>();
	/** Push registrations by user alias: the query of the last registration call. */
	final Map<String, Map<String, String>> pushRegistrations = new LinkedHashMap<String, Map<String, String>>();
	/** Activity log entries posted by the app. */
	final List<JsonObject> activityLog = new ArrayList<JsonObject>();
	/** UI settings by "user alias/device id". */
	final Map<String, JsonObject> uiSettings = new LinkedHashMap<String, JsonObject>();
	/** Highlight generation end times by user alias (milliseconds). */
	final Map<String, Long> highlightJobs = new LinkedHashMap<String, Long>();
	final int highlightSeconds;
	/** How long a firmware update runs. */
	final int firmwareSeconds;
	private int nextId = 5000;

	CxsHub hub;
	CloudRest rest;

	private StandInCloud(JsonObject seed) {
		for (JsonElement e : seed.getAsJsonArray("accounts")) {
			JsonObject a = e.getAsJsonObject();
			accounts.put(a.get("username").getAsString(), a);
		}
		for (JsonElement e : seed.getAsJsonArray("devices")) {
			StandInCamera cam = new StandInCamera(this, e.getAsJsonObject());
			cameras.put(cam.alias(), cam);
		}
		for (JsonElement e : seed.getAsJsonArray("schedulers"))
			schedulers.add(e.getAsJsonObject());
		for (JsonElement e : seed.getAsJsonArray("events"))
			events.add(e.getAsJsonObject());
		services = seed.getAsJsonObject("services");
		music = seed.getAsJsonArray("music");
		highlightSeconds = seed.get("highlightSeconds").getAsInt();
		firmwareSeconds = seed.get("firmwareSeconds").getAsInt();
	}

	public static StandInCloud start() throws Exception {
		return start(new File(SEED_FILE));
	}

	/** Starts the hub, the REST server and the setup pages on free ports of 127.0.0.1. */
	public static StandInCloud start(File seedFile) throws Exception {
		JsonObject seed;
		Reader r = new InputStreamReader(new FileInputStream(seedFile), StandardCharsets.UTF_8);
		try {
			seed = JsonParser.parseReader(r).getAsJsonObject();
		} finally {
			r.close();
		}
		StandInCloud cloud = new StandInCloud(seed);
		File keyFile = new File(seedFile.getParentFile(), new File(KEYSTORE_FILE).getName());
		cloud.rest = new CloudRest(cloud);
		cloud.hub = new CxsHub(cloud, sslContext(keyFile));
		return cloud;
	}

	private static SSLContext sslContext(File keyFile) throws Exception {
		char[] pass = "standin".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream(keyFile);
		try {
			ks.load(in, pass);
		} finally {
			in.close();
		}
		// the JDK's own TLS, whatever provider the test host puts first
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(ks, pass);
		SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	public void stop() {
		hub.stop();
		rest.stop();
		for (StandInCamera cam : cameras.values())
			cam.stopAll();
	}

	/** The hub's TLS port: the app's settings_SSL_port. Relay sockets use it too. */
	public int hubPort() {
		return hub.port();
	}

	/** "http://127.0.0.1:port/cxs/api", also handed out in the login reply. */
	public String restBaseUrl() {
		return rest.baseUrl() + "/cxs/api";
	}

	/** "127.0.0.1:port" of the camera setup pages, for DeviceSetupManager.setCameraAddress. */
	public String cameraSetupAddress() {
		return "127.0.0.1:" + rest.setupPort();
	}

	public StandInCamera camera(String alias) {
		return cameras.get(alias);
	}

	/**
	 * Queues a text command ("name|field|…|", names as in CommandHandler) for every session of the
	 * user; with none signed in it waits for the next login. Several commands go as one push.
	 */
	public void push(String userAlias, String... commands) {
		hub.push(userAlias, commands);
	}

	/** Mails the cloud has sent, oldest first. */
	public synchronized List<String> mails() {
		return new ArrayList<String>(mails);
	}

	/** The query of the user's last push registration, or null. */
	public synchronized Map<String, String> pushRegistration(String userAlias) {
		return pushRegistrations.get(userAlias);
	}

	/** The activity log entries the app has posted. */
	public synchronized List<JsonObject> activityLog() {
		return new ArrayList<JsonObject>(activityLog);
	}

	/** The events the cloud keeps, oldest first; a highlight reel joins them when its job has ended. */
	public synchronized List<JsonObject> events() {
		rest.finishHighlights();
		return new ArrayList<JsonObject>(events);
	}

	/** Keep-alives the hub has received on the user's newest session. */
	public int keepAlives(String userAlias) {
		return hub.keepAlives(userAlias);
	}

	/** Resets the user's main connections to the hub, as a lost network does. */
	public void dropConnection(String userAlias) {
		hub.drop(userAlias);
	}

	/** The session id of a signed-in user's newest session, or null. */
	public String sessionId(String userAlias) {
		return hub.sessionId(userAlias);
	}

	// ---- state helpers shared by the hub, the REST API and the cameras (callers hold the lock) ----

	synchronized String newId(String prefix) {
		return prefix + (nextId++);
	}

	JsonObject accountByAlias(String alias) {
		for (JsonObject a : accounts.values())
			if (a.get("alias").getAsString().equals(alias))
				return a;
		return null;
	}

	JsonObject accountById(String id) {
		for (JsonObject a : accounts.values())
			if (a.get("id").getAsString().equals(id))
				return a;
		return null;
	}

	StandInCamera cameraById(String id) {
		for (StandInCamera cam : cameras.values())
			if (cam.id().equals(id))
				return cam;
		return null;
	}

	/** Cameras the user owns, then those shared with the user and not private. */
	List<StandInCamera> camerasOf(JsonObject account, boolean own, boolean shared) {
		List<StandInCamera> list = new ArrayList<StandInCamera>();
		String alias = account.get("alias").getAsString();
		for (StandInCamera cam : cameras.values())
			if (own && cam.isOwner(account))
				list.add(cam);
		for (StandInCamera cam : cameras.values())
			if (shared && !cam.isOwner(account) && cam.isSharedWith(alias) && !cam.isHidden())
				list.add(cam);
		return list;
	}

	static String str(JsonObject o, String key) {
		JsonElement e = o == null ? null : o.get(key);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}
}
