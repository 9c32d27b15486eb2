package dev.landazo.homedeck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

  @Test
  public void startLoadsThePageWithTheBridge() {
    HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).create().start().resume().get();
    ShadowWebView web = shadowOf(activity.webView);
    assertEquals("https://appassets.androidplatform.net/index.html", web.getLastLoadedUrl());
    assertSame(activity.bridge, web.getJavascriptInterface("HomeBridge"));
  }
}
