/*
 * Runs a JDK HttpServer on a free loopback port that records each request as a Call and answers it
 * with the Reply from the current Responder, or with 404 and "{}" when none is set. A test builds
 * it, sets a responder with respond or respondAlways, and calls useAsRestServer so that
 * ServerManager holds url() + "/cxs/api" as the REST base and SESSION_ID as the session. It then
 * drives the app and uses waitFor to pump Robolectric's main looper until a result appears. The
 * calls list is shared by the server's handler thread and the test thread, and stop shuts the
 * server down and calls ServerManager.reset.
 */
package com.renriza.mobilesdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renriza.im.ServerManager;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Test helper: an HTTP server on 127.0.0.1 that records every request and answers it through the
 * test's responder, with the app's SDK pointed at it the way the CXS login does (REST base URL
 * and session id in ServerManager).
 */
final class RestLoopback {

    /**
     * useAsRestServer hands SESSION_ID to ServerManager under KEY_SESSION_ID, and PARTNER_ID is
     * the partner it passes to SdkConfig.prepareSdk.
     */
    static final String SESSION_ID = "sid-42";
    static final String PARTNER_ID = "iSecurityPlus";

    /**
     * One recorded request: path and the raw, still percent-encoded query come from the request
     * URI, and body holds every byte read until the request stream ended.
     */
    static final class Call {
        final String method;
        final String path;
        final String query;
        final Headers headers;
        final byte[] body;

        Call(String method, String path, String query, Headers headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        String header(String name) {
            return headers.getFirst(name);
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /**
         * Parses the body as UTF-8 JSON; an empty body or one that is not a JSON object makes this
         * throw rather than return null.
         */
        JsonObject json() {
            return new JsonParser().parse(text()).getAsJsonObject();
        }
    }

    static final class Reply {
        final int code;
        final byte[] body;

        Reply(int code, byte[] body) {
            this.code = code;
            this.body = body;
        }
    }

    interface Responder {
        Reply answer(Call call);
    }

    static Reply json(int code, String body) {
        return new Reply(code, body.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Synchronized because the server's handler thread appends while the test thread reads; a test
     * that iterates it while requests may still arrive has to hold the list's lock.
     */
    final List<Call> calls = Collections.synchronizedList(new ArrayList<Call>());
    /**
     * volatile, so a responder set from the test thread is seen by the handler thread on the next
     * request.
     */
    private volatile Responder responder;
    private final HttpServer server;

    RestLoopback() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back; a backlog of 0 takes
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Call call = new Call(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                        exchange.getRequestURI().getRawQuery(), exchange.getRequestHeaders(),
                        readAll(exchange.getRequestBody()));
                calls.add(call);
                Reply reply = responder == null ? json(404, "{}") : responder.answer(call);
                // A length of -1 tells HttpExchange there is no body, so an empty reply goes out
                // with no content; any other reply announces its exact byte count before the bytes
                // are written.
                exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
                OutputStream os = exchange.getResponseBody();
                os.write(reply.body);
                os.close();
            }
        });
        server.start();
    }

    /** "http://127.0.0.1:port" */
    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    void respond(Responder responder) {
        this.responder = responder;
    }

    /** Points the SDK at this server as the CXS login reply would, and prepares the SDK. */
    void useAsRestServer() throws Exception {
        SdkConfig.prepareSdk(RuntimeEnvironment.getApplication(), PARTNER_ID, "en-us");
        Properties properties = new Properties();
        properties.setProperty(ServerManager.KEY_REST_API_URL, url() + "/cxs/api");
        properties.setProperty(ServerManager.KEY_SESSION_ID, SESSION_ID);
        ServerManager.parseServerProperties(properties);
    }

    void stop() {
        // A delay of 0 stops at once, without waiting for exchanges still in progress.
        server.stop(0);
        ServerManager.reset();
    }

    Call onlyCall() {
        // Fails with the actual count, so two requests show as "got 2" instead of the test passing
        // on the first one.
        if (calls.size() != 1) {
            fail("expected one request, got " + calls.size());
        }
        return calls.get(0);
    }

    /**
     * Runs the main looper (advancing its clock, so delayed retries fire) until the condition
     * holds; the app's AsyncTasks work on real background threads meanwhile.
     */
    static void waitFor(Condition condition) throws InterruptedException {
        // The 15 s deadline is wall-clock time from currentTimeMillis, not the looper clock that
        // idleFor advances.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.met()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for the app");
            }
            // Each round moves the main looper's clock 50 ms and runs what became due, then sleeps
            // 5 ms of real time for the background threads. A callback posted with a 1000 ms delay
            // therefore runs after about 20 rounds, roughly 0.1 s of real time plus the work done.
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
    }

    interface Condition {
        boolean met();
    }

    static void waitForValue(final AtomicReference<?> value) throws InterruptedException {
        waitFor(new Condition() {
            @Override
            public boolean met() {
                return value.get() != null;
            }
        });
    }

    /** Answers every request with the same reply. */
    void respondAlways(final int code, final String body) {
        respond(new Responder() {
            @Override
            public Reply answer(Call call) {
                return json(code, body);
            }
        });
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
