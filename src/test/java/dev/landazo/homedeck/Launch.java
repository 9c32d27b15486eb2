/*
 * Runs the launcher and the screensaver end to end and prints what a person starting them would
 * see. For the launcher it prints the loaded URL, its status, MIME type and title, then the page
 * events after the page finishes. For the screensaver it prints the loaded URL and its status,
 * then whether detaching released its WebView.
 */
package dev.landazo.homedeck;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.service.dreams.IDreamService;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import standin.DreamManagerStandIn;
import standin.TvInputStandIn;

/** The README's start: the launcher and its screensaver as Android runs them, under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class Launch {

  @Test
  public void start() throws Exception {
    TvInputStandIn.install();
    DreamManagerStandIn.install();
    HomeActivity home = Robolectric.buildActivity(HomeActivity.class).create().start().resume().get();

    WebView web = home.webView;
    String url = shadowOf(web).getLastLoadedUrl();
    // The page is fetched through the launcher's own client, just as the WebView would fetch it.
    WebResourceResponse page = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, new PageRequest(url));
    String html = new String(page.getData().readAllBytes(), StandardCharsets.UTF_8);
    Matcher title = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL).matcher(html);
    System.out.println("launcher: " + url + " -> " + status(page) + " " + page.getMimeType()
        + ", title: " + (title.find() ? title.group(1) : "(none)"));

    HomeActivityTest.pageFinished(home);
    // idle runs only what is already due, so the first print shows the event sent when the page
    // finished.
    shadowOf(Looper.getMainLooper()).idle();
    System.out.println("page event: " + shadowOf(web).getLastEvaluatedJavascript());
    // Moving the clock 400 ms lets the timed events go out; the print shows the last of them.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    System.out.println("page event: " + shadowOf(web).getLastEvaluatedJavascript());

    ScreenSaver saver = Robolectric.buildService(ScreenSaver.class).create().get();
    IDreamService dream = ScreenSaverTest.attach(saver);
    String away = shadowOf(saver.webView).getLastLoadedUrl();
    WebResourceResponse awayPage = shadowOf(saver.webView).getWebViewClient().shouldInterceptRequest(saver.webView, new PageRequest(away));
    System.out.println("screensaver: " + away + " -> " + status(awayPage) + " " + awayPage.getMimeType());
    dream.detach();
    shadowOf(Looper.getMainLooper()).idle();
    // Prints true once detach has released the screensaver's WebView.
    System.out.println("screensaver detached: " + (saver.webView == null));
  }

  /** A response built without a status is served by the WebView as 200. */
  private static int status(WebResourceResponse response) {
    // A status of 0 is shown as 200.
    return response.getStatusCode() == 0 ? 200 : response.getStatusCode();
  }
}
