/*
 * Orders TV inputs ascending by the number the bridge parses from each label. Inputs whose labels
 * hold no digits parse as 0 and sort first.
 */
package app.nowplaying;

import android.media.tv.TvInputInfo;

import java.util.Comparator;

public final class InputNumberComparator implements Comparator<TvInputInfo> {
  public final TvBridge bridge;

  public InputNumberComparator(TvBridge bridge) { this.bridge = bridge; }

  @Override public int compare(TvInputInfo a, TvInputInfo b) {
    // Both sides are parsed again on every comparison, so each input's label is loaded several
    // times during one sort.
    return Integer.compare(bridge.parseInputNumber(a), bridge.parseInputNumber(b));
  }
}
