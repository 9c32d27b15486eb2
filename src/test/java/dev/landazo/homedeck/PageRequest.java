/*
 * A fixed main-frame GET with no redirect, gesture or headers, built from a URL string. It lets
 * tests call the WebView client's shouldInterceptRequest and shouldOverrideUrlLoading directly.
 */
package dev.landazo.homedeck;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.Collections;
import java.util.Map;

/** A GET request from the page, as the WebView hands it to its client. */
final class PageRequest implements WebResourceRequest {
  private final Uri url;

  PageRequest(String url) {
    this.url = Uri.parse(url);
  }

  @Override public Uri getUrl() { return url; }
  @Override public boolean isForMainFrame() { return true; }
  @Override public boolean isRedirect() { return false; }
  @Override public boolean hasGesture() { return false; }
  @Override public String getMethod() { return "GET"; }
  @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
}
