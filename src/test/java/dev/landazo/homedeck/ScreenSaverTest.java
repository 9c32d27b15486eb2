/*
 * Tests ScreenSaver as the dream manager runs it. attach binds the service, calls attach on the
 * binder it returns and idles the looper so the posted work runs. The test then checks the away
 * page and the display flags. It also checks that navigation is refused and that detach destroys
 * and clears the WebView.
 */
package dev.landazo.homedeck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IRemoteCallback;
import android.os.Looper;
import android.service.dreams.IDreamService;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import standin.DreamManagerStandIn;

@RunWith(RobolectricTestRunner.class)
public class ScreenSaverTest {

  /** Attaches the dream as the dream manager does, through the binder it hands out. */
  static IDreamService attach(ScreenSaver dream) throws Exception {
    // The dream is reached only through the binder from onBind, as the system reaches it.
    IDreamService binder = IDreamService.Stub.asInterface(dream.onBind(new Intent()));
    binder.attach(new Binder(), false, false, new IRemoteCallback.Stub() {
      @Override public void sendResult(Bundle data) {}
    });
    // Attach work is posted to the main looper, so the WebView exists only after idle.
    shadowOf(Looper.getMainLooper()).idle();
    return binder;
  }

  @Test
  public void dreamShowsTheAwayPageAndDestroysItsWebViewOnDetach() throws Exception {
    DreamManagerStandIn.install();
    ScreenSaver dream = Robolectric.buildService(ScreenSaver.class).create().get();
    IDreamService binder = attach(dream);

    WebView web = dream.webView;
    assertEquals("https://appassets.androidplatform.net/away.html", shadowOf(web).getLastLoadedUrl());
    // The dream is non-interactive and fullscreen.
    assertFalse(dream.isInteractive());
    assertTrue(dream.isFullscreen());
    // As in the launcher, returning true keeps the page from navigating away.
    assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new PageRequest("https://example.com/")));

    binder.detach();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(shadowOf(web).wasDestroyCalled());
    // Detach both destroys the WebView and drops the reference to it.
    assertNull(dream.webView);
  }
}
