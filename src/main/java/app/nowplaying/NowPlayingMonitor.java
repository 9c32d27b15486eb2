package app.nowplaying;

import android.content.ComponentName;
import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Handler;

import dev.landazo.homedeck.NowPlayingListener;

import java.util.List;

/**
 * Now Playing: follows one active media session as reported by the system
 * MediaSessionManager. Access to the sessions is granted through the app's
 * notification listener service ({@code dev.landazo.homedeck.NowPlayingListener}).
 */
public final class NowPlayingMonitor {

    public final Context context;

    /** The media session manager; null where the service is unavailable. */
    public final MediaSessionManager sessionManager;

    public final Handler handler;

    /** The session currently followed, or null. */
    public MediaController controller;

    /** Whether the active-sessions listener is registered. */
    public boolean listening;

    public final SessionsListener sessionsListener = new SessionsListener(this);

    public final ControllerCallback controllerCallback = new ControllerCallback(this);

    /** Run whenever the followed session or its state changes. */
    public final Runnable changeCallback;

    public NowPlayingMonitor(Context appContext, Handler uiHandler, StatePusher onChange) {
        context = appContext;
        handler = uiHandler;
        changeCallback = onChange;
        // Null here makes startTracking return false on every call.
        sessionManager = appContext.getSystemService(MediaSessionManager.class);
    }

    /**
     * Attaches the active-sessions listener and picks the session to follow;
     * reports whether access is actually granted.
     */
    public final boolean startTracking() {
        if (sessionManager == null) return false;
        try {
            // Throws SecurityException unless the notification listener is enabled. It is called
            // before the listener is added, so a missing grant never leaves a listener registered.
            List<MediaController> sessions = sessionManager.getActiveSessions(new ComponentName(context, NowPlayingListener.class));
            // Repeated resumes must not add the same listener twice.
            if (!listening) {
                sessionManager.addOnActiveSessionsChangedListener(sessionsListener, new ComponentName(context, NowPlayingListener.class), handler);
            }
            listening = true;
            selectController(sessions);
            return true;
        } catch (SecurityException ex) {
            // Without access, everything is torn down. The change callback still runs, so
            // consumers see that no session is followed.
            if (listening && sessionManager != null) {
                sessionManager.removeOnActiveSessionsChangedListener(sessionsListener);
            }
            listening = false;
            if (controller != null) controller.unregisterCallback(controllerCallback);
            controller = null;
            changeCallback.run();
            return false;
        }
    }

    /**
     * Among the sessions with a title, the first playing one wins; otherwise
     * the first paused one is followed.
     */
    public final void selectController(List<MediaController> list) {
        // Sessions without a title are skipped. A playing session wins at once; a paused one
        // is kept only if no earlier one was. For example, [paused A, playing B] selects B, and
        // [paused A, paused C] selects A.
        MediaController selected = null;
        if (list != null) {
            for (MediaController entry : list) {
                MediaMetadata metaData = entry.getMetadata();
                if (metaData != null && metaData.getString(MediaMetadata.METADATA_KEY_TITLE) != null) {
                    if (stateOf(entry) == PlaybackState.STATE_PLAYING) {
                        selected = entry;
                        break;
                    }
                    if (selected == null && stateOf(entry) == PlaybackState.STATE_PAUSED) {
                        selected = entry;
                    }
                }
            }
        }
        // The old session is unregistered first, so its callbacks stop before the new one is
        // followed.
        if (controller != null) controller.unregisterCallback(controllerCallback);
        controller = selected;
        if (controller != null) controller.registerCallback(controllerCallback, handler);
        changeCallback.run();
    }

    public static int stateOf(MediaController controller) {
        PlaybackState playbackState;
        if (controller != null) playbackState = controller.getPlaybackState(); else playbackState = null;
        // STATE_NONE stands for "no state" for both a null controller and a missing PlaybackState.
        if (playbackState != null) return playbackState.getState(); else return PlaybackState.STATE_NONE;
    }
}
