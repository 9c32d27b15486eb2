/*
 * Hosts the launcher page in one fullscreen WebView and connects it to the device. Requests go
 * through a ResourceWebViewClient in mode 0, which serves bundled assets and app icons and sets
 * pageReady once a page finishes loading. The page calls native code through the TvBridge exposed
 * as "HomeBridge", and native code sends events back through dispatchEvent, which drops them until
 * pageReady is true. onResume starts media-session tracking and TV input callbacks, and onPause
 * stops both. A pending reload, set by reloadPending, replaces the usual resume events.
 * dispatchKeyEvent turns remote keys into DOM keyboard events.
 */
package dev.landazo.homedeck;

import app.nowplaying.ChromeClient;
import app.nowplaying.NowPlayingMonitor;
import app.nowplaying.ReloadReceiver;
import app.nowplaying.ResourceWebViewClient;
import app.nowplaying.ScriptEvaluator;
import app.nowplaying.StatePusher;
import app.nowplaying.TvBridge;
import app.nowplaying.TvInputListener;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.tv.TvInputManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * The panel shell: a single WebView, fullscreen, driven by keyboard/D-pad.
 */
public class HomeActivity extends Activity {

    /**
     * The asset host that serveAsset and the icon route answer. The page is loaded from here, so
     * its requests pass through the WebViewClient.
     */
    private static final String ORIGIN = "https://appassets.androidplatform.net";

    /** Whether the app is in the foreground; the screensaver reads it before pausing WebView timers. */
    public static boolean foreground;

    /**
     * Main-looper handler shared by the session callbacks, the TV input callback, posted page
     * events and the debounced refresh.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public WebView webView;

    public TvBridge bridge;

    /** Tracks the active media session. */
    public NowPlayingMonitor nowPlaying;

    public TvInputManager tvInput;

    /** Registered with the TV input manager while resumed. */
    public final TvInputListener tvInputCallback = new TvInputListener(this);

    /**
     * Set to true by ResourceWebViewClient.onPageFinished and cleared in onResume before a pending
     * reload. While it is false, dispatchEvent discards events.
     */
    public boolean pageReady;

    /** Whether the activity is resumed. */
    public boolean resumed;

    /** A page reload to carry out on the next resume. */
    public boolean reloadPending;

    /** Posted with a delay by scheduleRefresh. */
    public final StatePusher refreshTask = new StatePusher(this, 0);

    /** Receives package added/removed/changed broadcasts; registered in onCreate. */
    public final ReloadReceiver packageReceiver = new ReloadReceiver(this);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        // Remote WebView debugging is switched on only when the app is built debuggable.
        final boolean debug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        WebView.setWebContentsDebuggingEnabled(debug);

        // The monitor is built before the bridge because the bridge takes it. Its change callback
        // is a StatePusher in mode 1.
        nowPlaying = new NowPlayingMonitor(this, handler, new StatePusher(this, 1));
        bridge = new TvBridge(this, nowPlaying);
        tvInput = (TvInputManager) getSystemService(Context.TV_INPUT_SERVICE);

        webView = new WebView(this);
        webView.setBackgroundColor(Color.BLACK);
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);

        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        // With file and content access off, the page gets its files only through request
        // interception.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setSupportZoom(false);
        settings.setTextZoom(100);

        // Page scripts reach the bridge as the global object "HomeBridge".
        webView.addJavascriptInterface(bridge, "HomeBridge");
        // Mode 0 makes the client cast its host to HomeActivity, serve "/native/icon/" requests
        // and set pageReady when a page finishes.
        webView.setWebViewClient(new ResourceWebViewClient(this, 0));
        webView.setWebChromeClient(new ChromeClient());

        setContentView(webView);
        // The client is installed before this load, so index.html itself is answered by
        // serveAsset.
        webView.loadUrl(ORIGIN + "/index.html");
        webView.requestFocus();

        IntentFilter packageFilter = new IntentFilter();
        packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        // Package broadcasts carry a "package:" data URI, and an action-only filter would match
        // none of them.
        packageFilter.addDataScheme("package");
        registerReceiver(packageReceiver, packageFilter);
    }

    @Override
    public final void onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(packageReceiver);
        webView.destroy();
        super.onDestroy();
    }

    /** HOME pressed while the launcher is already running: tell the page. */
    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Like every event, this is dropped if the page has not finished loading.
        dispatchEvent("home", null);
    }

    @Override
    public final void onResume() {
        super.onResume();
        foreground = true;
        resumed = true;
        webView.onResume();
        // WebView timers are process-wide. This undoes the pauseTimers call in onPause.
        webView.resumeTimers();
        // Events wait until the reloaded page has finished loading, the one tracking sends included.
        if (reloadPending) pageReady = false;
        // Tracking runs the change callback, possibly before the early return below. Its result
        // records on the bridge whether session access is granted.
        bridge.accessGranted = nowPlaying.startTracking();
        if (tvInput != null) {
            tvInput.registerCallback(tvInputCallback, handler);
        }
        // After a reload, the "resume" and "now" events are not sent. onPageFinished sends "now"
        // once the new page is up.
        if (reloadPending) {
            reloadPending = false;
            webView.reload();
            return;
        }
        dispatchEvent("resume", null);
        dispatchEvent("now", bridge.nowPlaying());
        scheduleRefresh();
    }

    @Override
    public final void onPause() {
        foreground = false;
        resumed = false;
        // Tracking is stopped by hand here. Clearing listening makes the next startTracking
        // register the sessions listener again.
        NowPlayingMonitor monitor = nowPlaying;
        if (monitor.listening) {
            MediaSessionManager sessionManager = monitor.sessionManager;
            if (sessionManager != null) {
                sessionManager.removeOnActiveSessionsChangedListener(monitor.sessionsListener);
            }
        }
        monitor.listening = false;
        MediaController controller = monitor.controller;
        if (controller != null) {
            controller.unregisterCallback(monitor.controllerCallback);
        }
        monitor.controller = null;
        // Runs with the controller already cleared, so the pushed state reports no followed
        // session.
        monitor.changeCallback.run();
        if (tvInput != null) {
            tvInput.unregisterCallback(tvInputCallback);
        }
        webView.onPause();
        // Process-wide pause. ScreenSaver resumes the timers when dreaming starts.
        webView.pauseTimers();
        super.onPause();
    }

    // Swallow BACK at the root: the launcher must not exit.
    @Override
    public final void onBackPressed() {
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // Only the keys mapped below reach the page. Any other key is passed to the default
        // handling.
        String key = null;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                key = "Enter";
                break;
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
                key = "Escape";
                break;
            case KeyEvent.KEYCODE_MENU:
                key = "ContextMenu";
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                key = "p";
                break;
        }
        if (key == null) {
            return super.dispatchKeyEvent(event);
        }
        // Other actions, such as ACTION_MULTIPLE, are consumed without an event. A held D-pad
        // center with a repeat count of 2 gives a keydown with key 'Enter' and repeat:true.
        if (event.getAction() == KeyEvent.ACTION_DOWN || event.getAction() == KeyEvent.ACTION_UP) {
            final String type = event.getAction() == KeyEvent.ACTION_DOWN ? "keydown" : "keyup";
            // The event targets the focused element, or body if none has focus. It bubbles, so
            // listeners on the document receive it too.
            webView.evaluateJavascript("(document.activeElement||document.body).dispatchEvent(new KeyboardEvent('" + type
                    + "',{key:'" + key + "',repeat:" + (event.getRepeatCount() > 0) + ",bubbles:true,cancelable:true}))", null);
        }
        // Returning true consumes mapped keys, BACK included, so the system never acts on them.
        return true;
    }

    /**
     * Serves the bundled files under "www" for the asset host; requests to other
     * hosts are left to the WebView. Text types are declared as utf-8.
     */
    public static WebResourceResponse serveAsset(Context context, Uri uri) {
        // Returning null lets the WebView load other hosts itself.
        if (!"appassets.androidplatform.net".equals(uri.getHost())) {
            return null;
        }
        String path = uri.getPath();
        // Paths containing ".." get a 404, so a request cannot climb out of the "www" folder.
        if (path == null || path.contains("..")) {
            return notFoundResponse();
        }
        // Favicon requests get an empty 204.
        if (path.equals("/favicon.ico")) {
            WebResourceResponse response = new WebResourceResponse("image/x-icon", null, new ByteArrayInputStream(new byte[0]));
            response.setStatusCodeAndReasonPhrase(204, "No Content");
            return response;
        }
        try {
            // The URL path is appended as it is: "/index.html" opens "www/index.html". A missing
            // asset throws IOException and ends as a 404.
            InputStream is = context.getAssets().open("www" + path);
            String mime = mimeTypeOf(path);
            // Only text types get a charset. For example, "/main.js" is served as text/javascript
            // in utf-8, and "/logo.png" as image/png with no encoding.
            String encoding = mime.startsWith("text/") ? "utf-8" : null;
            return new WebResourceResponse(mime, encoding, is);
        } catch (IOException ex) {
            return notFoundResponse();
        }
    }

    /**
     * Matches suffixes without regard to case: "/A.CSS" gives text/css. Any unlisted suffix falls
     * back to text/plain.
     */
    public static String mimeTypeOf(String path) {
        String name = path.toLowerCase(Locale.ROOT);
        if (name.endsWith(".html")) return "text/html";
        if (name.endsWith(".css")) return "text/css";
        if (name.endsWith(".js")) return "text/javascript";
        if (name.endsWith(".webp")) return "image/webp";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".svg")) return "image/svg+xml";
        if (name.endsWith(".woff2")) return "font/woff2";
        if (name.endsWith(".json")) return "application/json";
        return "text/plain";
    }

    public static WebResourceResponse notFoundResponse() {
        // A 404 with no body stream.
        WebResourceResponse response = new WebResourceResponse("text/plain", "utf-8", null);
        response.setStatusCodeAndReasonPhrase(404, "Not Found");
        return response;
    }

    /** Posts an event to the page; ignored until the page has finished loading. */
    public final void dispatchEvent(String name, String json) {
        // The event is posted, not run inline, so it runs on the main looper after the current
        // callback returns.
        if (pageReady) handler.post(new ScriptEvaluator(this, name, json));
    }

    /** Runs the refresh task once, 400 ms after the last call. */
    public final void scheduleRefresh() {
        // Removing the pending task first debounces the refresh. Calls at 0, 100 and 300 ms
        // produce one run, at 700 ms.
        handler.removeCallbacks(refreshTask);
        handler.postDelayed(refreshTask, 400);
    }
}
