package dev.landazo.homedeck;

import static org.junit.Assert.assertEquals;

import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;

import app.nowplaying.TvBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import standin.TvInputStandIn;

@RunWith(RobolectricTestRunner.class)
public class TvBridgeTest {

  private static TvBridge bridge() {
    return Robolectric.buildActivity(HomeActivity.class).setup().get().bridge;
  }

  @Test
  public void inputsListsTopHdmiPortsByLabelNumber() throws Exception {
    TvInputStandIn tv = TvInputStandIn.install();
    tv.add(TvInputStandIn.input("port3", TvInputInfo.TYPE_HDMI, "HDMI 3", null), TvInputManager.INPUT_STATE_DISCONNECTED);
    tv.add(TvInputStandIn.input("port1", TvInputInfo.TYPE_HDMI, "HDMI 1", null), TvInputManager.INPUT_STATE_CONNECTED);
    tv.add(TvInputStandIn.input("box", TvInputInfo.TYPE_HDMI, "Soundbar", "port3"), TvInputManager.INPUT_STATE_CONNECTED);
    tv.add(TvInputStandIn.input("tuner", TvInputInfo.TYPE_TUNER, "Antenna 7", null), TvInputManager.INPUT_STATE_CONNECTED);
    assertEquals("[{\"id\":\"port1\",\"n\":1,\"connected\":true,\"state\":0},"
            + "{\"id\":\"port3\",\"n\":3,\"cec\":\"Soundbar\",\"connected\":true,\"state\":2}]",
        bridge().inputs());
  }
}
