/*
 * Hosts the web chat client in a WebView. When the site sends the user to its login page, it swaps
 * in a native panel that runs a device-code sign-in through the external browser. createWeb and
 * createConnection build two stacked full-screen views once in onCreate, and showConnection
 * switches between them while recording the current step in phase. beginLogin and poll make their
 * HTTP calls on one background executor and post results to the main-thread handler, where
 * authRevision discards replies from superseded attempts. Approval writes a session cookie for the
 * origin and reloads the chat page. A debuggable build launched with a test extra serves canned
 * responses instead.
 */
package com.ixvitia.mobile;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class MainActivity extends Activity {
    /**
     * Used for page loads and HTTP calls. own() checks the same host as a separate literal, so
     * both must change together.
     */
    static final String ORIGIN = "https://nimbus-chat.example";
    /**
     * Background tasks make every UI and state change by posting here. onDestroy empties its queue
     * so nothing runs after teardown.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread keeps start and poll requests from overlapping; they run in the order they
     * are submitted.
     */
    final ExecutorService network = Executors.newSingleThreadExecutor();
    WebView web;
    FrameLayout root;
    LinearLayout connection;
    ValueCallback<Uri[]> fileResult;
    /**
     * phase holds the last value given to showConnection: ready, starting, waiting, expired,
     * offline or error. The initial userAgent is replaced in createWeb before any post() can use
     * it.
     */
    String phase = "ready", secret, browserUrl, userAgent = "Mozilla/5.0 (Linux; Android 16) AppleWebKit/537.36 Chrome/140.0.0.0 Mobile Safari/537.36 NimbusChat/2.0", lastExternalUrl;
    /**
     * Wall-clock deadline in milliseconds after which poll stops and shows the expired state.
     */
    long expiresAt;
    /**
     * Incremented for each login attempt and in onDestroy. Every async callback captures the value
     * it started with and returns once they differ, so starting a new login ends the old poll
     * loop.
     */
    int authRevision;
    Typeface font;
    boolean destroyed, testing;
    final ArrayList<WebView> popups = new ArrayList<>();
    TextView heading, description, note;
    TextView code;
    Button primary, secondary;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().setStatusBarColor(Color.rgb(21, 21, 21));
        getWindow().setNavigationBarColor(Color.rgb(21, 21, 21));
        // Test mode needs both a debuggable build and the launch extra; a release build never
        // enters it, whatever the intent carries.
        testing = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 && getIntent().getBooleanExtra("teneta_test", false);
        if (testing) WebView.setWebContentsDebuggingEnabled(true);
        try { font = Typeface.createFromAsset(getAssets(), "onest.ttf"); } catch (Exception ignored) { font = Typeface.create("sans-serif", Typeface.NORMAL); }
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(21, 21, 21));
        setContentView(root);
        // From API 30 the layout draws edge to edge and pads itself from insets. The bottom pad
        // takes the larger of the navigation bar and the keyboard, so with a 48px bar and a 300px
        // keyboard it is 300 and the page sits above the keyboard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
                Insets keyboard = insets.getInsets(WindowInsets.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, keyboard.bottom));
                return insets;
            });
        } else root.setFitsSystemWindows(true);
        createWeb();
        createConnection();
        // On API 33 and later back gestures arrive through the dispatcher; older versions use
        // onBackPressed. Both lead to back().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
        // Test mode skips restoring state so the review chat always loads. If restoring throws or
        // leaves no current URL, the chat page is loaded fresh.
        if (saved != null && !testing) {
            try { web.restoreState(saved); } catch (Exception ignored) { web.loadUrl(ORIGIN + "/chat"); }
            if (web.getUrl() == null) web.loadUrl(ORIGIN + "/chat");
        } else web.loadUrl(ORIGIN + "/chat" + (testing ? "?chat=review" : ""));
    }

    void createWeb() {
        web = new WebView(this);
        web.setBackgroundColor(Color.rgb(21, 21, 21));
        root.addView(web, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true); settings.setAllowFileAccess(false); settings.setAllowContentAccess(true); settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Multiple windows are enabled so that user-opened new-window links reach onCreateWindow,
        // while scripts still cannot open windows on their own.
        settings.setMediaPlaybackRequiresUserGesture(true); settings.setJavaScriptCanOpenWindowsAutomatically(false); settings.setSupportMultipleWindows(true); settings.setBuiltInZoomControls(false);
        settings.setSafeBrowsingEnabled(true);
        // The suffix is appended to the default agent string and read back, so post() identifies
        // itself exactly as the pages do.
        settings.setUserAgentString(settings.getUserAgentString() + " NimbusChat/2.0 Android");
        userAgent = settings.getUserAgentString();
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        web.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Only top-level navigations are filtered; subframes load whatever they request.
                if (!request.isForMainFrame()) return false;
                Uri uri = request.getUrl();
                // Own-origin pages stay in the WebView, except the login path, which is replaced
                // by the native panel. Any other destination goes to openExternal, which ignores
                // schemes other than https, mailto and tg.
                if (own(uri)) {
                    if ("/auth/login".equals(uri.getPath())) { showConnection("ready"); return true; }
                    return false;
                }
                openExternal(uri); return true;
            }
            public void onPageFinished(WebView view, String url) {
                if (!own(Uri.parse(url))) return;
                // Catches a login page that finished loading without passing through the override
                // above.
                if (url.contains("/auth/login")) { showConnection("ready"); return; }
                try {
                    // Injects the bundled stylesheet into a style element with a fixed id, reused
                    // on later loads so it is never duplicated. JSONObject.quote turns the CSS
                    // into a valid JS string literal. The script also sets a CSS variable to the
                    // visual viewport height, and a window flag makes sure the resize listeners
                    // are added only once. If the asset cannot be read, the page is shown
                    // unstyled.
                    String body = readAsset("native-client.css");
                    view.evaluateJavascript("document.documentElement.dataset.nativePlatform='android';(()=>{let s=document.getElementById('teneta-native');if(!s){s=document.createElement('style');s.id='teneta-native';document.head.append(s)}s.textContent=" + JSONObject.quote(body) + ";const size=()=>document.documentElement.style.setProperty('--native-viewport-height',(window.visualViewport?.height||innerHeight)+'px');if(!window.__tenetaViewport){window.visualViewport?.addEventListener('resize',size);window.addEventListener('resize',size);window.__tenetaViewport=true}size()})()", null);
                } catch (Exception ignored) {}
                // Every finished own-origin page brings the WebView back, except a failed one
                // that left the offline panel up; a retry hides that panel before it reloads.
                if (!phase.equals("offline")) { connection.setVisibility(View.GONE); web.setVisibility(View.VISIBLE); }
            }
            // Only main-frame failures switch to the offline panel; failed subresources are
            // ignored.
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) { if (request.isForMainFrame()) showConnection("offline"); }
            // Only 5xx responses count as offline; 4xx pages are shown as served.
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) { if (request.isForMainFrame() && response.getStatusCode() >= 500) showConnection("offline"); }
            // Certificate errors always cancel the load.
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) { handler.cancel(); showConnection("offline"); }
            // In test mode, own requests are answered with canned responses
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Returning null sends the request to the network, which is what happens to every
                // request outside test mode and to own paths without a fixture.
                if (!testing || !own(request.getUrl())) return null;
                String response = fixture(request.getUrl().getPath()); if (response == null) return null;
                // The completions endpoint is served as an event stream to match the
                // server-sent-event text fixture() returns for it.
                String type = request.getUrl().getPath().equals("/v1/chat/completions") ? "text/event-stream" : "application/json";
                return new WebResourceResponse(type, "UTF-8", new ByteArrayInputStream(response.getBytes(StandardCharsets.UTF_8)));
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            public boolean onCreateWindow(WebView view, boolean dialog, boolean gesture, Message message) {
                // Windows not opened by a user gesture are refused.
                if (!gesture) return false;
                WebView popup = new WebView(MainActivity.this); popups.add(popup);
                // The popup runs no script; it exists only to find out where the new window was
                // headed.
                popup.getSettings().setJavaScriptEnabled(false); popup.getSettings().setAllowFileAccess(false); popup.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
                // The popup only captures its target URL and hands it to the external browser
                popup.setWebViewClient(new WebViewClient() {
                    // The initial about:blank load is skipped. The first real URL goes to the
                    // browser, and the popup is then removed and destroyed.
                    void navigate(Uri uri) { if (uri.toString().equals("about:blank")) return; openExternal(uri); popups.remove(popup); popup.stopLoading(); popup.destroy(); }
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { if (request.getUrl().toString().equals("about:blank")) return false; navigate(request.getUrl()); return true; }
                    public void onPageStarted(WebView view, String url, Bitmap icon) { if (!url.equals("about:blank")) navigate(Uri.parse(url)); }
                });
                ((WebView.WebViewTransport) message.obj).setWebView(popup); message.sendToTarget(); return true;
            }
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // Only one chooser can be pending. The old callback is answered with null before
                // being replaced, so the page is never left waiting on it.
                if (fileResult != null) fileResult.onReceiveValue(null);
                fileResult = callback;
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT); intent.addCategory(Intent.CATEGORY_OPENABLE); intent.setType("*/*"); intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                // Request code 31 is the one onActivityResult matches. If no picker app exists,
                // the callback is answered right away.
                try { startActivityForResult(intent, 31); } catch (Exception error) { callback.onReceiveValue(null); fileResult = null; }
                return true;
            }
            // Every camera, microphone or other media permission request from the page is refused.
            public void onPermissionRequest(PermissionRequest request) { request.deny(); }
        });
        // Downloads are handed to openExternal, so a non-https download URL is silently dropped.
        web.setDownloadListener((url, agent, disposition, type, length) -> openExternal(Uri.parse(url)));
    }

    void createConnection() {
        connection = new LinearLayout(this); connection.setOrientation(LinearLayout.VERTICAL); connection.setGravity(Gravity.CENTER); connection.setPadding(dp(24), dp(32), dp(24), dp(32)); connection.setBackgroundColor(Color.rgb(21, 21, 21));
        root.addView(connection, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // The icon is found by resource name at runtime instead of through a generated constant.
        ImageView icon = new ImageView(this); icon.setImageResource(getResources().getIdentifier("icon", "drawable", getPackageName()));
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(58), dp(58)); iconParams.bottomMargin = dp(18); connection.addView(icon, iconParams);
        TextView wordmark = text("NIMBUS CHAT", 21, Color.rgb(242, 237, 230)); wordmark.setTypeface(font, Typeface.BOLD); connection.addView(wordmark);
        heading = text("Разговор начинается здесь.", 28, Color.rgb(242, 237, 230)); heading.setTypeface(font, Typeface.BOLD); LinearLayout.LayoutParams headingParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); headingParams.topMargin = dp(40); headingParams.bottomMargin = dp(14); connection.addView(heading, headingParams);
        description = text("Войдите в свой аккаунт Nimbus Chat.", 16, Color.rgb(188, 183, 177)); connection.addView(description);
        code = text("", 24, Color.rgb(242, 237, 230)); code.setLetterSpacing(.12f); LinearLayout.LayoutParams codeParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); codeParams.topMargin = dp(22); connection.addView(code, codeParams);
        primary = new Button(this); primary.setAllCaps(false); primary.setTypeface(font, Typeface.BOLD); primary.setTextSize(16); primary.setTextColor(Color.WHITE); primary.setText("Войти в Nimbus Chat"); GradientDrawable primaryBackground = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{Color.rgb(255, 100, 23), Color.rgb(237, 61, 8)}); primaryBackground.setCornerRadius(dp(12)); primary.setBackground(primaryBackground);
        // In the offline phase the button reloads the chat; in every other phase it starts a new
        // login. showConnection disables it while starting or waiting.
        LinearLayout.LayoutParams primaryParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(50)); primaryParams.topMargin = dp(28); connection.addView(primary, primaryParams); primary.setOnClickListener(view -> { if (phase.equals("offline")) { connection.setVisibility(View.GONE); web.setVisibility(View.VISIBLE); web.loadUrl(ORIGIN + "/chat"); } else beginLogin(); });
        // Reopens the verification page. The button is visible only while waiting, when browserUrl
        // is set.
        secondary = new Button(this); secondary.setAllCaps(false); secondary.setTypeface(font); secondary.setTextSize(14); secondary.setTextColor(Color.rgb(188, 183, 177)); secondary.setBackgroundColor(Color.TRANSPARENT); secondary.setText("Открыть браузер ещё раз"); secondary.setOnClickListener(view -> { if (browserUrl != null) openExternal(Uri.parse(browserUrl)); });
        LinearLayout.LayoutParams secondaryParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(48)); secondaryParams.topMargin = dp(8); connection.addView(secondary, secondaryParams);
        note = text("Чаты синхронизируются с вашим аккаунтом.", 13, Color.rgb(145, 141, 135)); LinearLayout.LayoutParams noteParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); noteParams.topMargin = dp(20); connection.addView(note, noteParams);
        // Starts hidden; only showConnection reveals it.
        connection.setVisibility(View.GONE);
    }

    TextView text(String value, int size, int color) { TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTypeface(font); view.setTextColor(color); view.setGravity(Gravity.CENTER); view.setLineSpacing(dp(3), 1); return view; }
    /**
     * Converts density-independent units to pixels, for example 24 at density 2.75 gives 66.
     */
    int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    void showConnection(String next) {
        // The code and the reopen button show only while waiting, and the note only in the ready
        // phase. Any phase name not in the switch gets the ready texts.
        phase = next; connection.setVisibility(View.VISIBLE); web.setVisibility(View.GONE); code.setVisibility(next.equals("waiting") ? View.VISIBLE : View.GONE); secondary.setVisibility(next.equals("waiting") ? View.VISIBLE : View.GONE); note.setVisibility(next.equals("ready") ? View.VISIBLE : View.GONE); primary.setEnabled(!next.equals("starting") && !next.equals("waiting"));
        switch (next) {
            case "starting": heading.setText("Открываем вход"); description.setText("Сейчас откроется ваш браузер."); primary.setText("Подключаемся…"); break;
            case "waiting": heading.setText("Подтвердите вход"); description.setText("Сравните код в браузере и разрешите вход."); primary.setText("Ждём подтверждения…"); break;
            case "expired": heading.setText("Код устарел"); description.setText("Начните вход заново."); primary.setText("Войти снова"); break;
            case "offline": heading.setText("Нет подключения"); description.setText("Проверьте интернет и попробуйте снова."); primary.setText("Повторить"); break;
            case "error": heading.setText("Не удалось подключиться"); description.setText("Попробуйте ещё раз."); primary.setText("Повторить вход"); break;
            default: heading.setText("Разговор начинается здесь."); description.setText("Войдите в свой аккаунт Nimbus Chat."); primary.setText("Войти в Nimbus Chat");
        }
    }

    void beginLogin() {
        // id pins this attempt; every later callback compares it with authRevision.
        int id = ++authRevision; showConnection("starting");
        network.execute(() -> {
            try {
                JSONObject start = post("/api/app-auth/start", new JSONObject().put("platform", "android"));
                String nextUrl = start.getString("verification_uri"), nextSecret = start.getString("device_secret"), nextCode = start.getString("user_code");
                // The verification URL must be on the own origin, and the secret must be 40 to 100
                // letters, digits, dashes or underscores; anything else ends in the error phase.
                if (!own(Uri.parse(nextUrl)) || !nextSecret.matches("[A-Za-z0-9_-]{40,100}")) throw new Exception();
                // Expiry uses the server's expires_in, defaulting to 600 and capped at 900
                // seconds, so 1200 gives now plus 900000 ms. The first poll runs 1.5 seconds after
                // the browser opens.
                handler.post(() -> { if (destroyed || id != authRevision) return; secret = nextSecret; browserUrl = nextUrl; expiresAt = System.currentTimeMillis() + Math.min(start.optInt("expires_in", 600), 900) * 1000L; code.setText(nextCode); showConnection("waiting"); openExternal(Uri.parse(nextUrl)); handler.postDelayed(() -> poll(id), 1500); });
            } catch (Exception error) { handler.post(() -> { if (!destroyed && id == authRevision) showConnection("error"); }); }
        });
    }

    void poll(int id) {
        if (destroyed || id != authRevision) return;
        // Checked before each request, so a loop that keeps failing still ends at the deadline.
        if (System.currentTimeMillis() >= expiresAt) { showConnection("expired"); return; }
        network.execute(() -> {
            try {
                // A status other than approved or expired, or a missing one (read as empty), falls
                // through to another poll. Network and parse errors do the same.
                JSONObject response = post("/api/app-auth/poll", new JSONObject().put("device_secret", secret)); String status = response.optString("status");
                if (status.equals("approved")) {
                    // The session must be 32 to 128 URL-safe characters. Its cookie lifetime
                    // defaults to 86400 seconds and is capped at 2592000.
                    String session = response.getString("session"); if (!session.matches("[A-Za-z0-9_-]{32,128}")) throw new Exception(); int age = Math.min(response.optInt("expires_in", 86400), 2592000);
                    // The cookie is HttpOnly and Secure for the origin. After it is stored, the
                    // cookie store is flushed, the login state is cleared and the chat reloads; if
                    // storing fails, the error phase is shown.
                    handler.post(() -> { if (destroyed || id != authRevision) return; CookieManager.getInstance().setCookie(ORIGIN, "teneta_session=" + session + "; Path=/; Secure; HttpOnly; SameSite=Lax; Max-Age=" + age, saved -> { if (!saved) showConnection("error"); else { CookieManager.getInstance().flush(); secret = null; browserUrl = null; connection.setVisibility(View.GONE); web.setVisibility(View.VISIBLE); web.loadUrl(ORIGIN + "/chat"); } }); });
                    return;
                }
                if (status.equals("expired")) { handler.post(() -> { if (!destroyed && id == authRevision) showConnection("expired"); }); return; }
            } catch (Exception ignored) {}
            // Each rescheduled poll checks the revision and the deadline again before sending.
            handler.postDelayed(() -> poll(id), 3000);
        });
    }

    JSONObject post(String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(ORIGIN + path).openConnection();
        // Redirects are not followed, so a 3xx fails along with every other status than 200.
        // Connect and read each time out after 15 seconds.
        try { connection.setRequestMethod("POST"); connection.setConnectTimeout(15000); connection.setReadTimeout(15000); connection.setInstanceFollowRedirects(false); connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/json"); connection.setRequestProperty("User-Agent", userAgent); try (OutputStream output = connection.getOutputStream()) { output.write(body.toString().getBytes(StandardCharsets.UTF_8)); } if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new Exception("Connection failed"); try (InputStream input = connection.getInputStream()) { return new JSONObject(read(input)); } }
        finally { connection.disconnect(); }
    }

    /**
     * Matches only https on this exact host at the default port; subdomains and other ports count
     * as external.
     */
    boolean own(Uri uri) { return "https".equals(uri.getScheme()) && "nimbus-chat.example".equals(uri.getHost()) && (uri.getPort() == -1 || uri.getPort() == 443); }
    /**
     * In test mode the URL is recorded instead of launched. A launch failure, such as no app
     * handling the scheme, is ignored.
     */
    void openExternal(Uri uri) { String scheme = uri.getScheme(); if (!"https".equals(scheme) && !"mailto".equals(scheme) && !"tg".equals(scheme)) return; if (testing) { lastExternalUrl = uri.toString(); return; } try { startActivity(new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE)); } catch (Exception ignored) {} }
    String readAsset(String name) throws Exception { try (InputStream input = getAssets().open(name)) { return read(input); } }
    /**
     * Reads to end of stream in 8 KB chunks and decodes the whole buffer as UTF-8.
     */
    static String read(InputStream input) throws Exception { ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; int count; while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count); return output.toString("UTF-8"); }

    /**
     * Multi-select results come as ClipData and a single pick as getData. A cancel or an empty
     * result reports null, and the pending callback is always cleared.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) { super.onActivityResult(request, result, data); if (request == 31 && fileResult != null) { ArrayList<Uri> files = new ArrayList<>(); if (result == RESULT_OK && data != null) { if (data.getClipData() != null) for (int i = 0; i < data.getClipData().getItemCount(); i++) files.add(data.getClipData().getItemAt(i).getUri()); else if (data.getData() != null) files.add(data.getData()); } fileResult.onReceiveValue(files.isEmpty() ? null : files.toArray(new Uri[0])); fileResult = null; } }
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); }
    // Lets the page close an open dialog, menu or model picker before navigating back
    void back() { if (connection.getVisibility() == View.VISIBLE) { moveTaskToBack(true); return; } web.evaluateJavascript("(()=>{const d=document.querySelector('dialog[open]');if(d){d.dispatchEvent(new Event('cancel'));d.close();return true}const menu=document.querySelector('details[open]');if(menu){menu.open=false;return true}const picker=document.querySelector('.focus-model-menu');if(picker){document.querySelector('.focus-model-trigger')?.click();return true}return false})()", value -> { if (!"true".equals(value)) { if (web.canGoBack()) web.goBack(); else moveTaskToBack(true); } }); }
    @Override public void onBackPressed() { back(); }
    /**
     * Saves the WebView's back history so onCreate can restore it.
     */
    @Override protected void onSaveInstanceState(Bundle out) { super.onSaveInstanceState(out); web.saveState(out); }
    /**
     * Flushes cookies so a newly stored session survives the process being killed.
     */
    @Override protected void onPause() { super.onPause(); CookieManager.getInstance().flush(); }
    /**
     * Setting destroyed and bumping authRevision first makes any queued callback return early. The
     * handler queue is emptied, the executor is interrupted, and a pending file chooser is
     * answered before the views are destroyed.
     */
    @Override protected void onDestroy() { destroyed = true; authRevision++; handler.removeCallbacksAndMessages(null); network.shutdownNow(); if (fileResult != null) fileResult.onReceiveValue(null); for (WebView popup : popups) popup.destroy(); popups.clear(); if (web != null) { web.stopLoading(); web.destroy(); } super.onDestroy(); }

    /**
     * Every fixture timestamp is the current time. Unknown chat ids under the chats path get an
     * empty message list, and any other path returns null, which leaves the request to the
     * network.
     */
    String fixture(String path) {
        long now = System.currentTimeMillis();
        switch (path) {
            case "/api/user/me": return "{\"email\":\"app-review@example.com\",\"keys\":[]}";
            case "/api/user/chats": return "{\"chats\":[{\"id\":\"review\",\"title\":\"Спокойный ответ коллеге\",\"model_id\":\"claude-opus-4-6\",\"updated_at\":" + now + "}]}";
            case "/api/user/chats/review": return "{\"messages\":[{\"role\":\"user\",\"content\":\"Помоги спокойно ответить коллеге.\",\"ts\":" + now + "},{\"role\":\"assistant\",\"content\":\"Можно ответить так:\\n\\nСейчас я занят другой задачей. Смогу подключиться в понедельник. Если это срочно, давай обсудим приоритеты.\\n\\nТак ты обозначишь сроки и оставишь место для обсуждения.\",\"ts\":" + now + "}]}";
            case "/api/user/usd-wallet": return "{\"balance_usd\":24.8,\"txns\":[]}";
            case "/v1/models": return "{\"data\":[{\"id\":\"claude-opus-4-6\",\"price_usd_per_1m\":0.35},{\"id\":\"gpt-5-6-sol\",\"price_usd_per_1m\":0.25}]}";
            case "/v1/chat/completions": return "data: {\"choices\":[{\"delta\":{\"content\":\"Проверка приложения завершена.\"}}]}\n\ndata: [DONE]\n\n";
        }
        return path.startsWith("/api/user/chats/") ? "{\"messages\":[]}" : null;
    }
}
