package app.nowplaying;

import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.PlaybackState;

/**
 * Callback on the followed session: metadata and playback changes are reported
 * through the monitor's change callback; when the session stops, has no state
 * or is destroyed, the active sessions are looked up again.
 */
public final class ControllerCallback extends MediaController.Callback {

    public final NowPlayingMonitor host;

    public ControllerCallback(NowPlayingMonitor host) {
        this.host = host;
    }

    @Override
    public final void onMetadataChanged(MediaMetadata mediaMetadata) {
        host.changeCallback.run();
    }

    @Override
    public final void onPlaybackStateChanged(PlaybackState playbackState) {
        // STATE_STOPPED and STATE_NONE (also returned with no controller or no state) drop this
        // session. A fresh pick is made among the active sessions, and that pick runs the change
        // callback.
        if (NowPlayingMonitor.stateOf(host.controller) == PlaybackState.STATE_STOPPED || NowPlayingMonitor.stateOf(host.controller) == PlaybackState.STATE_NONE) {
            host.startTracking();
            return;
        }
        host.changeCallback.run();
    }

    @Override
    public final void onSessionDestroyed() {
        // A destroyed session is replaced in the same way.
        host.startTracking();
    }
}
