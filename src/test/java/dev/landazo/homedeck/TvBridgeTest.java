/*
 * Tests TvBridge as the launcher activity builds it, using Robolectric's package manager, TV
 * inputs, settings and network shadows. Packages are installed through app and install, and
 * addActivity adds intent filters, so launcher categories decide which apps are visible. started
 * pops the next activity the application started, so each call inspects one launch in order. The
 * tests cover the app list and its ordering, launching, app info, uninstall and HDMI inputs. They
 * also cover live TV, settings sections with fallback, and device and network reports.
 */
package dev.landazo.homedeck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.tv.TvContract;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.view.Display;

import app.nowplaying.TvBridge;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;
import standin.TvInputStandIn;

@RunWith(RobolectricTestRunner.class)
public class TvBridgeTest {
  private TvInputStandIn tv;
  /**
   * The Robolectric application, whose shadow records every activity the bridge starts.
   */
  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void installTvInputs() {
    tv = TvInputStandIn.install();
  }

  private static TvBridge bridge() {
    // Each call builds a whole launcher activity, so the bridge sees the packages installed before
    // the call.
    return Robolectric.buildActivity(HomeActivity.class).setup().get().bridge;
  }

  static PackageInfo app(String pkg, String label) {
    PackageInfo info = new PackageInfo();
    info.packageName = pkg;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = pkg;
    // A non-localised label lets the package manager return the label without any resources.
    info.applicationInfo.nonLocalizedLabel = label;
    return info;
  }

  /** Installs the package with a main activity in the given launcher category, if any. */
  static void install(PackageInfo info, String launcherCategory) {
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    // With a null category the package has no launchable activity, which is enough for appInfo and
    // for looking up a label.
    if (launcherCategory != null) addActivity(new ComponentName(info.packageName, info.packageName + ".Main"), Intent.ACTION_MAIN, launcherCategory);
  }

  static void addActivity(ComponentName activity, String action, String category) {
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(activity);
    IntentFilter filter = new IntentFilter(action);
    filter.addCategory(category);
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(activity, filter);
  }

  private Intent started() {
    // Each call consumes one recorded start, so calls must match the order of the starts.
    return shadowOf(app).getNextStartedActivity();
  }

  @Test
  public void appsListsLeanbackAppsByLabelWithTheirKind() {
    install(app("org.example.kids", "Kids TV"), Intent.CATEGORY_LEANBACK_LAUNCHER);
    PackageInfo news = app("org.example.reader", "Daily News");
    news.applicationInfo.category = ApplicationInfo.CATEGORY_AUDIO;
    install(news, Intent.CATEGORY_LEANBACK_LAUNCHER);
    PackageInfo chess = app("org.example.chess", "chess");
    chess.applicationInfo.category = ApplicationInfo.CATEGORY_GAME;
    install(chess, Intent.CATEGORY_LEANBACK_LAUNCHER);
    PackageInfo files = app("org.example.files", "Files");
    files.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
    install(files, Intent.CATEGORY_LEANBACK_LAUNCHER);
    // The second launcher activity of the same package does not give a second row: the files app
    // is listed once.
    addActivity(new ComponentName("org.example.files", "org.example.files.Second"), Intent.ACTION_MAIN, Intent.CATEGORY_LEANBACK_LAUNCHER);
    install(app("com.tcl.exhibit", "Shop Demo"), Intent.CATEGORY_LEANBACK_LAUNCHER);
    // The phone-only app has just a normal launcher category, and neither it nor Shop Demo appears
    // in the list.
    install(app("org.example.phone", "Phone only"), Intent.CATEGORY_LAUNCHER);

    // Rows are sorted by label without regard to case, so lowercase chess comes first. Kind is
    // Games for the game category, News for the audio-category app labelled Daily News, Tool for
    // the system-flagged app and Kids for Kids TV.
    assertEquals("[{\"pkg\":\"org.example.chess\",\"label\":\"chess\",\"kind\":\"Games\",\"system\":false,\"icon\":\"/native/icon/org.example.chess\"},"
        + "{\"pkg\":\"org.example.reader\",\"label\":\"Daily News\",\"kind\":\"News\",\"system\":false,\"icon\":\"/native/icon/org.example.reader\"},"
        + "{\"pkg\":\"org.example.files\",\"label\":\"Files\",\"kind\":\"Tool\",\"system\":true,\"icon\":\"/native/icon/org.example.files\"},"
        + "{\"pkg\":\"org.example.kids\",\"label\":\"Kids TV\",\"kind\":\"Kids\",\"system\":false,\"icon\":\"/native/icon/org.example.kids\"}]",
        bridge().apps().replace("\\/", "/"));
  }

  @Test
  public void launchStartsTheLeanbackIntentInANewTaskAndRecordsIt() throws Exception {
    install(app("org.example.kids", "Kids TV"), Intent.CATEGORY_LEANBACK_LAUNCHER);
    TvBridge bridge = bridge();
    long before = System.currentTimeMillis();
    assertTrue(bridge.launch("org.example.kids"));
    Intent intent = started();
    assertEquals(new ComponentName("org.example.kids", "org.example.kids.Main"), intent.getComponent());
    assertTrue(intent.hasCategory(Intent.CATEGORY_LEANBACK_LAUNCHER));
    assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    long launched = new JSONObject(bridge.recents()).getLong("org.example.kids");
    // The recorded launch time must lie between the clock readings taken before and after the
    // call.
    assertTrue(launched >= before && launched <= System.currentTimeMillis());
  }

  @Test
  public void launchFallsBackToTheNormalIntentAndRefusesUnknownPackages() {
    install(app("org.example.phone", "Phone app"), Intent.CATEGORY_LAUNCHER);
    TvBridge bridge = bridge();
    assertTrue(bridge.launch("org.example.phone"));
    // With no leanback activity, launch falls back to the normal launcher intent.
    assertTrue(started().hasCategory(Intent.CATEGORY_LAUNCHER));
    assertFalse(bridge.launch("org.example.unknown"));
    // The unknown package is refused, and the first key in recents is the phone app.
    assertEquals("{\"org.example.phone\"", bridge.recents().split(":")[0]);
  }

  @Test
  public void appInfoGivesVersionAndDatesOrMissing() {
    PackageInfo info = app("org.example.kids", "Kids TV");
    info.versionName = "2.1";
    info.firstInstallTime = 1000;
    info.lastUpdateTime = 2000;
    install(info, null);
    TvBridge bridge = bridge();
    assertEquals("{\"version\":\"2.1\",\"installed\":1000,\"updated\":2000}", bridge.appInfo("org.example.kids"));
    // An uninstalled package gives {"missing":true} instead of an error.
    assertEquals("{\"missing\":true}", bridge.appInfo("org.example.unknown"));
  }

  @Test
  public void uninstallStartsTheDeleteDialog() {
    // The delete dialog is started even for a package that was never installed.
    assertTrue(bridge().uninstall("org.example.kids"));
    Intent intent = started();
    assertEquals(Intent.ACTION_DELETE, intent.getAction());
    assertEquals(Uri.parse("package:org.example.kids"), intent.getData());
  }

  @Test
  public void inputsListsTopHdmiPortsByLabelNumberAndSwitchViewsThePassthroughChannel() throws Exception {
    tv.add(TvInputStandIn.input("port3", TvInputInfo.TYPE_HDMI, "HDMI 3", null), TvInputManager.INPUT_STATE_DISCONNECTED);
    tv.add(TvInputStandIn.input("port1", TvInputInfo.TYPE_HDMI, "HDMI 1", null), TvInputManager.INPUT_STATE_CONNECTED);
    tv.add(TvInputStandIn.input("box", TvInputInfo.TYPE_HDMI, "Soundbar", "port3"), TvInputManager.INPUT_STATE_CONNECTED);
    tv.add(TvInputStandIn.input("tuner", TvInputInfo.TYPE_TUNER, "Antenna 7", null), TvInputManager.INPUT_STATE_CONNECTED);
    TvBridge bridge = bridge();
    // Only top-level HDMI ports are listed: the tuner and the Soundbar child of port3 are not.
    // Ports are ordered by the number in their label, so port1 comes before port3 although port3
    // was added first. port3 keeps its own state 2, disconnected, but reports connected true and
    // carries the child's label as cec because the child is connected.
    assertEquals("[{\"id\":\"port1\",\"n\":1,\"connected\":true,\"state\":0},"
            + "{\"id\":\"port3\",\"n\":3,\"cec\":\"Soundbar\",\"connected\":true,\"state\":2}]",
        bridge.inputs());
    assertTrue(bridge.switchInput("port1"));
    Intent intent = started();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    // Switching views the port's passthrough channel.
    assertEquals(TvContract.buildChannelUriForPassthroughInput("port1"), intent.getData());
  }

  @Test
  public void liveTvOpensAKnownTvAppElseTheChannels() {
    TvBridge bridge = bridge();
    assertTrue(bridge.openLiveTv());
    // With no known TV app installed, the channel list is viewed.
    assertEquals(TvContract.Channels.CONTENT_URI, started().getData());
    install(app("com.android.tv", "Live Channels"), Intent.CATEGORY_LEANBACK_LAUNCHER);
    assertTrue(bridge.openLiveTv());
    // Once the platform's live TV package is installed, it is launched instead.
    assertEquals("com.android.tv", started().getComponent().getPackageName());
  }

  @Test
  public void settingsOpensEachSection() {
    TvBridge bridge = bridge();
    String[][] pages = {
      {"picture", Settings.ACTION_DISPLAY_SETTINGS}, {"sound", Settings.ACTION_SOUND_SETTINGS},
      {"network", Settings.ACTION_WIFI_SETTINGS}, {"listener", Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS},
      {"settings", Settings.ACTION_SETTINGS},
    };
    for (String[] page : pages) {
      assertTrue(bridge.openSettings(page[0]));
      assertEquals(page[1], started().getAction());
    }
  }

  @Test
  public void settingsFallBackToTheMainPageWhenTheSectionCannotStart() {
    // Only the main settings action resolves; checkActivities makes any other start fail, which
    // drives the fallback.
    addActivity(new ComponentName("com.android.settings", "com.android.settings.Settings"), Settings.ACTION_SETTINGS, Intent.CATEGORY_DEFAULT);
    TvBridge bridge = bridge();
    shadowOf(app).checkActivities(true);
    assertTrue(bridge.openSettings("network"));
    assertEquals(Settings.ACTION_SETTINGS, started().getAction());
  }

  @Test
  public void deviceGivesNameLongAndShortSideAndPanel() throws Exception {
    TvBridge bridge = bridge();
    // Without a device_name setting, the name is Build.MODEL.
    assertEquals(Build.MODEL, new JSONObject(bridge.device()).optString("name"));
    Settings.Global.putString(app.getContentResolver(), "device_name", "Den TV");
    ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
        new Display.Mode(1, 1920, 1080, 60f), new Display.Mode(2, 3840, 2160, 60f));
    // The device_name setting overrides the model. Width and height are the test display's long
    // and short side. Panel is 2160, the shorter side of the larger of the two supported modes.
    assertEquals("{\"name\":\"Den TV\",\"width\":470,\"height\":320,\"panel\":2160}", bridge.device());
  }

  @Test
  public void networkTellsTheTransport() {
    TvBridge bridge = bridge();
    ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
    // An active network with neither the wifi nor the ethernet transport reports other.
    assertEquals("{\"type\":\"other\"}", bridge.network());
    NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
    shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
    shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
    WifiInfo info = ShadowWifiInfo.newInstance();
    shadowOf(info).setFrequency(5180);
    shadowOf(info).setLinkSpeed(433);
    shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
    // Wi-Fi adds the frequency in MHz and the link speed in Mbps from the connection info.
    assertEquals("{\"type\":\"wifi\",\"mhz\":5180,\"mbps\":433}", bridge.network());
    NetworkCapabilities ethernet = ShadowNetworkCapabilities.newInstance();
    shadowOf(ethernet).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
    shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ethernet);
    assertEquals("{\"type\":\"ethernet\"}", bridge.network());
    shadowOf(cm).clearAllNetworks();
    // With no active network left, the type is none.
    assertEquals("{\"type\":\"none\"}", bridge.network());
  }

  @Test
  public void artFilesListsTheBundledIcons() {
    // The bundled icon names come back as a JSON array, in the order shown.
    assertEquals("[\"hdmi.svg\",\"livetv.svg\",\"settings.svg\"]", bridge().artFiles());
  }
}
