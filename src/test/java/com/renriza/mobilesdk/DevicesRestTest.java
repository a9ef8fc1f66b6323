/*
 * Each test starts a RestLoopback server and points the REST calls at it. It then initialises
 * UsersManager and DevicesManager with listeners that record the added aliases and the device-list
 * outcome, and stops the server afterwards. A test scripts replies with respond or respondAlways,
 * triggers a DevicesManager or DevicesHelper call, and waits on a value or condition that the
 * callback sets. It then inspects the recorded calls' method, path, query, headers and body. Most
 * tests first fill the manager through loadDevices, which clears the recorded calls so a test's
 * own requests start at index 0.
 */
package com.renriza.mobilesdk;

import static com.renriza.mobilesdk.RestLoopback.json;
import static com.renriza.mobilesdk.RestLoopback.waitFor;
import static com.renriza.mobilesdk.RestLoopback.waitForValue;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * DevicesManager and DevicesHelper against a loopback REST server.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicesRestTest {

    /**
     * d1 is owned by u1, the id the users/self reply gives the current user, so it is listed as
     * mine. d2 is owned by u9 and is listed under friends. d1 has a motion zone mask of "00",
     * which the update test changes, and d2 has an empty cam object.
     */
    private static final String DEVICE_LIST = "{\"items\":["
            + "{\"id\":\"d1\",\"alias\":\"cam1\",\"ownership\":{\"ownerId\":\"u1\"},\"status\":{\"online\":true},"
            + "\"settings\":{\"displayName\":\"Porch\",\"cam\":{\"fps\":10.0,\"motionZoneMask\":\"00\"}}},"
            + "{\"id\":\"d2\",\"alias\":\"cam2\",\"ownership\":{\"ownerId\":\"u9\"},"
            + "\"settings\":{\"displayName\":\"Shop\",\"cam\":{}}}]}";

    private RestLoopback server;
    /**
     * Aliases are kept in the order the DeviceListChangeListener reports them.
     */
    private final List<String> added = new ArrayList<>();
    /**
     * Set to "ok" or "failed <code>" by the list listener. loadDevices leaves it at "ok", and the
     * sign-in test waits on it directly.
     */
    private final AtomicReference<String> listOutcome = new AtomicReference<>();

    @Before
    public void setUp() throws Exception {
        server = new RestLoopback();
        server.useAsRestServer();
        UsersManager.init();
        DevicesManager.init(null, new DevicesManager.DeviceListChangeListener() {
            @Override
            public void onDeviceAdded(String alias) {
                added.add(alias);
            }

            @Override
            public void onDeviceRemoved(String alias) {
            }
        });
        // The list listener is set on the instance that init has just created, so it must come
        // after init.
        DevicesManager.getInstance().setDeviceListListener(new DevicesManager.DeviceListListener() {
            @Override
            public void onDeviceListRetrievalSucceeded() {
                listOutcome.set("ok");
            }

            @Override
            public void onDeviceListRetrievalFailed(int errorCode, ErrorResponse error) {
                listOutcome.set("failed " + errorCode);
            }
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** As ConnectionManager does after the CXS login: current user, then the device list. */
    @Test
    public void signInFetchesUserThenDeviceListIntoManagerAndListeners() throws Exception {
        server.respond(new RestLoopback.Responder() {
            @Override
            public RestLoopback.Reply answer(RestLoopback.Call call) {
                // The user request comes first and gets user u1. Every other path gets the device
                // list, so calls[1] is the list request.
                if (call.path.equals("/cxs/api/users/self")) {
                    return json(200, "{\"id\":\"u1\",\"username\":\"ann\",\"alias\":\"ann01\"}");
                }
                return json(200, DEVICE_LIST);
            }
        });
        // The device list is requested from both callbacks, so the list is fetched whether or not
        // the user lookup succeeds. With u1 known first, d1 lands under MINE and d2 under FRIENDS.
        UsersManager.getInstance().retrieveCurrentUser(new UsersManager.OnUserRetrievalFinishedListener() {
            @Override
            public void onUserRetrievalSucceeded(RenrizaUser user) {
                new DevicesHelper().retrieveDeviceList();
            }

            @Override
            public void onUserRetrievalFailed(int code, ErrorResponse errorResponse) {
                new DevicesHelper().retrieveDeviceList();
            }
        });
        waitForValue(listOutcome);

        assertEquals("ok", listOutcome.get());
        RestLoopback.Call list = server.calls.get(1);
        assertEquals("GET", list.method);
        assertEquals("/cxs/api/devices", list.path);
        // All three filter flags are false, so the whole list is asked for. The surrounding &
        // marks show that other parameters sit before and after them.
        assertTrue(list.query, list.query.contains("&onlineOnly=false&mineOnly=false&friendsOnly=false&"));
        // The session id travels with the "RenrizaSession " prefix, and the partner id travels in
        // its own header.
        assertEquals("RenrizaSession " + RestLoopback.SESSION_ID, list.header("Authorization"));
        assertEquals(RestLoopback.PARTNER_ID, list.header("RenrizaPartnerId"));

        DevicesManager devices = DevicesManager.getInstance();
        assertEquals(Arrays.asList("cam1"), devices.getDeviceAliasList(DevicesManager.DeviceOwner.MINE, false));
        assertEquals(Arrays.asList("cam2"), devices.getDeviceAliasList(DevicesManager.DeviceOwner.FRIENDS, false));
        assertEquals("Porch", devices.getDeviceById("d1").getSettings().getDisplayName());
        // Aliases arrive in the order the devices appear in the list.
        assertEquals(Arrays.asList("cam1", "cam2"), added);
    }

    @Test
    public void updateDeviceSendsOnlyTheChangedSettings() throws Exception {
        loadDevices();
        final AtomicReference<String> updated = new AtomicReference<>();
        server.respondAlways(200, "{}");

        // The object is edited in place, yet the PUT below carries only the two changed fields.
        // This shows the manager compares the edit against its own original rather than against
        // this object.
        Device edited = DevicesManager.getInstance().getDeviceById("d1");
        edited.getSettings().setDisplayName("Yard");
        edited.getSettings().getCamSettings().setMotionZoneMask("ff");
        DevicesManager.getInstance().updateDevice(edited, new DevicesManager.DeviceUpdateListener() {
            @Override
            public void onDeviceUpdated(String deviceId) {
                updated.set(deviceId);
            }

            @Override
            public void onDeviceUpdateFailed(int errorCode, ErrorResponse error) {
                // On failure a value is still set, so the wait ends and the assertions report the
                // failure instead of waiting forever. The other tests' failure callbacks follow
                // the same rule.
                updated.set("failed " + errorCode);
            }
        });
        waitForValue(updated);

        assertEquals("d1", updated.get());
        RestLoopback.Call put = server.onlyCall();
        assertEquals("PUT", put.method);
        assertEquals("/cxs/api/devices/d1/settings", put.path);
        // The body holds only displayName and cam.motionZoneMask. fps and status stay out because
        // they did not change.
        assertEquals(new JsonParser().parse("{\"displayName\":\"Yard\",\"cam\":{\"motionZoneMask\":\"ff\"}}"), put.json());
        // After success, the manager's copy carries the new name.
        assertEquals("Yard", DevicesManager.getInstance().getDeviceById("d1").getSettings().getDisplayName());
    }

    @Test
    public void retrieveSettingsGetsThemAndReplacesTheCachedOnes() throws Exception {
        loadDevices();
        final AtomicReference<DeviceSettings> received = new AtomicReference<>();
        server.respondAlways(200, "{\"displayName\":\"Attic\",\"cam\":{\"fps\":5.0}}");

        DevicesManager.getInstance().retrieveSettings("d1", new DevicesManager.SettingsRetrievalListener() {
            @Override
            public void onSettingsRetrievalSucceeded(String deviceId, DeviceSettings settings) {
                received.set(settings);
            }

            @Override
            public void onSettingsRetrievalFailed() {
                received.set(new DeviceSettings());
            }
        });
        waitForValue(received);

        RestLoopback.Call get = server.onlyCall();
        assertEquals("GET", get.method);
        assertEquals("/cxs/api/devices/d1/settings", get.path);
        // The GET is sent with an empty body.
        assertEquals(0, get.body.length);
        assertEquals("Attic", received.get().getDisplayName());
        assertEquals("Attic", DevicesManager.getInstance().getDeviceById("d1").getSettings().getDisplayName());
    }

    @Test
    public void addedPrivacyEntryIsCachedOnTheDevice() throws Exception {
        loadDevices();
        final List<String> outcomes = new ArrayList<>();
        server.respond(new RestLoopback.Responder() {
            @Override
            public RestLoopback.Reply answer(RestLoopback.Call call) {
                // The GET gets an empty privacy list, and the POST gets an empty object.
                return json(200, call.method.equals("GET") ? "{\"privacyList\":[]}" : "{}");
            }
        });
        DevicesManager.getInstance().retrievePrivacyList("d1", new DevicesManager.PrivacyListListener() {
            @Override
            public void onPrivacyListRetrievalSucceeded(String privacyList) {
                outcomes.add("list");
            }

            @Override
            public void onPrivacyListRetrievalFailed(int errorCode, ErrorResponse errorResponse) {
                outcomes.add("list failed");
            }
        });
        // The add starts only after the list callback has run, so the POST is calls[1].
        waitFor(new RestLoopback.Condition() {
            @Override
            public boolean met() {
                return outcomes.size() == 1;
            }
        });

        DevicesManager.getInstance().addPrivacy("d1", null, null, new DevicesManager.PrivacyAddListener() {
            @Override
            public void onPrivacyAddSucceeded(String privacyId) {
                outcomes.add("added");
            }

            @Override
            public void onPrivacyAddFailed(int errorCode, ErrorResponse errorResponse) {
                outcomes.add("add failed");
            }
        });
        waitFor(new RestLoopback.Condition() {
            @Override
            public boolean met() {
                return outcomes.size() == 2;
            }
        });

        assertEquals(Arrays.asList("list", "added"), outcomes);
        RestLoopback.Call post = server.calls.get(1);
        assertEquals("POST", post.method);
        assertEquals("/cxs/api/devices/d1/privacy", post.path);
        // The POST carries status "Active" even though both middle arguments were null.
        assertEquals("Active", post.json().get("status").getAsString());
        // The original device holds one privacy entry even though the POST reply was only {}.
        assertEquals(1, DevicesManager.getInstance().getOriginalDeviceById("d1").getDevicePrivacyList().size());
    }

    @Test
    public void cameraFrameArrivesAsRawBytes() throws Exception {
        loadDevices();
        final byte[] jpeg = {(byte) 0xff, (byte) 0xd8, 0, 10, (byte) 0xff, (byte) 0xd9};
        final AtomicReference<byte[]> frame = new AtomicReference<>();
        server.respond(new RestLoopback.Responder() {
            @Override
            public RestLoopback.Reply answer(RestLoopback.Call call) {
                // The bytes are sent as the raw reply body rather than through json(), and must
                // come back unchanged.
                return new RestLoopback.Reply(200, jpeg);
            }
        });

        DevicesManager.getInstance().retrieveCameraFrame("d1", new DevicesManager.CameraFrameRetrievalListener() {
            @Override
            public void onCameraFrameRetrievalSucceeded(byte[] cameraFrame) {
                frame.set(cameraFrame);
            }

            @Override
            public void onCameraFrameRetrievalFailed(int errorCode, ErrorResponse errorResponse) {
                frame.set(new byte[0]);
            }
        });
        waitForValue(frame);

        assertEquals("/cxs/api/devices/d1/cam/frame", server.onlyCall().path);
        assertArrayEquals(jpeg, frame.get());
    }

    /** Fills DevicesManager from the REST device list, then forgets the requests. */
    private void loadDevices() throws Exception {
        // The reply is set before the list is requested, so the first request is already answered
        // with the list.
        server.respondAlways(200, DEVICE_LIST);
        new DevicesHelper().retrieveDeviceList();
        waitForValue(listOutcome);
        // Clearing the calls lets each test count and index only its own requests.
        server.calls.clear();
    }
}
