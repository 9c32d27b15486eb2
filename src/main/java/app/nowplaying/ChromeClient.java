package app.nowplaying;

import android.webkit.WebChromeClient;

/** The launcher WebView's chrome client; the WebView's defaults apply. */
public final class ChromeClient extends WebChromeClient {
}
