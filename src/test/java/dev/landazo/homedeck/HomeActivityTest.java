/*
 * Tests HomeActivity under Robolectric by driving its WebView client and main looper directly.
 * startReady builds the activity, fakes onPageFinished and drains a second of events. sent steps
 * the clock one millisecond at a time and records each newly evaluated script as a "name json"
 * event. The tests cover bundled-file serving, icons, refused navigation and remote keys. They
 * also cover lifecycle events, the 400 ms delayed refresh, and page reloads after package changes.
 */
package dev.landazo.homedeck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;
import standin.TvInputStandIn;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
  /**
   * The URL the launcher is expected to load; fetch uses its host to reach the bundled files, and
   * requests to other hosts are not intercepted.
   */
  private static final String PAGE = "https://appassets.androidplatform.net/index.html";

  /**
   * Installed again before each test so that tests can add inputs after the activity has started.
   */
  private TvInputStandIn tv;

  @Before
  public void installTvInputs() {
    tv = TvInputStandIn.install();
  }

  /** Starts the launcher, tells it its page has finished, and lets the first events go out. */
  static ActivityController<HomeActivity> startReady() {
    // setup() runs the full lifecycle up to visible, so the WebView has its client and the page is
    // loading before onPageFinished is faked.
    ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
    pageFinished(controller.get());
    // Draining a full second lets the now event and any 400 ms refresh go out, so a test's own
    // calls to sent see only new events.
    sent(controller.get(), 1000);
    return controller;
  }

  /** The WebView's part: the page has finished loading. */
  static void pageFinished(HomeActivity activity) {
    // The launcher sends nothing until this call, as the first test shows, so the client must be
    // told directly.
    shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, PAGE);
  }

  /** Runs the main looper for the given time and returns each page event sent, as "name json". */
  static List<String> sent(HomeActivity activity, long millis) {
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    List<String> events = new ArrayList<>();
    // t runs from 0 to millis inclusive and the clock moves only after the first step, so millis 0
    // drains just the tasks already due. For example, sent(a, 399) followed by sent(a, 1) lands a
    // task due at 400 ms in the second call.
    for (long t = 0; t <= millis; t++) {
      if (t > 0) ShadowSystemClock.advanceBy(Duration.ofMillis(1));
      // Tasks run one at a time so that each script is caught; a task that evaluates two scripts
      // is reported only by its last one.
      while (!looper.isIdle()) {
        String before = shadowOf(activity.webView).getLastEvaluatedJavascript();
        looper.runOneTask();
        String after = shadowOf(activity.webView).getLastEvaluatedJavascript();
        // References are compared rather than text, so a repeated event with equal text still
        // counts when it is a new string object.
        if (after != before) {
          // A bridge call such as window.__native("inputs",[...]) becomes "inputs [...]"; scripts
          // of other shapes, like key dispatches, pass through unchanged.
          events.add(after.replaceFirst("^window\\.__native&&window\\.__native\\(\"(\\w+)\",(.*)\\)$", "$1 $2"));
        }
      }
    }
    return events;
  }

  private static WebResourceResponse fetch(HomeActivity activity, String url) {
    // Asks the client as the WebView would; a null answer leaves the request to the WebView
    // itself.
    return shadowOf(activity.webView).getWebViewClient().shouldInterceptRequest(activity.webView, new PageRequest(url));
  }

  @Test
  public void startLoadsThePageWithTheBridgeAndSendsNowWhenItHasFinished() {
    HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).create().start().resume().get();
    ShadowWebView web = shadowOf(activity.webView);
    assertEquals(PAGE, web.getLastLoadedUrl());
    assertSame(activity.bridge, web.getJavascriptInterface("HomeBridge"));
    // Without onPageFinished nothing is sent, even after a second.
    assertEquals(List.of(), sent(activity, 1000));
    pageFinished(activity);
    // Once the page has finished, the now event goes out with no clock advance.
    assertEquals(List.of("now {\"access\":true}"), sent(activity, 0));
  }

  @Test
  public void servesBundledFilesFromTheAssetHostOnly() throws Exception {
    HomeActivity activity = startReady().get();
    WebResourceResponse page = fetch(activity, PAGE);
    assertEquals("text/html", page.getMimeType());
    assertEquals("utf-8", page.getEncoding());
    assertTrue(new String(page.getData().readAllBytes(), "UTF-8").contains("<title>HomeDeck</title>"));
    WebResourceResponse icon = fetch(activity, "https://appassets.androidplatform.net/icons/hdmi.svg");
    assertEquals("image/svg+xml", icon.getMimeType());
    // SVG is served without an encoding, while HTML gets utf-8.
    assertNull(icon.getEncoding());
    // The extension matches regardless of case.
    assertEquals("image/png", HomeActivity.mimeTypeOf("/A.PNG"));
    assertEquals(404, fetch(activity, "https://appassets.androidplatform.net/nothing.html").getStatusCode());
    // A path that climbs out with .. is refused even though it would resolve to the page.
    assertEquals(404, fetch(activity, "https://appassets.androidplatform.net/www/../index.html").getStatusCode());
    WebResourceResponse favicon = fetch(activity, "https://appassets.androidplatform.net/favicon.ico");
    assertEquals(204, favicon.getStatusCode());
    // The favicon gets 204 with an empty body, so read returns -1 at once.
    assertEquals(-1, favicon.getData().read());
    assertNull(fetch(activity, "https://example.com/index.html"));
  }

  @Test
  public void appIconsArePngsOfTheLaunchIconAndUnknownPackagesAre404() {
    HomeActivity activity = startReady().get();
    // The package is installed after the activity has started, yet its icon is still found, so
    // icons are looked up per request.
    TvBridgeTest.install(TvBridgeTest.app("org.example.player", "Player"), Intent.CATEGORY_LEANBACK_LAUNCHER);

    WebResourceResponse icon = fetch(activity, "https://appassets.androidplatform.net/native/icon/org.example.player");
    assertEquals("image/png", icon.getMimeType());
    Bitmap png = BitmapFactory.decodeStream(icon.getData());
    // The launch icon is rendered into a 192 by 192 PNG.
    assertEquals(192, png.getWidth());
    assertEquals(192, png.getHeight());
    // The last segment is taken as a package name; no package index.html exists, so the answer is
    // 404.
    assertEquals(404, fetch(activity, "https://appassets.androidplatform.net/native/icon/index.html").getStatusCode());
  }

  @Test
  public void pageNavigationIsRefused() {
    HomeActivity activity = startReady().get();
    WebViewClient client = shadowOf(activity.webView).getWebViewClient();
    // Returning true tells the WebView not to load the URL, so the page can never navigate away.
    assertTrue(client.shouldOverrideUrlLoading(activity.webView, new PageRequest("https://example.com/")));
  }

  @Test
  public void remoteKeysBecomePageKeysAndAreConsumed() {
    HomeActivity activity = startReady().get();
    // codes[i] maps to keys[i]: centre and numpad enter both become Enter, back and escape become
    // Escape, menu becomes ContextMenu and media pause becomes p.
    int[] codes = {KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_NUMPAD_ENTER, KeyEvent.KEYCODE_BACK,
      KeyEvent.KEYCODE_ESCAPE, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_MEDIA_PAUSE};
    String[] keys = {"Enter", "Enter", "Escape", "Escape", "ContextMenu", "p"};
    for (int i = 0; i < codes.length; i++) {
      assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, codes[i])));
      assertEquals("(document.activeElement||document.body).dispatchEvent(new KeyboardEvent('keydown',{key:'"
          + keys[i] + "',repeat:false,bubbles:true,cancelable:true}))", shadowOf(activity.webView).getLastEvaluatedJavascript());
    }
    // An up event with repeat count 3 becomes a keyup script carrying repeat:true.
    KeyEvent held = KeyEvent.changeTimeRepeat(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER), 0, 3);
    assertTrue(activity.dispatchKeyEvent(held));
    assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().contains("'keyup',{key:'Enter',repeat:true"));
    // Back is consumed as Escape, so it never finishes the launcher.
    assertFalse(activity.isFinishing());

    String before = shadowOf(activity.webView).getLastEvaluatedJavascript();
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
    // DPAD_LEFT evaluates no script: the last script is still the very same object.
    assertSame(before, shadowOf(activity.webView).getLastEvaluatedJavascript());
  }

  @Test
  public void homeAgainTellsThePage() {
    ActivityController<HomeActivity> controller = startReady();
    controller.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
    // contains is used because other events may share this drain; the home event has no payload.
    assertTrue(sent(controller.get(), 0).contains("home null"));
  }

  @Test
  public void pauseTearsDownAndResumeSendsResumeNowThenInputs() throws Exception {
    ActivityController<HomeActivity> controller = startReady();
    HomeActivity activity = controller.get();

    controller.pause();
    // Pausing sends one more now event before tracking stops.
    assertEquals(List.of("now {\"access\":true}"), sent(activity, 0));
    assertFalse(activity.nowPlaying.listening);
    assertTrue(shadowOf(activity.webView).wasOnPauseCalled());
    tv.add(TvInputStandIn.input("port1", TvInputInfo.TYPE_HDMI, "HDMI 1", null), TvInputManager.INPUT_STATE_CONNECTED);
    // An input added while paused produces no events, even after a second.
    assertEquals(List.of(), sent(activity, 1000));

    controller.resume();
    List<String> events = sent(activity, 399);
    // Only the last two events are checked, because others may come first; resume and then now
    // arrive within 399 ms.
    assertEquals(Arrays.asList("resume null", "now {\"access\":true}"), events.subList(events.size() - 2, events.size()));
    // One millisecond later, at 400 ms, the inputs event reports the port added while paused.
    assertEquals(List.of("inputs [{\"id\":\"port1\",\"n\":1,\"connected\":true,\"state\":0}]"), sent(activity, 1));
  }

  @Test
  public void refreshRunsOnce400msAfterTheLastRequest() {
    HomeActivity activity = startReady().get();
    activity.scheduleRefresh();
    sent(activity, 300);
    // The first request was made at 0 and this one at 300, which restarts the wait: nothing is
    // sent up to 699, and a single refresh fires at 700. It reports no inputs because none were
    // added.
    activity.scheduleRefresh();
    assertEquals(List.of(), sent(activity, 399));
    assertEquals(List.of("inputs []"), sent(activity, 1000));
  }

  @Test
  public void packageChangeReloadsThePageWhileResumed() {
    HomeActivity activity = startReady().get();
    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.player")));
    activity.scheduleRefresh();
    // After a package broadcast, the refresh reloads the page instead of sending inputs. Nothing
    // is sent afterwards because the reloaded page has not reported that it finished.
    assertEquals(List.of(), sent(activity, 1000));
    assertEquals(1, shadowOf(activity.webView).getReloadInvocations());
  }

  @Test
  public void packageChangeWhilePausedReloadsOnResumeWithoutEvents() {
    ActivityController<HomeActivity> controller = startReady();
    HomeActivity activity = controller.get();
    controller.pause();
    sent(activity, 0);
    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:org.example.player")));
    sent(activity, 0);
    // While paused, the broadcast is only noted and the page is not reloaded.
    assertEquals(0, shadowOf(activity.webView).getReloadInvocations());
    controller.resume();
    assertEquals(List.of(), sent(activity, 1000));
    // Resume does the pending reload once and sends nothing until the page finishes again.
    assertEquals(1, shadowOf(activity.webView).getReloadInvocations());
    pageFinished(activity);
    // Finishing the reloaded page brings the now event at once.
    assertEquals(List.of("now {\"access\":true}"), sent(activity, 0));
  }

  @Test
  public void addedInputSendsInputsAfter400ms() throws Exception {
    HomeActivity activity = startReady().get();
    tv.add(TvInputStandIn.input("port1", TvInputInfo.TYPE_HDMI, "HDMI 1", null), TvInputManager.INPUT_STATE_CONNECTED);
    // The input event is held back for exactly 400 ms: nothing is sent at 399, and the event
    // arrives one millisecond later.
    assertEquals(List.of(), sent(activity, 399));
    assertEquals(List.of("inputs [{\"id\":\"port1\",\"n\":1,\"connected\":true,\"state\":0}]"), sent(activity, 1));
  }
}
