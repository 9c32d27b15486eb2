package dev.landazo.homedeck;

import app.nowplaying.ResourceWebViewClient;

import android.graphics.Color;
import android.service.dreams.DreamService;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * The screensaver: shows the bundled away page in a non-interactive,
 * fullscreen WebView.
 */
public class ScreenSaver extends DreamService {

    public WebView webView;

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A non-interactive dream ends on any input instead of passing it to the page.
        setInteractive(false);
        setFullscreen(true);

        webView = new WebView(this);
        webView.setBackgroundColor(Color.BLACK);
        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setSupportZoom(false);
        settings.setTextZoom(100);
        // Mode 1 serves only the bundled assets and refuses navigation. Page-finished handling
        // stays the WebView default.
        webView.setWebViewClient(new ResourceWebViewClient(this, 1));
        setContentView(webView);
    }

    @Override
    public final void onDreamingStarted() {
        super.onDreamingStarted();
        // WebView timers are process-wide and may have been paused by HomeActivity.onPause.
        webView.resumeTimers();
        // The page is loaded only once dreaming starts, after the timers have been resumed.
        webView.loadUrl("https://appassets.androidplatform.net/away.html");
    }

    @Override
    public final void onDetachedFromWindow() {
        // WebView timers are process-wide: leave them running while the launcher
        // is in the foreground.
        if (!HomeActivity.foreground) {
            webView.pauseTimers();
        }
        webView.destroy();
        // The destroyed WebView is not kept; a new one is built on the next attach.
        webView = null;
        super.onDetachedFromWindow();
    }
}
