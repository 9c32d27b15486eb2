/*
 * Tests how the launcher follows media sessions of other apps and controls them through TvBridge.
 * session() registers a controller with the shadow session manager, whose token records every
 * transport command into asked. It also gives the controller a package, an optional title and a
 * playback state positioned at 60 s. AccessShadow makes getActiveSessions throw while granted is
 * false. This lets the tests check the monitor without notification access. The tests check which
 * session is followed and how it is re-picked, as well as the now-playing JSON and the play, pause
 * and skip commands.
 */
package dev.landazo.homedeck;

import static dev.landazo.homedeck.HomeActivityTest.sent;
import static dev.landazo.homedeck.HomeActivityTest.startReady;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.media.MediaMetadata;
import android.media.session.ISessionController;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.os.Process;

import app.nowplaying.NowPlayingMonitor;
import app.nowplaying.TvBridge;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaSessionManager;
import org.robolectric.shadows.ShadowSystemClock;
import standin.TvInputStandIn;

@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest {

  /** The session manager, refusing the active sessions while notification access is not granted. */
  @Implements(MediaSessionManager.class)
  public static class AccessShadow extends ShadowMediaSessionManager {
    /**
     * granted is static, so it stays set between tests; each test that uses the shadow sets it
     * first.
     */
    static boolean granted;

    @Implementation
    @Override
    protected List<MediaController> getActiveSessions(ComponentName listener) {
      // Throwing a SecurityException here drives the monitor down its no-access path.
      if (!granted) throw new SecurityException("Missing permission to control media.");
      return super.getActiveSessions(listener);
    }
  }

  @Before
  public void installTvInputs() {
    TvInputStandIn.install();
  }

  /** What the sessions were asked to do through their transport controls. */
  private final List<String> asked = new ArrayList<>();

  /** An active session of another app, as the session manager hands it out. */
  private MediaController session(String title, int state, long actions) {
    // The token's controller records each transport method it receives, so asked shows exactly
    // which commands reached the session.
    MediaController controller = new MediaController(RuntimeEnvironment.getApplication(),
        new MediaSession.Token(Process.myUid(), new ISessionController.Default() {
          @Override public void play(String pkg) { asked.add("play"); }
          @Override public void pause(String pkg) { asked.add("pause"); }
          @Override public void next(String pkg) { asked.add("next"); }
          @Override public void previous(String pkg) { asked.add("previous"); }
        }));
    shadowOf(controller).setPackageName("org.example.player");
    if (title != null) {
      shadowOf(controller).setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title).build());
    }
    // The position is 60000 ms at speed 1, stamped at build time; the elapsed values below are
    // derived from it.
    shadowOf(controller).setPlaybackState(new PlaybackState.Builder().setState(state, 60000, 1f).setActions(actions).build());
    // Adding a controller here makes it active, and a monitor that is already listening picks it
    // up, as the later tests rely on.
    manager().addController(controller);
    return controller;
  }

  private static ShadowMediaSessionManager manager() {
    return shadowOf(RuntimeEnvironment.getApplication().getSystemService(MediaSessionManager.class));
  }

  @Test
  public void followsTheFirstPlayingSessionAndSendsItsChanges() {
    session("Paused song", PlaybackState.STATE_PAUSED, 0);
    session(null, PlaybackState.STATE_PLAYING, 0);
    MediaController playing = session("Song", PlaybackState.STATE_PLAYING, 0);
    HomeActivity activity = startReady().get();
    // The paused session and the playing session without a title are both passed over, and the
    // titled playing one is followed.
    assertSame(playing, activity.nowPlaying.controller);

    shadowOf(playing).setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Next song").build());
    shadowOf(playing).executeOnMetadataChanged(playing.getMetadata());
    // A metadata change on the followed session is sent at once, without a clock advance.
    assertTrue(sent(activity, 0).get(0).contains("\"title\":\"Next song\""));
  }

  @Test
  public void followsTheFirstPausedSessionUntilOnePlays() {
    MediaController first = session("First", PlaybackState.STATE_PAUSED, 0);
    session("Second", PlaybackState.STATE_PAUSED, 0);
    NowPlayingMonitor monitor = startReady().get().nowPlaying;
    assertSame(first, monitor.controller);
    MediaController playing = session("Third", PlaybackState.STATE_PLAYING, 0);
    // A session that starts playing takes over from the followed paused one as soon as it is
    // added.
    assertSame(playing, monitor.controller);
  }

  @Test
  public void stoppedOrDestroyedSessionGivesAFreshPick() {
    MediaController paused = session("Paused", PlaybackState.STATE_PAUSED, 0);
    MediaController playing = session("Song", PlaybackState.STATE_PLAYING, 0);
    NowPlayingMonitor monitor = startReady().get().nowPlaying;
    PlaybackState stopped = new PlaybackState.Builder().setState(PlaybackState.STATE_STOPPED, 0, 0f).build();
    shadowOf(playing).setPlaybackState(stopped);
    shadowOf(playing).executeOnPlaybackStateChanged(stopped);
    // The re-pick is posted to the main looper, so it runs only after idle.
    shadowOf(Looper.getMainLooper()).idle();
    assertSame(paused, monitor.controller);
    // The stopped session's callback is unregistered when it is dropped.
    assertTrue(shadowOf(playing).getCallbacks().isEmpty());

    // The playing state is set without firing a callback; the destroyed session then forces a
    // re-pick, which finds this session playing.
    shadowOf(playing).setPlaybackState(new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build());
    shadowOf(paused).executeOnSessionDestroyed();
    shadowOf(Looper.getMainLooper()).idle();
    assertSame(playing, monitor.controller);
  }

  @Test
  @Config(shadows = AccessShadow.class)
  public void withoutAccessTrackingIsTornDown() {
    AccessShadow.granted = true;
    MediaController playing = session("Song", PlaybackState.STATE_PLAYING, 0);
    ActivityController<HomeActivity> controller = startReady();
    HomeActivity activity = controller.get();
    controller.pause();
    // Access is revoked while paused, so resume is the first point that meets the refusal.
    AccessShadow.granted = false;
    controller.resume();
    List<String> events = sent(activity, 0);
    assertEquals("now {\"access\":false}", events.get(events.size() - 1));
    assertFalse(activity.nowPlaying.listening);
    assertNull(activity.nowPlaying.controller);
    // Without access the old session's callback is removed and tracking stops.
    assertTrue(shadowOf(playing).getCallbacks().isEmpty());
    session("Other", PlaybackState.STATE_PLAYING, 0);
    // A session that starts later is ignored, because nothing is listening any more.
    assertNull(activity.nowPlaying.controller);
  }

  @Test
  @Config(shadows = AccessShadow.class)
  public void listenerCommandGrantsTheListenerWhileAccessIsMissing() {
    AccessShadow.granted = false;
    TvBridge bridge = startReady().get().bridge;
    assertEquals("{\"access\":false}", bridge.nowPlaying());
    // While access is missing, the bridge offers the shell command that grants its listener.
    assertEquals("adb shell cmd notification allow_listener dev.landazo.homedeck/.NowPlayingListener", bridge.listenerCommand());
  }

  @Test
  public void nowPlayingDescribesTheSessionAndControlsIt() {
    TvBridgeTest.install(TvBridgeTest.app("org.example.player", "Player X"), null);
    MediaController playing = session("Song", PlaybackState.STATE_PLAYING, PlaybackState.ACTION_SKIP_TO_PREVIOUS);
    shadowOf(playing).setMetadata(new MediaMetadata.Builder()
        .putString(MediaMetadata.METADATA_KEY_TITLE, "Song")
        .putString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST, "Band")
        .putString(MediaMetadata.METADATA_KEY_ALBUM, "Album")
        .putLong(MediaMetadata.METADATA_KEY_DURATION, 200000).build());
    TvBridge bridge = startReady().get().bridge;
    ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
    // Elapsed is 66: the 60 s position plus the 1 s drained by startReady plus the 5 s advanced,
    // all at speed 1. Total is 200, from a duration of 200000 ms. The label comes from the
    // installed app.
    assertEquals("{\"access\":true,\"pkg\":\"org.example.player\",\"label\":\"Player X\",\"title\":\"Song\",\"artist\":\"Band\","
        + "\"album\":\"Album\",\"playing\":true,\"elapsed\":66,\"total\":200}", bridge.nowPlaying());

    bridge.playPause();
    // Only skip-to-previous is offered, so skipping forward is refused and skipping back is sent;
    // play/pause on a playing session sends pause.
    assertFalse(bridge.skip(true));
    assertTrue(bridge.skip(false));
    assertEquals(List.of("pause", "previous"), asked);
  }

  @Test
  public void pausedSessionKeepsItsPositionAndPlayPausePlays() {
    session("Song", PlaybackState.STATE_PAUSED, 0);
    TvBridge bridge = startReady().get().bridge;
    ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
    // A paused session keeps its 60 s position despite the clock advance. Without an installed
    // app, the label falls back to the package name. Missing artist and album become empty, and a
    // missing duration gives -1.
    assertEquals("{\"access\":true,\"pkg\":\"org.example.player\",\"label\":\"org.example.player\",\"title\":\"Song\",\"artist\":\"\","
        + "\"album\":\"\",\"playing\":false,\"elapsed\":60,\"total\":-1}", bridge.nowPlaying());
    bridge.playPause();
    // play/pause on a paused session sends play.
    assertEquals(List.of("play"), asked);
  }
}
