/*
 * Reloads the activity's WebView when a broadcast arrives while the activity is resumed. Otherwise
 * it only raises reloadPending, leaving the actual reload to whoever checks that flag.
 */
package app.nowplaying;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import dev.landazo.homedeck.HomeActivity;

public final class ReloadReceiver extends BroadcastReceiver {
  public final HomeActivity activity;

  public ReloadReceiver(HomeActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // Reload right away while resumed; otherwise only mark the reload as pending.
    if (activity.resumed) {
      activity.reloadPending = false;
      // pageReady is cleared before the reload starts because the page that set it is about to be
      // replaced.
      activity.pageReady = false;
      activity.webView.reload();
    } else {
      activity.reloadPending = true;
    }
  }
}
