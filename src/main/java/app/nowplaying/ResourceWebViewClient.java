package app.nowplaying;

import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import dev.landazo.homedeck.HomeActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * WebViewClient shared by both hosts, selected by {@code mode}: 0 = HomeActivity,
 * which also serves "/native/icon/&lt;package&gt;" as a PNG of that app's icon,
 * 1 = ScreenSaver. Requests to the asset host are answered from the bundled
 * assets, and every navigation away from the loaded page is refused.
 */
public final class ResourceWebViewClient extends WebViewClient {

    public final int mode;
    public final ContextWrapper host;

    public ResourceWebViewClient(ContextWrapper host, int mode) {
        this.mode = mode;
        this.host = host;
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        // The host is cast to HomeActivity, so mode 0 only works with that host. pageReady is set
        // before dispatching because dispatchEvent drops events while it is false. The "now"
        // event then carries the session state current at load time.
        switch (mode) {
            case 0: {
                HomeActivity activity = (HomeActivity) host;
                activity.pageReady = true;
                activity.dispatchEvent("now", activity.bridge.nowPlaying());
                return;
            }
            default:
                super.onPageFinished(webView, url);
                return;
        }
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
        switch (mode) {
            case 0: {
                Uri uri = webResourceRequest.getUrl();
                String path = uri.getPath();
                // Stays true for every icon path, so an icon that cannot be produced gets a 404
                // instead of falling through to the bundled assets.
                boolean iconRequest = true;
                HomeActivity activity = (HomeActivity) host;
                if ("appassets.androidplatform.net".equals(uri.getHost()) && path != null && path.startsWith("/native/icon/")) {
                    // 13 is the length of "/native/icon/". For example,
                    // "/native/icon/org.example.player" gives "org.example.player".
                    String packageName = path.substring(13);
                    PackageManager packageManager = activity.bridge.context.getPackageManager();
                    byte[] png = null;
                    try {
                        // Prefer the icon of the TV launch activity, then the application icon.
                        Intent launchIntent = packageManager.getLeanbackLaunchIntentForPackage(packageName);
                        ResolveInfo info;
                        Drawable drawable;
                        if (launchIntent != null && (info = packageManager.resolveActivity(launchIntent, 0)) != null) {
                            drawable = info.loadIcon(packageManager);
                        } else {
                            drawable = null;
                        }
                        if (drawable == null) {
                            // Throws NameNotFoundException for an unknown package, which is caught
                            // below.
                            drawable = packageManager.getApplicationIcon(packageName);
                        }
                        // The icon is drawn at a fixed 192x192 size. ARGB_8888 keeps transparent
                        // areas transparent in the PNG.
                        Bitmap bitmap = Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888);
                        drawable.setBounds(0, 0, 192, 192);
                        drawable.draw(new Canvas(bitmap));
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        // The bytes are already in the stream, so the bitmap can be recycled
                        // before toByteArray.
                        bitmap.recycle();
                        png = stream.toByteArray();
                    } catch (PackageManager.NameNotFoundException | RuntimeException e) {
                        // Unknown package or unrenderable icon: answered with a 404 below.
                    }
                    if (png != null) {
                        return new WebResourceResponse("image/png", null, new ByteArrayInputStream(png));
                    }
                } else {
                    iconRequest = false;
                }
                if (iconRequest) {
                    return HomeActivity.notFoundResponse();
                }
                return HomeActivity.serveAsset(activity, uri);
            }
            default:
                // The screensaver has no icon route; its requests only go to the bundled assets.
                return HomeActivity.serveAsset(host, webResourceRequest.getUrl());
        }
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        // Both modes refuse every navigation started by the page. Loads the app starts with
        // loadUrl or reload do not pass through here.
        switch (mode) {
            case 0:
                return true;
            default:
                return true;
        }
    }
}
