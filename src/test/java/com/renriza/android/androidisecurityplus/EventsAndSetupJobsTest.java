/*
 * Drives the events tab and the add-camera flows through Robolectric against the harness's cloud
 * and camera. Each test starts a fresh AppHarness and stops it afterwards, so sign-in, gateway and
 * launched activities do not carry over between tests. The events tests check the URL the WebView
 * was given, fetch that same page over HTTP to see what the cloud returns, then call the page's
 * JavaScript bridge directly after reporting a page start to the WebViewClient. The setup tests
 * walk DeviceSetupActivity and the tutorial by clicking their views and checking which layout is
 * visible.
 */
package com.renriza.android.androidisecurityplus;

import static com.renriza.android.androidisecurityplus.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/** The events tab and its page bridge, and adding a camera: detection, the setup pages, the tutorial. */
@RunWith(RobolectricTestRunner.class)
public class EventsAndSetupJobsTest {

    /**
     * Built before each test and stopped after it; the tests reach the cloud, the gateway and the
     * launcher through it.
     */
    private AppHarness host;

    @Before public void start() throws Exception { host = new AppHarness(); }
    @After public void stop() { host.stop(); }

    /** The stand-in's web pages: the REST base without /cxs/api. */
    private String web() {
        return host.cloud.restBaseUrl().replace("/cxs/api", "");
    }

    /** GETs a page as the WebView would; the body, or null on an HTTP error. */
    private static String fetch(String url) throws Exception {
        // Any status other than 200 gives null, so a caller that then calls contains fails with a
        // NullPointerException rather than a false assertion.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (c.getResponseCode() != 200) {
            return null;
        }
        InputStream in = c.getInputStream();
        try {
            // The \A delimiter makes the whole body one token; an empty body makes next() throw
            // NoSuchElementException, and the finally block still closes the stream.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } finally {
            in.close();
        }
    }

    private static EventsFragment showEventsTab(TabFragmentActivity tabs) {
        TabFragment.getStaticTabHost().setCurrentTabByTag(TabFragment.TAB_EVENTS);
        // Idling the main looper lets the tab switch run before the fragment is looked up by its
        // tag.
        ShadowLooper.idleMainLooper();
        return (EventsFragment) tabs.getSupportFragmentManager().findFragmentByTag(TabFragment.TAB_EVENTS);
    }

    @Test public void eventsTabShowsTheEventPageAndItsBridgeSavesMedia() throws Exception {
        TabFragmentActivity tabs = host.launchSignedIn("alice", "alice-pw-1");
        EventsFragment events = showEventsTab(tabs);
        WebView wv = events.getWebView();
        String page = web() + "/app/c/mobile/dvr.html?lang=en-us&partnerId=iSecurityPlus&sid=" + host.cloud.sessionId("alice");
        // The URL must match exactly, parameter order included, with sid set to alice's current
        // session id.
        assertEquals(page, shadowOf(wv).getLastLoadedUrl());
        // the session in the URL is alice's live one: the cloud answers with her events
        String html = fetch(page);
        // The page itself is the assertion message, so a failure prints what the cloud returned.
        assertTrue(html, html.contains("e-4001") && html.contains("e-4002") && !html.contains("e-4004"));

        WebViewClient client = shadowOf(wv).getWebViewClient();
        // The bridge checks the page's host, so a page start from the event server is reported
        // before any bridge call.
        client.onPageStarted(wv, page, null);
        EventsFragment.JavaScriptInterface bridge = (EventsFragment.JavaScriptInterface) shadowOf(wv).getJavascriptInterface("RenrizaAndroid");

        // saveImage: the event's picture goes into the gallery
        ShadowContentResolver resolver = shadowOf(tabs.getContentResolver());
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // The first image insert is given id 1, so bytes written for it land in this buffer; the
        // emailed picture below then gets id 2.
        resolver.registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), saved);
        bridge.saveImage(web() + "/media/e-4001.jpg");
        assertEquals("image/jpeg", resolver.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Images.Media.MIME_TYPE));
        // Masking with 0xFF turns the signed bytes into 0 to 255; FF D8 is the JPEG start-of-image
        // marker.
        assertTrue(saved.size() > 100 && (saved.toByteArray()[0] & 0xFF) == 0xFF && (saved.toByteArray()[1] & 0xFF) == 0xD8);
        assertEquals("Save to your gallery", ShadowToast.getTextOfLatestToast());

        // emailImage: saved the same way, then the mail chooser with the picture attached
        bridge.emailImage(web() + "/media/e-4002.jpg");
        Intent chooser = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The attached stream is the second image row, the one emailImage just inserted.
        assertEquals(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/2"), mail.getParcelableExtra(Intent.EXTRA_STREAM));

        // savevideo: the event's clip is written to the app's folder (on the phone's mounted storage) and scanned
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The clip is written to external storage, which is marked mounted just above.
        bridge.savevideo(web() + "/media/e-4001.mjpeg");
        // waitFor polls until the media scanner has been given a path, which happens once the clip
        // is written.
        assertTrue("no clip saved", waitFor(() -> !ShadowMediaScannerConnection.getSavedPaths().isEmpty()));
        File clip = new File(ShadowMediaScannerConnection.getSavedPaths().iterator().next());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "iSecurity+"), clip.getParentFile());
        // Only digits and hyphens may follow motion_, and the file must be over 1000 bytes.
        assertTrue(clip.getName().matches("motion_[-0-9]+\\.mp4") && clip.length() > 1000);

        // expired: the page is loaded again
        bridge.expired("d-2001");
        // The count is exactly 1, so one expired call reloads the page once.
        assertEquals(1, shadowOf(wv).getReloadInvocations());

        // a load error puts the bundled page in its place
        client.onReceivedError(wv, WebViewClient.ERROR_HOST_LOOKUP, "unreachable", page);
        // Any page URL could fail here; the error puts the bundled asset page in its place.
        assertEquals("file:///android_asset/index.html", shadowOf(wv).getLastLoadedUrl());
    }

    /** The bridge acts only for pages from the event server's host (or the app's assets). */
    @Test public void bridgeIgnoresPagesFromOtherHosts() throws Exception {
        TabFragmentActivity tabs = host.launchSignedIn("alice", "alice-pw-1");
        WebView wv = showEventsTab(tabs).getWebView();
        // The last page start comes from a host other than the event server, so the bridge calls
        // that follow must do nothing.
        shadowOf(wv).getWebViewClient().onPageStarted(wv, "http://elsewhere.example/page.html", null);
        EventsFragment.JavaScriptInterface bridge = (EventsFragment.JavaScriptInterface) shadowOf(wv).getJavascriptInterface("RenrizaAndroid");
        bridge.saveImage(web() + "/media/e-4001.jpg");
        bridge.emailImage(web() + "/media/e-4001.jpg");
        // No image row is inserted and no chooser is started, which shows both calls were ignored.
        assertTrue(shadowOf(tabs.getContentResolver()).getInsertStatements().isEmpty());
        assertEquals(null, shadowOf(tabs).getNextStartedActivity());
    }

    @Test public void phoneOnTheCameraNetworkSetsTheCameraUp() throws Exception {
        // The gateway is set before the activity is built, so detection at launch probes this
        // address.
        host.setGateway(0x0100007F); // 127.0.0.1, where the stand-in camera in setup mode answers
        assertTrue(host.cloud.camera("cam-new").inSetupMode());
        host.launcher = Robolectric.buildActivity(TabFragmentActivity.class).setup();
        assertTrue("no prompt", waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        final AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        // to the background and back: the prompt closes, and detection shows one again
        host.launcher.pause().resume();
        assertFalse(shown.isShowing());
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != shown));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals("iSecurity+ has found a new Renriza C20 camera. Do you want to set it up now?",
                shadowOf(prompt).getMessage().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        final DeviceSetupActivity setup = (DeviceSetupActivity) AppHarness.follow(host.launcher.get());
        assertEquals(View.VISIBLE, setup.findViewById(R.id.apcam_first_layout).getVisibility());
        assertNotNull(((ImageView) setup.findViewById(R.id.apcam_brandImage)).getDrawable());
        setup.findViewById(R.id.apcam_setup_continue_btn).performClick();
        assertEquals(View.VISIBLE, setup.findViewById(R.id.apcam_webview_layout).getVisibility());

        // the camera's setup pages, as the WebView loads them
        WebView wv = (WebView) setup.findViewById(R.id.apcam_webview);
        String first = shadowOf(wv).getLastLoadedUrl();
        String camera = "http://" + host.cloud.cameraSetupAddress() + "/apcam/for-android/";
        // The TZ value depends on the runtime, so only the part up to it is checked.
        assertTrue(first, first.startsWith(camera + "CamPreview.asp?RenrizaServerIp=127.0.0.1&PartnerId=iSecurityPlus&TZ="));
        // Each page is fetched to check it links to the next, then the client is told of its start
        // and finish as a WebView navigating would report it.
        assertTrue(fetch(first).contains("aplist.asp"));
        WebViewClient client = shadowOf(wv).getWebViewClient();
        client.onPageStarted(wv, first, null);
        client.onPageFinished(wv, first);
        String list = camera + "aplist.asp";
        assertTrue(fetch(list).contains("finish.asp"));
        client.onPageStarted(wv, list, null);
        client.onPageFinished(wv, list);
        // the form as the page sends it
        String finish = camera + "finish.asp?username=alice&password=alice-pw-1&ssid=HomeNet";
        assertTrue(fetch(finish).contains("Setup complete"));
        // Only the start of finish.asp is reported, and that is enough for the last layout to be
        // shown below.
        client.onPageStarted(wv, finish, null);

        assertEquals(View.VISIBLE, setup.findViewById(R.id.apcam_last_layout).getVisibility());
        assertFalse(host.cloud.camera("cam-new").inSetupMode());
        // 0 is the default when the key is missing, so a positive value means the setup time was
        // stored.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(setup).getLong("lastSetupTime", 0) > 0);
        setup.findViewById(R.id.apcam_setup_finish_btn).performClick();
        assertTrue(setup.isFinishing());
        // RESULT_OK is what the activity passes back to the screen that launched it.
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
    }

    @Test public void addCameraRowOpensTheTwoPageTutorial() throws Exception {
        final TabFragmentActivity tabs = host.launchSignedIn("alice", "alice-pw-1");
        final ListView list = (ListView) tabs.findViewById(android.R.id.list);
        // The list needs at least three rows before the last one is used as the add-camera row.
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 3));
        int last = list.getAdapter().getCount() - 1;
        // The last index is passed as both position and id.
        list.performItemClick(list.getAdapter().getView(last, null, list), last, last);

        DeviceSetupTutorialActivity tutorial = (DeviceSetupTutorialActivity) AppHarness.follow(tabs);
        assertNotNull(tutorial);
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.page1).getVisibility());
        tutorial.findViewById(R.id.camera_setup_next_button).performClick();
        assertEquals(View.GONE, tutorial.findViewById(R.id.page1).getVisibility());
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.page2).getVisibility());
        // Back from page 2 returns to page 1 without finishing; only a second back on page 1
        // finishes the tutorial.
        tutorial.onBackPressed();
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.page1).getVisibility());
        assertFalse(tutorial.isFinishing());
        tutorial.onBackPressed();
        assertTrue(tutorial.isFinishing());
    }
}
