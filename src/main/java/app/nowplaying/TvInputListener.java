/*
 * Forwards every TV input change, whether added, removed, updated or state changed, to the
 * activity's scheduleRefresh. The id and state are ignored, so every event makes the same call.
 */
package app.nowplaying;

import android.media.tv.TvInputManager;

import dev.landazo.homedeck.HomeActivity;

public final class TvInputListener extends TvInputManager.TvInputCallback {
  public final HomeActivity activity;

  public TvInputListener(HomeActivity activity) { this.activity = activity; }

  @Override public void onInputAdded(String id) { activity.scheduleRefresh(); }

  @Override public void onInputRemoved(String id) { activity.scheduleRefresh(); }

  @Override public void onInputUpdated(String id) { activity.scheduleRefresh(); }

  @Override public void onInputStateChanged(String id, int state) { activity.scheduleRefresh(); }
}
