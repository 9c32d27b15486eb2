package dev.landazo.homedeck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import standin.TvInputStandIn;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

  private static HomeActivity startReady() {
    HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
    // The WebView's part: the page has finished loading.
    shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, shadowOf(activity.webView).getLastLoadedUrl());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    return activity;
  }

  private static String lastScript(HomeActivity activity) {
    return shadowOf(activity.webView).getLastEvaluatedJavascript();
  }

  @Test
  public void startLoadsThePageWithTheBridge() {
    HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).create().start().resume().get();
    ShadowWebView web = shadowOf(activity.webView);
    assertEquals("https://appassets.androidplatform.net/index.html", web.getLastLoadedUrl());
    assertSame(activity.bridge, web.getJavascriptInterface("HomeBridge"));
  }

  @Test
  public void addedInputSendsInputsAfter400ms() throws Exception {
    TvInputStandIn tv = TvInputStandIn.install();
    HomeActivity activity = startReady();
    String before = lastScript(activity);
    tv.add(TvInputStandIn.input("port1", TvInputInfo.TYPE_HDMI, "HDMI 1", null), TvInputManager.INPUT_STATE_CONNECTED);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(399));
    assertEquals(before, lastScript(activity));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    assertEquals("window.__native&&window.__native(\"inputs\",[{\"id\":\"port1\",\"n\":1,\"connected\":true,\"state\":0}])",
        lastScript(activity));
  }
}
