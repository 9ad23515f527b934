/*
 * Exercises MainActivity in Robolectric with no network. Each test builds its own activity, pulls
 * the WebViewClient, WebChromeClient and download listener it installed off the shadow WebView,
 * and calls them with hand-made requests as the engine would. Results are read from the activity's
 * package-visible fields (phase, the connection panel, popups, fileResult, network) and from
 * intents queued on the shadow activity, which assertBrowserOpened takes off one at a time. The
 * tests cover window setup, state restore, link routing, offline handling, pop-ups, the file
 * chooser, permissions, downloads, back handling, the debuggable fixture mode and teardown.
 */
package com.ixvitia.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String ORIGIN = MainActivity.ORIGIN;

    /**
     * setup() drives create, start, resume and visible, so onCreate's first load has already
     * happened when a test begins.
     */
    MainActivity launch() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }
    /**
     * Reads back the clients MainActivity registered, so tests can call its callbacks directly.
     */
    WebViewClient client(MainActivity activity) { return shadowOf(activity.web).getWebViewClient(); }
    WebChromeClient chrome(MainActivity activity) { return shadowOf(activity.web).getWebChromeClient(); }

    /** A request as the WebView engine hands it to the clients. */
    static WebResourceRequest request(String url, boolean mainFrame) {
        // Only the URL and the main-frame flag vary. Every request claims a user gesture, uses
        // GET, carries no headers and is never a redirect.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** The page's side of a file chooser: what it was last answered. */
    static class Answers implements ValueCallback<Uri[]> {
        /**
         * Every answer is appended, nulls included. A null at get(0) means the page was answered
         * with nothing, while an empty list means it was never answered.
         */
        final List<Uri[]> values = new ArrayList<>();
        public void onReceiveValue(Uri[] value) { values.add(value); }
    }

    /**
     * getNextStartedActivity removes the intent from the shadow's queue. Each call therefore
     * checks the next intent, and a later assertNull proves nothing else was started.
     */
    static void assertBrowserOpened(MainActivity activity, String url) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(url, intent.getDataString());
    }

    @Test public void launchLoadsChatInDarkEdgeToEdgeWindowWithPanelHidden() {
        MainActivity activity = launch();
        assertEquals(ORIGIN + "/chat", shadowOf(activity.web).getLastLoadedUrl());
        assertTrue(activity.web.getSettings().getUserAgentString().endsWith(" NimbusChat/2.0 Android"));
        assertEquals(Color.rgb(21, 21, 21), ((ColorDrawable) activity.root.getBackground()).getColor());
        assertEquals(View.GONE, activity.connection.getVisibility());
        assertNotNull(((ImageView) activity.connection.getChildAt(0)).getDrawable());
        // The builder is reused: the second dispatch keeps the bars' top 24 and bottom 48 and
        // swaps only the keyboard inset.
        WindowInsets.Builder insets = new WindowInsets.Builder().setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 24, 0, 48));
        activity.root.dispatchApplyWindowInsets(insets.setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300)).build());
        // With a 300 px keyboard inset the bottom padding follows the keyboard, not the 48 px bar.
        // With no keyboard it drops back to 48.
        assertEquals(24, activity.root.getPaddingTop());
        assertEquals(300, activity.root.getPaddingBottom());
        activity.root.dispatchApplyWindowInsets(insets.setInsets(WindowInsets.Type.ime(), Insets.NONE).build());
        assertEquals(48, activity.root.getPaddingBottom());
    }

    @Test public void recreatedActivityRestoresHistoryOrLoadsChat() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        // pushEntryToHistory gives the shadow WebView a current URL that saveInstanceState can
        // store.
        shadowOf(first.get().web).pushEntryToHistory(ORIGIN + "/chat?chat=42");
        Bundle state = new Bundle();
        first.saveInstanceState(state);
        assertEquals(ORIGIN + "/chat?chat=42", Robolectric.buildActivity(MainActivity.class).setup(state).get().web.getUrl());
        // An empty Bundle holds no history, so the activity falls back to loading the chat page.
        assertEquals(ORIGIN + "/chat", shadowOf(Robolectric.buildActivity(MainActivity.class).setup(new Bundle()).get().web).getLastLoadedUrl());
    }

    @Test public void linksStayOwnOpenPanelOrGoToBrowser() {
        MainActivity activity = launch();
        // Returning false lets the WebView load the page itself.
        assertFalse(client(activity).shouldOverrideUrlLoading(activity.web, request(ORIGIN + "/chat?chat=7", true)));
        assertTrue(client(activity).shouldOverrideUrlLoading(activity.web, request("https://example.org/page", true)));
        assertBrowserOpened(activity, "https://example.org/page");
        // Sub-frame navigations are not taken over, even to another host, and open nothing.
        assertFalse(client(activity).shouldOverrideUrlLoading(activity.web, request("https://ads.example.org/frame", false)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The own login page is kept out of the WebView, and the native sign-in panel is shown in
        // its place.
        assertTrue(client(activity).shouldOverrideUrlLoading(activity.web, request(ORIGIN + "/auth/login", true)));
        assertEquals(View.VISIBLE, activity.connection.getVisibility());
        assertEquals("Войти в Nimbus Chat", activity.primary.getText().toString());
    }

    @Test public void ownOriginIsExactHttpsHostOnDefaultPort() {
        MainActivity activity = launch();
        // own() matches scheme, host and port exactly. An explicit :443 equals the default port,
        // but plain http, a www subdomain, a host with a further suffix and port 8443 are all
        // foreign.
        assertTrue(activity.own(Uri.parse(ORIGIN + ":443/chat")));
        assertFalse(activity.own(Uri.parse("http://nimbus-chat.example/chat")));
        assertFalse(activity.own(Uri.parse("https://www.nimbus-chat.example/chat")));
        assertFalse(activity.own(Uri.parse("https://nimbus-chat.example.org/chat")));
        assertFalse(activity.own(Uri.parse(ORIGIN + ":8443/chat")));
    }

    @Test public void onlyHttpsMailtoAndTgGoToBrowser() {
        MainActivity activity = launch();
        for (String url : new String[]{"https://example.org/", "mailto:team@example.org", "tg://resolve?domain=nimbus"}) {
            assertTrue(client(activity).shouldOverrideUrlLoading(activity.web, request(url, true)));
            assertBrowserOpened(activity, url);
        }
        // These schemes are still overridden, so the WebView doesn't load them, yet no intent is
        // started: they are dropped.
        for (String url : new String[]{"http://example.org/", "intent://scan#Intent;end", "javascript:alert(1)", "file:///sdcard/a"}) {
            assertTrue(client(activity).shouldOverrideUrlLoading(activity.web, request(url, true)));
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test public void finishedOwnPageGetsStylesheetAndLoginPageShowsPanel() {
        MainActivity activity = launch();
        // The panel is shown first so the test can see the own page hide it.
        activity.showConnection("error");
        client(activity).onPageFinished(activity.web, "https://example.org/chat");
        // A finished foreign page gets no script; null also shows that nothing was evaluated
        // during launch.
        assertNull(shadowOf(activity.web).getLastEvaluatedJavascript());
        client(activity).onPageFinished(activity.web, ORIGIN + "/chat");
        String script = shadowOf(activity.web).getLastEvaluatedJavascript();
        // The injected script adds an identified style element, a viewport-height CSS variable and
        // an Android platform attribute for the page to use.
        assertTrue(script.contains("s.id='teneta-native'") && script.contains("--native-viewport-height") && script.contains("data-native-platform=android"));
        assertEquals(View.VISIBLE, activity.web.getVisibility());
        assertEquals(View.GONE, activity.connection.getVisibility());
        // The login page is recognised by its path even with a query, and puts the panel in the
        // ready phase.
        client(activity).onPageFinished(activity.web, ORIGIN + "/auth/login?next=/chat");
        assertEquals(View.VISIBLE, activity.connection.getVisibility());
        assertEquals("ready", activity.phase);
    }

    @Test public void mainFrameFailureShowsOfflineAndRetryReloadsChat() {
        MainActivity activity = launch();
        client(activity).onReceivedError(activity.web, request(ORIGIN + "/chat", true), null);
        // A finish after a main-frame error doesn't hide the offline panel.
        client(activity).onPageFinished(activity.web, ORIGIN + "/chat");
        assertEquals(View.VISIBLE, activity.connection.getVisibility());
        assertEquals("Нет подключения", activity.heading.getText().toString());
        activity.web.loadUrl("about:blank");
        // The WebView was moved to a blank page first. Seeing the chat URL last proves that retry
        // loads the chat page rather than reloading the current one.
        activity.primary.performClick();
        assertEquals(ORIGIN + "/chat", shadowOf(activity.web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.web.getVisibility());
        boolean[] cancelled = {false};
        // A TLS error is cancelled, not proceeded with, and the phase ends offline; the SslError
        // argument is null here.
        client(activity).onReceivedSslError(activity.web, new SslErrorHandler() { public void cancel() { cancelled[0] = true; } }, null);
        assertTrue(cancelled[0]);
        assertEquals("offline", activity.phase);
    }

    @Test public void onlyMainFrameErrorsAnd5xxCountAsOffline() {
        MainActivity activity = launch();
        // A 404 on the main frame, a 503 on a sub-resource and a failed sub-resource load all
        // leave the panel hidden.
        client(activity).onReceivedHttpError(activity.web, request(ORIGIN + "/missing", true), new WebResourceResponse("text/html", "UTF-8", 404, "Not Found", null, null));
        client(activity).onReceivedHttpError(activity.web, request(ORIGIN + "/api/user/me", false), new WebResourceResponse("text/html", "UTF-8", 503, "Unavailable", null, null));
        client(activity).onReceivedError(activity.web, request(ORIGIN + "/font.woff2", false), null);
        assertEquals(View.GONE, activity.connection.getVisibility());
        // Only a server error on the main frame, here 502, switches to offline.
        client(activity).onReceivedHttpError(activity.web, request(ORIGIN + "/chat", true), new WebResourceResponse("text/html", "UTF-8", 502, "Bad Gateway", null, null));
        assertEquals("offline", activity.phase);
    }

    @Test public void gestureWindowGoesToBrowserAndScriptWindowIsRefused() {
        MainActivity activity = launch();
        Handler handler = new Handler(Looper.getMainLooper());
        // A window opened without a user gesture is refused, and nothing is added to popups.
        assertFalse(chrome(activity).onCreateWindow(activity.web, false, false, handler.obtainMessage(0, activity.web.new WebViewTransport())));
        assertTrue(activity.popups.isEmpty());
        WebView.WebViewTransport transport = activity.web.new WebViewTransport();
        // With a gesture, the activity creates a pop-up WebView, places it in the message's
        // transport and keeps it in popups.
        assertTrue(chrome(activity).onCreateWindow(activity.web, false, true, handler.obtainMessage(0, transport)));
        WebView popup = transport.getWebView();
        // The pop-up lets its initial about:blank load through. Its first real page start is then
        // sent to the browser, and the pop-up is destroyed and dropped from popups.
        assertFalse(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, request("about:blank", true)));
        shadowOf(popup).getWebViewClient().onPageStarted(popup, "https://example.org/shared", null);
        assertBrowserOpened(activity, "https://example.org/shared");
        assertTrue(shadowOf(popup).wasDestroyCalled());
        assertTrue(activity.popups.isEmpty());
    }

    @Test public void fileChooserOpensDocumentPickerAndReturnsPick() {
        MainActivity activity = launch();
        Answers page = new Answers();
        assertTrue(chrome(activity).onShowFileChooser(activity.web, page, null));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // 31 is the request code the activity uses for the document picker.
        assertEquals(31, started.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.getAction());
        assertTrue(started.intent.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("*/*", started.intent.getType());
        assertTrue(started.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Uri file = Uri.parse("content://docs/1");
        // receiveResult finds the pending request by its intent. A single pick comes back in
        // getData and reaches the page as a one-element array.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, page.values.get(0));
    }

    @Test public void fileChooserAnswersMultipleCancelSupersededAndMissingPicker() {
        MainActivity activity = launch();
        Answers first = new Answers(), second = new Answers(), third = new Answers(), fourth = new Answers();
        chrome(activity).onShowFileChooser(activity.web, first, null);
        // A second chooser opened while one is pending answers the first with null, so the first
        // page is not left waiting.
        chrome(activity).onShowFileChooser(activity.web, second, null);
        assertNull(first.values.get(0));
        Uri a = Uri.parse("content://docs/a"), b = Uri.parse("content://docs/b");
        // Multiple picks come back in ClipData, and both items reach the page in clip order.
        Intent picked = new Intent(); picked.setClipData(new ClipData("files", new String[]{"*/*"}, new ClipData.Item(a))); picked.getClipData().addItem(new ClipData.Item(b));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, picked);
        assertArrayEquals(new Uri[]{a, b}, second.values.get(0));
        chrome(activity).onShowFileChooser(activity.web, third, null);
        // A cancelled pick answers with null.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertNull(third.values.get(0));
        // checkActivities(true) makes the shadow throw ActivityNotFoundException when no activity
        // resolves an intent, so here no picker can start.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        chrome(activity).onShowFileChooser(activity.web, fourth, null);
        // With no picker, the callback gets null at once and the activity keeps no pending
        // callback.
        assertNull(fourth.values.get(0));
        assertNull(activity.fileResult);
    }

    @Test public void mediaPermissionRequestsAreDenied() {
        MainActivity activity = launch();
        String[] outcome = {null};
        chrome(activity).onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(ORIGIN); }
            public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE}; }
            public void grant(String[] resources) { outcome[0] = "granted"; }
            public void deny() { outcome[0] = "denied"; }
        });
        // Camera and microphone requests, even from the own origin, are denied.
        assertEquals("denied", outcome[0]);
    }

    @Test public void downloadsGoToBrowserOverHttpsOnly() {
        MainActivity activity = launch();
        // Only the scheme decides: an https download opens the browser, an http one opens nothing.
        shadowOf(activity.web).getDownloadListener().onDownloadStart(ORIGIN + "/files/report.pdf", "agent", "attachment", "application/pdf", 10);
        assertBrowserOpened(activity, ORIGIN + "/files/report.pdf");
        shadowOf(activity.web).getDownloadListener().onDownloadStart("http://example.org/report.pdf", "agent", "attachment", "application/pdf", 10);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test public void backClosesPageUiThenGoesBackThenLeaves() {
        MainActivity activity = launch();
        // Back first asks the page by script to close its own UI. An answer of true means it did,
        // and nothing else happens.
        activity.onBackPressed();
        shadowOf(activity.web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        shadowOf(activity.web).setCanGoBack(true);
        activity.onBackPressed();
        // With false and history available, the WebView goes back exactly once and the task stays
        // in front.
        shadowOf(activity.web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, shadowOf(activity.web).getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        shadowOf(activity.web).setCanGoBack(false);
        activity.onBackPressed();
        // With false and no history, the app moves to the background instead of finishing.
        shadowOf(activity.web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        MainActivity panel = launch();
        panel.showConnection("ready");
        // While the sign-in panel is shown, back leaves at once without asking the page.
        panel.onBackPressed();
        assertTrue(shadowOf(panel).isTaskMovedToBack());
    }

    @Test public void debuggableReviewLaunchServesFixturesAndRecordsExternalUrls() throws Exception {
        // The extra below takes effect only with FLAG_DEBUGGABLE set;
        // releaseBuildIgnoresReviewExtra checks the same extra without it.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("teneta_test", true)).setup(new Bundle()).get();
        assertEquals(ORIGIN + "/chat?chat=review", shadowOf(activity.web).getLastLoadedUrl());
        // Own-origin sub-resource requests for the completion stream, the user and chats are
        // answered from fixtures. A chat id with no fixture gets an empty message list.
        assertEquals("text/event-stream", client(activity).shouldInterceptRequest(activity.web, request(ORIGIN + "/v1/chat/completions", false)).getMimeType());
        assertEquals("application/json", client(activity).shouldInterceptRequest(activity.web, request(ORIGIN + "/api/user/me", false)).getMimeType());
        assertEquals("{\"messages\":[]}", MainActivity.read(client(activity).shouldInterceptRequest(activity.web, request(ORIGIN + "/api/user/chats/other", false)).getData()));
        // Main-frame requests and requests to other hosts are not intercepted (null).
        assertNull(client(activity).shouldInterceptRequest(activity.web, request(ORIGIN + "/chat", true)));
        assertNull(client(activity).shouldInterceptRequest(activity.web, request("https://example.org/v1/models", false)));
        // In this mode an external link is only recorded in lastExternalUrl, and no browser is
        // started.
        client(activity).shouldOverrideUrlLoading(activity.web, request("https://example.org/terms", true));
        assertEquals("https://example.org/terms", activity.lastExternalUrl);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test public void releaseBuildIgnoresReviewExtra() {
        // Without the debuggable flag, the same extra loads the normal chat page and nothing is
        // intercepted.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("teneta_test", true)).setup().get();
        assertEquals(ORIGIN + "/chat", shadowOf(activity.web).getLastLoadedUrl());
        assertNull(client(activity).shouldInterceptRequest(activity.web, request(ORIGIN + "/api/user/me", false)));
    }

    @Test public void destroyStopsSignInAnswersChooserAndDestroysViews() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Answers page = new Answers();
        chrome(activity).onShowFileChooser(activity.web, page, null);
        WebView.WebViewTransport transport = activity.web.new WebViewTransport();
        chrome(activity).onCreateWindow(activity.web, false, true, new Handler(Looper.getMainLooper()).obtainMessage(0, transport));
        // Runs the full teardown order; the checks below hold once destroy has run.
        controller.pause().stop().destroy();
        // Destroy shuts down the network executor, answers the pending chooser with null exactly
        // once, and destroys both the pop-up and the main WebView.
        assertTrue(activity.network.isShutdown());
        assertEquals(1, page.values.size());
        assertNull(page.values.get(0));
        assertTrue(shadowOf(transport.getWebView()).wasDestroyCalled());
        assertTrue(shadowOf(activity.web).wasDestroyCalled());
    }
}
