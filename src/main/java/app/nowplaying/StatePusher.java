/*
 * Pushes fresh bridge state to the page as a posted task. Kind 0 sends the inputs() JSON as the
 * "inputs" event, and any other kind sends nowPlaying() as "now".
 */
package app.nowplaying;

import dev.landazo.homedeck.HomeActivity;

public final class StatePusher implements Runnable {
  public final int kind; // 0 inputs, else now playing
  public final HomeActivity activity;

  public StatePusher(HomeActivity activity, int kind) {
    this.kind = kind;
    this.activity = activity;
  }

  @Override
  public void run() {
    // Any value other than 0 takes the default branch, so this behaves as a two-way flag.
    switch (kind) {
      case 0:
        activity.dispatchEvent("inputs", activity.bridge.inputs());
        break;
      default:
        activity.dispatchEvent("now", activity.bridge.nowPlaying());
        break;
    }
  }
}
