/*
 * Forwards each change in the set of active media sessions to the monitor, which picks the session
 * to follow again and runs its change callback.
 */
package app.nowplaying;

import android.media.session.MediaController;
import android.media.session.MediaSessionManager;

import java.util.List;

/**
 * Hands every change of the active media sessions to {@link NowPlayingMonitor#selectController}.
 */
public final class SessionsListener implements MediaSessionManager.OnActiveSessionsChangedListener {

    public final NowPlayingMonitor host;

    public SessionsListener(NowPlayingMonitor host) {
        this.host = host;
    }

    @Override
    public final void onActiveSessionsChanged(List<MediaController> list) {
        host.selectController(list);
    }
}
