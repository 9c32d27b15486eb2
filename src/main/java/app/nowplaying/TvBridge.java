/*
 * Serves the launcher web page with device data and actions. The page calls these methods through
 * the WebView bridge. Query methods build a JSONObject or JSONArray with putSafe and return its
 * text, and most action methods return true only when the system accepted the request. Media
 * methods read and control whichever MediaController the shared NowPlayingMonitor holds at call
 * time, and nowPlaying reports nothing beyond the access flag until accessGranted is set. App
 * launches are stamped into the "recents" preferences, which recents() reads back, and HDMI inputs
 * are listed, numbered and switched through TvInputManager and TvContract passthrough URIs.
 */
package app.nowplaying;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.display.DisplayManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.media.tv.TvContract;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.webkit.JavascriptInterface;

import dev.landazo.homedeck.NowPlayingListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Methods exposed to the launcher's web page through @JavascriptInterface;
 * most of them return their result as a JSON string.
 */
public final class TvBridge {
  public final Context context;
  public final NowPlayingMonitor session;
  /**
   * Private preference file that maps a package name to the epoch milliseconds of its last launch;
   * launch writes it and recents reads it.
   */
  public final SharedPreferences recentsPrefs;

  /** Whether notification access has been granted. */
  public volatile boolean accessGranted;

  public TvBridge(Context context, NowPlayingMonitor session) {
    this.context = context;
    this.session = session;
    this.recentsPrefs = context.getSharedPreferences("recents", Context.MODE_PRIVATE);
  }

  /** Puts a value into the object, ignoring JSONException. */
  public static void putSafe(JSONObject object, String key, Object value) {
    try {
      // JSONObject.put throws for a null key or a non-finite double. In that case the key is
      // simply absent, so callers never handle a checked exception.
      object.put(key, value);
    } catch (JSONException e) {
      // value left out
    }
  }

  /** The input's custom label, else (if allowSystem) its system label; null if neither is set. */
  public String labelOf(TvInputInfo info, boolean allowSystem) {
    CharSequence custom = info.loadCustomLabel(context);
    // A label that trims to nothing counts as unset, so a custom label of "  " falls through to
    // the system label or null.
    if (custom != null && custom.toString().trim().length() > 0) return custom.toString().trim();
    if (!allowSystem) return null;
    CharSequence label = info.loadLabel(context);
    if (label != null && label.toString().trim().length() > 0) return label.toString().trim();
    return null;
  }

  /** Version, install and update time of a package, or "missing" when it isn't installed. */
  @JavascriptInterface public String appInfo(String pkg) {
    JSONObject out = new JSONObject();
    try {
      PackageInfo info = context.getPackageManager().getPackageInfo(pkg, 0);
      // A package with no versionName still reports "version", as an empty string.
      putSafe(out, "version", info.versionName == null ? "" : info.versionName);
      putSafe(out, "installed", info.firstInstallTime);
      putSafe(out, "updated", info.lastUpdateTime);
    } catch (PackageManager.NameNotFoundException e) {
      putSafe(out, "missing", true);
    }
    return out.toString();
  }

  /** Leanback launcher apps sorted by label, each with a guessed kind — "Music" / "Player" / "Kids" / "Games" / "News" /
   * "Sport" / "Tool".
   */
  @JavascriptInterface
  public String apps() {
    PackageManager pm = context.getPackageManager();
    List<ResolveInfo> infos =
        pm.queryIntentActivities(
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER), 0);
    // A package with several leanback activities is listed once, using its first resolved
    // activity.
    HashSet<String> seen = new HashSet<>();
    ArrayList<JSONObject> rows = new ArrayList<>();
    for (ResolveInfo info : infos) {
      String pkg = info.activityInfo.packageName;
      // The launcher itself never appears in its own app list.
      if (pkg.equals(context.getPackageName())) continue;
      if (HIDDEN_PACKAGES.contains(pkg)) continue;
      if (!seen.add(pkg)) continue;
      ApplicationInfo app = info.activityInfo.applicationInfo;
      String label = String.valueOf(info.loadLabel(pm)).trim();
      JSONObject row = new JSONObject();
      putSafe(row, "pkg", pkg);
      putSafe(row, "label", label);
      // The label and package name are joined so that a keyword in either one counts; lowercasing
      // with Locale.ROOT keeps the matching independent of the device locale.
      String filter = (label + " " + pkg).toLowerCase(Locale.ROOT);
      // The keyword patterns are tried in order and the first match wins. For example, "Radio
      // Player" becomes Music, not Player, and anything containing "tv" becomes Player. The
      // manifest category is consulted only when no keyword matches, and "Tool" is the final
      // default.
      putSafe(
          row,
          "kind",
          filter.matches(".*(music|radio|audio|podcast).*")
              ? "Music"
              : filter.matches(".*(kids|junior).*")
              ? "Kids"
              : filter.matches(".*(game|play\\.games|arcade).*")
              ? "Games"
              : filter.matches(".*(news).*")
              ? "News"
              : filter.matches(".*(sport|espn).*")
              ? "Sport"
              : filter.matches(".*(player|media|video|movie|film|tv).*")
              ? "Player"
              : app.category == ApplicationInfo.CATEGORY_GAME
              ? "Games"
              : app.category == ApplicationInfo.CATEGORY_AUDIO
              ? "Music"
              : app.category == ApplicationInfo.CATEGORY_VIDEO
                  ? "Player"
                  : app.category == ApplicationInfo.CATEGORY_NEWS
                      ? "News"
                      : "Tool");
      // Marks apps flagged as system apps, which lets the page tell preinstalled apps apart from
      // user-installed ones.
      putSafe(row, "system", (app.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
      putSafe(row, "icon", "/native/icon/" + pkg);
      rows.add(row);
    }
    // Rows are sorted by label after filtering, so the JSON array is alphabetical regardless of
    // the order in which PackageManager returned activities.
    Collections.sort(rows, new LabelComparator());
    return new JSONArray(rows).toString();
  }

  /** Names of the files bundled under the www/icons assets. */
  @JavascriptInterface public String artFiles() {
    JSONArray names = new JSONArray();
    try {
      // AssetManager.list can return null, which is treated the same as an empty folder.
      String[] list = context.getAssets().list("www/icons");
      if (list != null) for (String n : list) names.put(n);
    } catch (IOException e) {
      // return the names listed so far
    }
    return names.toString();
  }

  /** The digits in the input's label as a number, else 0. */
  public int parseInputNumber(TvInputInfo info) {
    // All non-digit characters are stripped and the remaining digits are joined. "HDMI 2" gives 2,
    // "HDMI2 4K" gives 24, and "Game" gives 0.
    String digits = String.valueOf(info.loadLabel(context)).replaceAll("[^0-9]", "");
    try {
      return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    } catch (NumberFormatException e) {
      // A digit run too long for an int also gives 0 instead of throwing.
      return 0;
    }
  }

  /** Starts the intent in a new task; false if it can't be started. */
  public boolean startActivitySafely(Intent intent) {
    try {
      // FLAG_ACTIVITY_NEW_TASK lets the start succeed from a non-Activity context. The flag is
      // added to the caller's intent object itself.
      context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      return true;
    } catch (ActivityNotFoundException | SecurityException e) {
      return false;
    }
  }

  /** Device name, screen size in pixels (long side as width) and the largest short side among the panel's display modes. */
  @JavascriptInterface public String device() {
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    // The global "device_name" setting is preferred; Build.MODEL is used when it is unset.
    String name = Settings.Global.getString(context.getContentResolver(), "device_name");
    JSONObject out = new JSONObject();
    putSafe(out, "name", name != null ? name : Build.MODEL);
    // The sides are ordered rather than taken as-is, so a rotated 1080x1920 screen still reports
    // width 1920 and height 1080.
    putSafe(out, "width", Math.max(metrics.widthPixels, metrics.heightPixels));
    putSafe(out, "height", Math.min(metrics.widthPixels, metrics.heightPixels));
    int panel = 0;
    DisplayManager dm = context.getSystemService(DisplayManager.class);
    Display display = dm != null ? dm.getDisplay(Display.DEFAULT_DISPLAY) : null;
    if (display != null) {
      // Takes the largest short side over all supported modes. With modes 1920x1080 and 3840x2160,
      // panel is 2160; with no default display it stays 0.
      for (Display.Mode mode : display.getSupportedModes()) {
        panel = Math.max(panel, Math.min(mode.getPhysicalWidth(), mode.getPhysicalHeight()));
      }
    }
    putSafe(out, "panel", panel);
    return out.toString();
  }

  /** HDMI passthrough inputs ordered by the number in their label. Inputs whose parent is itself an HDMI
   * input are left out; the label of an input's children is reported as its CEC name.
   */
  @JavascriptInterface
  public String inputs() {
    JSONArray out = new JSONArray();
    TvInputManager tim = context.getSystemService(TvInputManager.class);
    // A missing service, or any runtime failure while listing inputs, yields an empty JSON array
    // "[]".
    if (tim == null) return out.toString();
    List<TvInputInfo> all;
    try {
      all = tim.getTvInputList();
    } catch (RuntimeException e) {
      return out.toString();
    }
    // First pass collects the ids of every HDMI passthrough input, so the second pass can drop
    // HDMI inputs nested under another HDMI input.
    HashSet<String> parents = new HashSet<>();
    for (TvInputInfo i : all) {
      if (i.isPassthroughInput() && i.getType() == TvInputInfo.TYPE_HDMI) parents.add(i.getId());
    }
    ArrayList<TvInputInfo> hdmi = new ArrayList<>();
    for (TvInputInfo i : all) {
      // An input with no parent, or whose parent is not an HDMI passthrough input, is kept as a
      // top-level port.
      if (i.isPassthroughInput()
          && i.getType() == TvInputInfo.TYPE_HDMI
          && (i.getParentId() == null || !parents.contains(i.getParentId()))) {
        hdmi.add(i);
      }
    }
    Collections.sort(hdmi, new InputNumberComparator(this));
    // 1-based position in the sorted list, used as the port number when a label has no digits.
    int n = 1;
    for (TvInputInfo i : hdmi) {
      JSONObject row = new JSONObject();
      int number = parseInputNumber(i);
      putSafe(row, "id", i.getId());
      // Labels "Game" and "HDMI 3" sort as 0 and 3, so they get n=1 (position) and n=3 (label).
      putSafe(row, "n", number > 0 ? number : n);
      boolean hasTuners = false;
      String cec = null;
      // Scans every input for children of this port. The first child's label, custom or system,
      // becomes the CEC name, and any child at all marks the port as having tuners.
      for (TvInputInfo that : all) {
        if (!i.getId().equals(that.getParentId())) continue;
        if (cec == null) cec = labelOf(that, true);
        hasTuners = true;
      }
      // Without children only the port's custom label is used, never its system label; if it has
      // none, "cec" is omitted.
      if (cec == null) cec = labelOf(i, false);
      if (cec != null) putSafe(row, "cec", cec);
      int state = tim.getInputState(i.getId());
      // A port with at least one child counts as connected even when its reported state isn't
      // INPUT_STATE_CONNECTED; the raw state is still sent separately.
      putSafe(row, "connected", state == TvInputManager.INPUT_STATE_CONNECTED || hasTuners);
      putSafe(row, "state", state);
      out.put(row);
      n++;
    }
    return out.toString();
  }

  /** Launches a package and records the launch time in the recents. */
  @JavascriptInterface
  public boolean launch(String pkg) {
    PackageManager pm = context.getPackageManager();
    // The leanback launch intent is preferred, and the regular launcher intent is used only when
    // the package has none.
    Intent intent = pm.getLeanbackLaunchIntentForPackage(pkg);
    if (intent == null) intent = pm.getLaunchIntentForPackage(pkg);
    if (intent == null) return false;
    try {
      context.startActivity(
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));
    } catch (ActivityNotFoundException | SecurityException e) {
      return false;
    }
    // The launch time is recorded only after startActivity succeeded; apply() writes it to disk
    // asynchronously.
    recentsPrefs.edit().putLong(pkg, System.currentTimeMillis()).apply();
    return true;
  }

  @JavascriptInterface
  public String listenerCommand() {
    ComponentName listener = new ComponentName(context, NowPlayingListener.class);
    // Returns the shell command text that grants notification-listener access to this app's
    // NowPlayingListener component, identified by its short flattened name.
    return "adb shell cmd notification allow_listener " + listener.flattenToShortString();
  }

  /** Type of the active network; on Wi-Fi also its frequency in MHz and link speed in Mbps. */
  @JavascriptInterface public String network() {
    JSONObject out = new JSONObject();
    ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
    NetworkCapabilities cap = cm != null ? cm.getNetworkCapabilities(cm.getActiveNetwork()) : null;
    // No ConnectivityManager, no active network or no capabilities all report "none".
    if (cap == null) {
      putSafe(out, "type", "none");
    } else if (cap.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
      putSafe(out, "type", "ethernet");
    } else if (cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
      putSafe(out, "type", "wifi");
      // WifiManager is fetched from the application context rather than the given context.
      WifiManager wm = context.getApplicationContext().getSystemService(WifiManager.class);
      WifiInfo info = wm != null ? wm.getConnectionInfo() : null;
      // When no WifiInfo is available, "mhz" and "mbps" are left out and only the type is sent.
      if (info != null) {
        putSafe(out, "mhz", info.getFrequency());
        putSafe(out, "mbps", info.getLinkSpeed());
      }
    } else {
      putSafe(out, "type", "other");
    }
    return out.toString();
  }

  /** The current media session's app, track, play state and elapsed/total seconds (-1 when unknown).
   * Only "access" is set when access is missing or nothing with a title is playing.
   */
  @JavascriptInterface
  public String nowPlaying() {
    JSONObject out = new JSONObject();
    // "access" is always present, so the page can tell missing permission apart from nothing
    // playing.
    putSafe(out, "access", accessGranted);
    if (!accessGranted) return out.toString();
    String pkg = null;
    // Returns with only "access" when there is no controller, no metadata or no title; past this
    // point the controller and metadata were non-null when checked.
    if (session.controller == null || session.controller.getMetadata() == null) return out.toString();
    if (session.controller == null || session.controller.getMetadata().getString(MediaMetadata.METADATA_KEY_TITLE) == null) return out.toString();
    pkg = session.controller != null ? session.controller.getPackageName() : null;
    putSafe(out, "pkg", pkg);
    // When the package is not installed, its package name serves as the label.
    String label = pkg;
    try {
      PackageManager pm = context.getPackageManager();
      label =
          String.valueOf(pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)));
    } catch (PackageManager.NameNotFoundException e) {
      // fall back to the package name
    }
    putSafe(out, "label", label);
    putSafe(out, "title", session.controller != null && session.controller.getMetadata() != null ? session.controller.getMetadata().getString(MediaMetadata.METADATA_KEY_TITLE) : null);
    String artist =
        session.controller == null
            ? null
            : session.controller.getMetadata() == null
                ? null
                : session.controller.getMetadata().getString(MediaMetadata.METADATA_KEY_ARTIST);
    // Falls back to the album artist; when neither is set, "artist" is an empty string rather than
    // absent.
    if (artist == null)
      artist =
          session.controller == null
              ? null
              : session.controller.getMetadata() == null
                  ? null
                  : session.controller.getMetadata().getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST);
    putSafe(out, "artist", artist != null ? artist : "");
    String album =
        session.controller == null
            ? null
            : session.controller.getMetadata() == null
                ? null
                : session.controller.getMetadata().getString(MediaMetadata.METADATA_KEY_ALBUM);
    putSafe(out, "album", album != null ? album : "");
    putSafe(out, "playing", NowPlayingMonitor.stateOf(session.controller) == PlaybackState.STATE_PLAYING);
    PlaybackState state = session.controller == null ? null : session.controller.getPlaybackState();
    // While playing, the position is advanced by the time since the last update times the speed.
    // For example, 30000 ms plus 2000 ms at speed 1.0 gives 32 s. When paused, the stored position
    // is used as-is, negative sums clamp to 0, and an unknown position gives -1.
    long elapsed =
        state == null || state.getPosition() == PlaybackState.PLAYBACK_POSITION_UNKNOWN
            ? -1
            : Math.max(0, (state.getPosition()
            + (state.getState() == PlaybackState.STATE_PLAYING
            ? (long)
            ((SystemClock.elapsedRealtime() - state.getLastPositionUpdateTime())
                * state.getPlaybackSpeed())
            : 0)) / 1000);
    putSafe(out, "elapsed", elapsed);
    long total = session.controller == null ? 0 : session.controller.getMetadata() == null ? 0 : session.controller.getMetadata().getLong(MediaMetadata.METADATA_KEY_DURATION);
    // The duration is converted from milliseconds to seconds; a duration of 0 or less is reported
    // as -1.
    putSafe(out, "total", total > 0 ? total / 1000 : -1);
    return out.toString();
  }

  /** Opens the first known live TV app with a leanback launch intent, else the TV channels URI. */
  @JavascriptInterface
  public boolean openLiveTv() {
    PackageManager pm = context.getPackageManager();
    // Packages are tried in TV_PACKAGES order and the first that starts wins. When none start, the
    // generic channels view intent is tried.
    for (String pkg : TV_PACKAGES) {
      Intent leanback = pm.getLeanbackLaunchIntentForPackage(pkg);
      if (leanback != null && startActivitySafely(leanback)) return true;
    }
    return startActivitySafely(new Intent(Intent.ACTION_VIEW, TvContract.Channels.CONTENT_URI));
  }

  /** Opens the settings page for the given section, falling back to the main settings page. */
  @JavascriptInterface
  public boolean openSettings(String page) {
    String action;
    switch (page) {
      case "picture":
        action = Settings.ACTION_DISPLAY_SETTINGS;
        break;
      case "sound":
        action = Settings.ACTION_SOUND_SETTINGS;
        break;
      case "network":
        action = Settings.ACTION_WIFI_SETTINGS;
        break;
      case "listener":
        action = Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS;
        break;
      default:
        action = Settings.ACTION_SETTINGS;
    }
    // If the section-specific settings screen can't be started, the main settings screen is tried
    // before giving up.
    return startActivitySafely(new Intent(action))
        || startActivitySafely(new Intent(Settings.ACTION_SETTINGS));
  }

  /** Pauses the session if it is playing, else starts playback. */
  @JavascriptInterface
  public void playPause() {
    // Does nothing when no media session is tracked; the toggle uses the same play-state test as
    // nowPlaying.
    if (session.controller != null) {
      if (NowPlayingMonitor.stateOf(session.controller) == PlaybackState.STATE_PLAYING) {
        session.controller.getTransportControls().pause();
      } else {
        session.controller.getTransportControls().play();
      }
    }
  }

  /** Last launch time in epoch milliseconds, per package. */
  @JavascriptInterface
  public String recents() {
    JSONObject out = new JSONObject();
    // Reports every key in the file, each read as a long with 0 as the default.
    for (String pkg : recentsPrefs.getAll().keySet()) {
      putSafe(out, pkg, recentsPrefs.getLong(pkg, 0));
    }
    return out.toString();
  }

  /** Skips to the next or previous track; false if the session doesn't support it. */
  @JavascriptInterface
  public boolean skip(boolean forward) {
    PlaybackState state = session.controller != null ? session.controller.getPlaybackState() : null;
    long action = forward ? PlaybackState.ACTION_SKIP_TO_NEXT : PlaybackState.ACTION_SKIP_TO_PREVIOUS;
    // The action must be present in the session's advertised actions bitmask. With no playback
    // state, or without that bit, nothing is sent.
    if (state == null || (state.getActions() & action) == 0) return false;
    if (forward) {
      session.controller.getTransportControls().skipToNext();
    } else {
      session.controller.getTransportControls().skipToPrevious();
    }
    return true;
  }

  @JavascriptInterface
  public boolean switchInput(String inputId) {
    // Builds the passthrough channel URI for the given input id, which the TV app opens as a
    // single channel item.
    Uri uri = TvContract.buildChannelUriForPassthroughInput(inputId);
    return startActivitySafely(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, TvContract.Channels.CONTENT_ITEM_TYPE));
  }

  /** Opens the system uninstall dialog for the package; false if it can't be shown. */
  @JavascriptInterface
  public boolean uninstall(String pkg) {
    try {
      // The "package:" URI names the app that the system delete dialog offers to remove; true
      // means only that the dialog started.
      context.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + pkg)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      return true;
    } catch (ActivityNotFoundException e) {
      return false;
    }
  }

  /** Live TV apps tried in order by openLiveTv. */
  public static final String[] TV_PACKAGES = {
    "com.mediatek.wwtv.tvcenter",
    "com.google.android.tv",
    "com.android.tv",
    "com.sony.dtv.tvx",
    "com.tcl.tv",
    "com.hisense.tv",
  };
  /** Demo, manual, setup and update packages left out of the app list. */
  public static final HashSet<String> HIDDEN_PACKAGES = new HashSet<>(Arrays.asList(
      "jp.co.sharp.av.android.emanual",
      "jp.co.sharp.av.android.epopdemo",
      "rcota.android.av.sharp.co.jp.rcota",
      "com.mediatek.wwtv.tvcenter",
      "com.google.android.tungsten.setupwraith",
      "com.google.android.tvtutorials",
      "fusion.android.tv.demo",
      "com.tcl.ocean.instructions",
      "com.tcl.repairguide",
      "com.tcl.exhibit",
      "com.tcl.esticker",
      "com.tcl.versionUpdateApp",
      "com.tcl.UpdatePeripheral",
      "com.tcl.useragreement",
      "com.hisense.fte",
      "com.vt.fte",
      "com.hisense.storemode",
      "com.vt.storemode",
      "com.hisense.tv.ota",
      "com.hisense.remoteupgrade",
      "com.vt.tv.ota",
      "com.vt.remoteupgrade",
      "com.sony.dtv.imanual",
      "com.sony.dtv.demomode",
      "com.sony.dtv.demosupport",
      "com.sony.dtv.multiscreendemo",
      "com.xiaomi.mitv.handbook",
      "com.xiaomi.mitv.manualhelp",
      "com.xiaomi.mitv.updateservice",
      "com.xiaomi.mitv.upgrade",
      "com.duokan.factorytest",
      "org.droidtv.demome",
      "com.Smartdevice.emanual"));
}
