/*
 * Runs a call into the page's JavaScript; it is a Runnable so it can be posted to the thread that
 * owns the WebView.
 */
package app.nowplaying;

import android.webkit.WebView;

import dev.landazo.homedeck.HomeActivity;

import org.json.JSONObject;

/** Passes an event name and its JSON payload to the page's window.__native handler, if defined. */
public final class ScriptEvaluator implements Runnable {
  public final HomeActivity activity;
  public final String functionName;
  public final String argument;

  public ScriptEvaluator(HomeActivity activity, String functionName, String argument) {
    this.activity = activity;
    this.functionName = functionName;
    this.argument = argument;
  }

  @Override
  public void run() {
    WebView webView = activity.webView;
    // The name is quoted as a JSON string literal, while the argument is inserted as raw JSON
    // text. For example, "now" with {"a":1} gives window.__native&&window.__native("now",{"a":1}).
    webView.evaluateJavascript(
        "window.__native&&window.__native("
            + JSONObject.quote(functionName)
            + ","
            + (argument == null ? "null" : argument)
            + ")",
        null);
  }
}
