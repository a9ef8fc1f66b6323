/*
 * Each test starts a RestLoopback in setUp and makes it the SDK's REST server, gives it a canned
 * reply with respond or respondAlways, and calls one manager with a listener that writes into an
 * AtomicReference. waitForValue then waits for that reference to be filled before the test reads
 * server.calls, the recorded requests with their method, path, headers and body. The test then
 * checks where the manager put the parsed reply: its current user, its caches by id, or the
 * listener's arguments. Managers are reached through init and getInstance, or constructed
 * directly, and init runs before getInstance where a test calls it.
 */
package com.renriza.mobilesdk;

import static com.renriza.mobilesdk.RestLoopback.json;
import static com.renriza.mobilesdk.RestLoopback.waitForValue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;
import com.renriza.im.ServerManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The SDK managers other than DevicesManager against a loopback REST server: each request's verb,
 * path, headers and body, and where its reply lands.
 */
@RunWith(RobolectricTestRunner.class)
public class ManagersRestTest {

    /**
     * Replaced in each setUp and stopped in each tearDown, so the recorded calls and replies of
     * one test never carry over into the next.
     */
    private RestLoopback server;

    @Before
    public void setUp() throws Exception {
        server = new RestLoopback();
        // After this call the managers' requests reach this loopback, which is why server.calls
        // can be checked below.
        server.useAsRestServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** ApiClient waits a second and re-sends on 401, six times at most. */
    @Test
    public void currentUserRequestIsRetriedOn401() throws Exception {
        // Counts the requests answered so far. incrementAndGet returns 1 and 2 for the first two
        // requests, which get 401. From 3 on the reply is 200 with the user, so a run that
        // succeeds ends after exactly three requests.
        final AtomicInteger answered = new AtomicInteger();
        server.respond(new RestLoopback.Responder() {
            @Override
            public RestLoopback.Reply answer(RestLoopback.Call call) {
                return answered.incrementAndGet() <= 2 ? json(401, "{\"errors\":[]}")
                        : json(200, "{\"id\":\"u1\",\"username\":\"ann\",\"alias\":\"ann01\"}");
            }
        });
        // init runs before getInstance so the singleton exists when retrieveCurrentUser is called.
        UsersManager.init();
        // Holds either the RenrizaUser on success or the Integer code on failure, so the asserts
        // can tell the two outcomes apart by type.
        final AtomicReference<Object> outcome = new AtomicReference<>();
        UsersManager.OnUserRetrievalFinishedListener listener = new UsersManager.OnUserRetrievalFinishedListener() {
            @Override
            public void onUserRetrievalSucceeded(RenrizaUser user) {
                outcome.set(user);
            }

            @Override
            public void onUserRetrievalFailed(int code, ErrorResponse errorResponse) {
                outcome.set(code);
            }
        };
        UsersManager.getInstance().retrieveCurrentUser(listener);
        // The listener fires after the request completes, so nothing below may read outcome or
        // server.calls until this wait returns.
        waitForValue(outcome);

        // Two 401 replies and then the 200 make three requests in all.
        assertEquals(3, server.calls.size());
        RestLoopback.Call last = server.calls.get(2);
        assertEquals("GET", last.method);
        assertEquals("/cxs/api/users/self", last.path);
        // Even the third, retried request still carries the session header, so a retry sends the
        // same headers as the first try.
        assertEquals("RenrizaSession " + RestLoopback.SESSION_ID, last.header("Authorization"));
        assertEquals("u1", ((RenrizaUser) outcome.get()).getUserId());
        // The alias from the reply is kept as the manager's current user, not only handed to the
        // listener.
        assertEquals("ann01", UsersManager.getInstance().getCurrentUser().getAlias());

        // Both are reset so the next wait doesn't return at once with the old user, and the count
        // below covers only the second run.
        server.calls.clear();
        outcome.set(null);
        server.respondAlways(401, "{\"errors\":[]}");
        UsersManager.getInstance().retrieveCurrentUser(listener);
        waitForValue(outcome);
        assertEquals(401, outcome.get());
        // The 401 never changes now, so the first request plus the six re-sends give 7 calls
        // before the code 401 reaches onUserRetrievalFailed.
        assertEquals(7, server.calls.size());
    }

    /** Sign-up goes to the server the screen names; a taken username comes back as its code. */
    @Test
    public void signUpPostsTheAccountAndPassesOnTheErrorCode() throws Exception {
        ServerManager.reset();
        // Every request, whatever its path, gets 409 and an error list with one code.
        server.respondAlways(409, "{\"errors\":[{\"code\":\"username-exists\"}]}");
        AuthenticationManager.init();
        final AtomicReference<ErrorResponse> failure = new AtomicReference<>();
        // The null fourth argument adds nothing to the body below, which has no key for it.
        AuthenticationManager.getInstance().signup(server.url(), "ann01", "secret", "ann@example.com", null,
                new AuthenticationManager.OnSignupFinishedListener() {
                    @Override
                    public void onSignupSucceeded() {
                    }

                    @Override
                    public void onSignupFailed(int statusCode, ErrorResponse error) {
                        failure.set(error);
                    }
                });
        // The wait ends only through onSignupFailed, since onSignupSucceeded sets nothing.
        waitForValue(failure);

        RestLoopback.Call post = server.onlyCall();
        assertEquals("POST", post.method);
        assertEquals("/cxs/api/auth/signup", post.path);
        // Sign-up is sent without an Authorization header, unlike the session-bearing call in the
        // test above.
        assertNull(post.header("Authorization"));
        assertTrue(post.header("Content-Type").startsWith("application/json"));
        // The parsed JSON trees are compared, so key order and spacing don't matter. The body has
        // the three fields given plus newApi set to true.
        assertEquals(new JsonParser().parse(
                "{\"username\":\"ann01\",\"password\":\"secret\",\"email\":\"ann@example.com\",\"newApi\":true}"),
                post.json());
        // The code is read from the 409 body's errors array and reaches the listener as an
        // ErrorResponse.
        assertEquals("username-exists", failure.get().getErrors().get(0).getCode());
    }

    /** The reply reaches the listener under the caller's own request id; dates are ISO-8601. */
    @Test
    public void addedSchedulerComesBackUnderTheCallersRequestId() throws Exception {
        server.respondAlways(200, "{\"id\":\"s1\",\"deviceId\":\"d1\",\"lastModTime\":\"2016-03-01T08:30:00Z\"}");
        final AtomicReference<String> requestId = new AtomicReference<>();
        final AtomicReference<Scheduler> added = new AtomicReference<>();
        // SchedulersListener leaves every callback empty. Only the add outcome is overridden here.
        SchedulersManager manager = new SchedulersManager(RestLoopback.PARTNER_ID, "en-us", new SchedulersListener() {
            @Override
            public void onSchedulerAdded(String id, Scheduler scheduler) {
                added.set(scheduler);
                requestId.set(id);
            }

            @Override
            public void onSchedulerAddFailed(String id, int responseCode, String reason) {
                // A failure also fills requestId, so the wait ends either way and the assert below
                // shows the status code.
                requestId.set("failed " + responseCode);
            }
        });
        Scheduler scheduler = new Scheduler();
        scheduler.setDeviceId("d1");
        // "req-7" is chosen by the caller and never sent. It must come back unchanged in
        // onSchedulerAdded.
        manager.addScheduler("req-7", scheduler, null);
        waitForValue(requestId);

        RestLoopback.Call post = server.onlyCall();
        assertEquals("POST", post.method);
        assertEquals("/cxs/api/schedulers", post.path);
        assertEquals("d1", post.json().get("deviceId").getAsString());
        assertEquals("req-7", requestId.get());
        // The Z suffix marks UTC, so the timestamp in the reply must parse to 1456821000000 ms
        // whatever the local zone is.
        assertEquals(1456821000000L, added.get().getLastModTime().getTime());
        // The scheduler is cached under "s1", the id from the reply, not under the caller's
        // request id.
        assertNotNull(manager.getScheduler("s1"));
    }

    @Test
    public void serviceStatusIsCachedPerDevice() throws Exception {
        // The "current" map is keyed by service type. Its one entry is HIGHLIGHT_VIDEO.
        server.respondAlways(200, "{\"deviceId\":\"d1\",\"current\":{\"HIGHLIGHT_VIDEO\":"
                + "{\"serviceType\":\"HIGHLIGHT_VIDEO\",\"opt1\":\"CAT_COUNT\"}}}");
        final AtomicReference<String> done = new AtomicReference<>();
        ServicesManager.getInstance().retrieveServiceStatusFull("d1", new ServicesManager.ServiceStatusFullListener() {
            @Override
            public void onServiceStatusFullRetrievalSucceeded(String deviceId) {
                done.set(deviceId);
            }

            @Override
            public void onServiceStatusFullRetrievalFailed(int code, ErrorResponse error) {
                done.set("failed " + code);
            }
        });
        waitForValue(done);

        RestLoopback.Call get = server.onlyCall();
        assertEquals("GET", get.method);
        // The device id is a path segment, not a query parameter.
        assertEquals("/cxs/api/services/forDevice/d1/statusFull", get.path);
        assertEquals("d1", done.get());
        // After the callback the parsed status stays retrievable by device id from the same
        // singleton.
        assertNotNull(ServicesManager.getInstance().getServiceStatusFull("d1").getHighlightServiceStatus());
    }

    @Test
    public void friendsAreCachedByIdUntilDeleted() throws Exception {
        // The reply holds one friend. The same body also answers the delete request later, since
        // respondAlways isn't changed.
        server.respondAlways(200, "{\"items\":[{\"id\":\"u2\",\"username\":\"bob\",\"alias\":\"bob7\",\"fullName\":\"Bob B\"}]}");
        final AtomicReference<String> done = new AtomicReference<>();
        FriendsManager.getInstance().retrieveFriendsList(new FriendsManager.FriendListListener() {
            @Override
            public void onFriendListRetrievalSucceeded() {
                done.set("ok");
            }

            @Override
            public void onFriendListRetrievalFailed(int code, ErrorResponse response) {
                done.set("failed " + code);
            }
        });
        waitForValue(done);

        assertEquals("/cxs/api/friends", server.onlyCall().path);
        assertEquals("ok", done.get());
        // The display name comes out as the fullName "Bob B", not the username or the alias.
        assertEquals("Bob B", FriendsManager.getInstance().getFriendById("u2").getDisplayName());

        // a deleted friend leaves the cache
        final AtomicReference<String> deleted = new AtomicReference<>();
        FriendsManager.getInstance().deleteFriend("u2", new FriendsManager.FriendDeleteListener() {
            @Override
            public void onFriendDeleteSucceeded() {
                deleted.set("ok");
            }

            @Override
            public void onFriendDeleteFailed(int code, ErrorResponse response) {
                deleted.set("failed " + code);
            }
        });
        waitForValue(deleted);
        assertEquals("ok", deleted.get());
        // A 200 on delete removes the entry from the id lookup and from the list as well.
        assertNull(FriendsManager.getInstance().getFriendById("u2"));
        assertTrue(FriendsManager.getInstance().getFriends().isEmpty());
    }

    /** The page list lives at the root of the REST host, port included. */
    @Test
    public void mobilePageUrlsComeFromTheRestHostAndPort() throws Exception {
        // Each pattern holds placeholders: {{authority}} for scheme, host and port, {{params}} for
        // the query, and, in the events pattern, {{routeParams}} in the path.
        server.respondAlways(200, "{\"mobileDvr\":{\"descr\":\"DVR\","
                + "\"urlPattern\":\"{{authority}}/app/c/mobile/dvr.html{{params}}\",\"params\":[\"partnerId\"]},"
                + "\"mobileEvents\":{\"urlPattern\":\"{{authority}}/app/c/mobile/events{{routeParams}}.html{{params}}\","
                + "\"params\":[\"partnerId\"],\"routeParams\":[\"deviceId\"]}}");
        final AtomicReference<String> done = new AtomicReference<>();
        MobilePageUrlsManager.getInstance().retrieveMobilePageUrls(new MobilePageUrlsManager.MobilePageUrlsListener() {
            @Override
            public void onMobilePageUrlsRetrievalSucceeded() {
                done.set("ok");
            }

            @Override
            public void onMobilePageUrlsRetrievalFailed(int requestId, ErrorResponse errorResponse) {
                done.set("failed " + requestId);
            }
        });
        waitForValue(done);

        RestLoopback.Call get = server.onlyCall();
        // The page list is fetched from the host root, outside the /cxs/api prefix the other
        // managers use.
        assertEquals("/app/c/url.json", get.path);
        // The & on both sides means partnerId is neither the first nor the last query parameter.
        assertTrue(get.query, get.query.contains("&partnerId=" + RestLoopback.PARTNER_ID + "&"));
        // Traced: {{authority}} becomes server.url(), and {{params}} with the list ["partnerId"]
        // becomes "?partnerId=" plus the id and a trailing "&". With null maps nothing else is
        // added.
        assertEquals(server.url() + "/app/c/mobile/dvr.html?partnerId=" + RestLoopback.PARTNER_ID + "&",
                MobilePageUrlsManager.getInstance().getMobilePageUrl("mobileDvr").getMobilePageUrl(null, null));
        // route params are path fragments
        assertEquals(server.url() + "/app/c/mobile/events/d1.html?partnerId=" + RestLoopback.PARTNER_ID + "&",
                MobilePageUrlsManager.getInstance().getMobilePageUrl("mobileEvents")
                        .getMobilePageUrl(null, Collections.singletonMap("deviceId", "d1")));
    }

    @Test
    public void filteredEventListSendsBothFiltersInTheQuery() throws Exception {
        // An empty items list is still a success. The listener should get a non-null EventItems.
        server.respondAlways(200, "{\"items\":[]}");
        EventsManager.init();
        final AtomicReference<String> done = new AtomicReference<>();
        EventsManager.getInstance().retrieveEventListBySrcTypeAndEventType("CAM", "MOTION",
                new EventsManager.OnEventItemRetrievalListener() {
                    @Override
                    public void onEventItemRetrievalFailed() {
                        done.set("failed");
                    }

                    @Override
                    public void onEventItemRetrievalSucceeded(EventItems eventItems) {
                        // "null" is kept apart from "ok" so the assert below fails if an empty
                        // list is reported as null.
                        done.set(eventItems == null ? "null" : "ok");
                    }
                });
        waitForValue(done);

        RestLoopback.Call get = server.onlyCall();
        assertEquals("GET", get.method);
        assertEquals("/cxs/api/events", get.path);
        // Both filters sit next to each other in the query, srcType first, with & on each side.
        assertTrue(get.query, get.query.contains("&srcType=CAM&eventType=MOTION&"));
        assertEquals("ok", done.get());
    }

    @Test
    public void highlightGenerationPostsTheRequestAndReportsTheStatus() throws Exception {
        // The status string in the reply is mapped to the HighlightStatus enum that the listener
        // receives.
        server.respondAlways(200, "{\"status\":\"STARTED\"}");
        final AtomicReference<HighlightsManager.HighlightStatus> status = new AtomicReference<>();
        Highlight highlight = new Highlight();
        highlight.setDeviceId("d1");
        highlight.setBgMusic("Calm");
        highlight.setTargetDuraitonSec(30);
        HighlightsManager.getInstance().generateHighlights(highlight, new HighlightsManager.HighlightGenerationListener() {
            @Override
            public void onHighlightGenerationSucceeded(HighlightsManager.HighlightStatus generationStatus) {
                status.set(generationStatus);
            }

            @Override
            public void onHighlightGenerationFailed(int code, ErrorResponse response) {
            }
        });
        waitForValue(status);

        RestLoopback.Call post = server.onlyCall();
        assertEquals("POST", post.method);
        assertEquals("/cxs/api/highlights/do/generate", post.path);
        // Only the three fields set above appear in the body. The duration goes under the key
        // targetDurationSec.
        assertEquals(new JsonParser().parse("{\"deviceId\":\"d1\",\"bgMusic\":\"Calm\",\"targetDurationSec\":30}"),
                post.json());
        assertEquals(HighlightsManager.HighlightStatus.STARTED, status.get());
    }

    /** The activity log is sent with every field, unannotated ones too. */
    @Test
    public void activityLogEntryIsPostedWhole() throws Exception {
        // An empty JSON object is enough for the post to count as a success.
        server.respondAlways(200, "{}");
        final AtomicReference<String> done = new AtomicReference<>();
        LogItem item = new LogItem();
        item.setDeviceAlias("cam1");
        item.setAction("rv");
        // sendLog is called on the class, so no init or instance is needed first.
        ActivityLogManager.sendLog(item, new ActivityLogManager.LogPostListener() {
            @Override
            public void onLogPostSucceeded() {
                done.set("ok");
            }

            @Override
            public void onLogPostFailed(int errorCode, ErrorResponse response) {
                done.set("failed " + errorCode);
            }
        });
        waitForValue(done);

        RestLoopback.Call post = server.onlyCall();
        assertEquals("POST", post.method);
        assertEquals("/cxs/api/activityLog/entries", post.path);
        assertEquals("cam1", post.json().get("deviceAlias").getAsString());
        assertEquals("rv", post.json().get("action").getAsString());
        assertEquals("ok", done.get());
    }

    /** A face with its picture goes as multipart form data: two fields and the file. */
    @Test
    public void faceIdentityWithPictureIsPostedAsMultipart() throws Exception {
        // Six bytes, some above 0x7f, so the check below shows whether the file bytes pass through
        // without being re-encoded.
        File picture = File.createTempFile("face", ".jpg");
        FileOutputStream out = new FileOutputStream(picture);
        out.write(new byte[] {(byte) 0xff, (byte) 0xd8, 'J', 'P', (byte) 0xff, (byte) 0xd9});
        out.close();
        server.respondAlways(200, "{\"id\":\"f1\",\"label\":\"Ann\"}");
        final AtomicReference<FaceIdentity> posted = new AtomicReference<>();
        FacesManager.init();
        FacesManager.getInstance().postFaceIdentity("Ann", true, picture, new FacesManager.OnPostFaceIdentityListener() {
            @Override
            public void onPostFaceIdentitySucceeded(FaceIdentity faceIdentity) {
                posted.set(faceIdentity);
            }

            @Override
            public void onPostFaceIdentityFailed(int responseCode, String responseMessage) {
            }
        });
        // The wait ends only on success, since the failure callback sets nothing.
        waitForValue(posted);

        RestLoopback.Call post = server.onlyCall();
        assertEquals("POST", post.method);
        assertEquals("/cxs/api/faces/identities", post.path);
        // The boundary is the fixed string *****, and there is no space after the semicolon.
        assertEquals("multipart/form-data;boundary=*****", post.header("Content-Type"));
        String body = new String(post.body, StandardCharsets.ISO_8859_1);
        // The label is the first part of the body.
        assertTrue(body, body.startsWith("--*****\r\nContent-Disposition: form-data; name=\"label\"\r\n\r\nAnn\r\n"));
        assertTrue(body, body.contains("name=\"notification.push\"\r\n\r\ntrue\r\n"));
        // The file part has no Content-Type line, since its header ends right after the filename.
        // The raw bytes come next, then CRLF and the closing boundary.
        assertTrue(body, body.contains("name=\"file\";filename=\"" + picture.getName() + "\"\r\n\r\n"
                + "\u00ff\u00d8JP\u00ff\u00d9\r\n--*****--\r\n"));
        assertEquals("f1", posted.get().getId());
        // The posted identity is also added to the manager's list, at index 0.
        assertEquals("f1", FacesManager.getInstance().getFaceIdentityList().get(0).getId());
        picture.delete();
    }

    /** SchedulersApiListener with every callback empty, so a test overrides only what it checks. */
    private static class SchedulersListener implements SchedulersApiListener {
        @Override
        public void onSchedulerListReceived(String requestId, List<Scheduler> schedulers) {
        }

        @Override
        public void onSchedulerListLoadingFailed(String requestId, int responseCode, String reason) {
        }

        @Override
        public void onSchedulerReceived(String requestId, Scheduler scheduler) {
        }

        @Override
        public void onSchedulerLoadingFailed(String requestId, int responseCode, String reason) {
        }

        @Override
        public void onSchedulerAdded(String requestId, Scheduler scheduler) {
        }

        @Override
        public void onSchedulerAddFailed(String requestId, int responseCode, String reason) {
        }

        @Override
        public void onSchedulerUpdated(String requestId, Scheduler scheduler) {
        }

        @Override
        public void onSchedulerUpdateFailed(String requestId, int responseCode, String reason) {
        }

        @Override
        public void onSchedulerDeleted(String requestId) {
        }

        @Override
        public void onSchedulerDeleteFailed(String requestId, int responseCode, String reason) {
        }
    }
}
