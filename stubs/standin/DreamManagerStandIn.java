/*
 * Stand-in for the TV's own dream manager (the system side of DreamService), which Robolectric does
 * not have. It starts the DreamActivity that a dream asks for, and destroys it once the dream has
 * finished it, so that DreamService's own code attaches and detaches the dream's window. Not part
 * of the app.
 */
package standin;

import android.content.Intent;
import android.os.Looper;
import android.service.dreams.DreamActivity;
import android.service.dreams.DreamService;
import android.service.dreams.IDreamManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * Only startDreamActivity acts: it sets up the DreamActivity at once, then a main-looper idle
 * handler destroys it once it is finishing; other calls keep Default's empty bodies.
 */
public final class DreamManagerStandIn extends IDreamManager.Default {

  /** Registers a new stand-in as the dream manager; call it before the dream service is created. */
  public static DreamManagerStandIn install() {
    DreamManagerStandIn manager = new DreamManagerStandIn();
    ShadowServiceManager.addBinderService(DreamService.DREAM_SERVICE, IDreamManager.class, manager);
    return manager;
  }

  @Override public void startDreamActivity(Intent intent) {
    ActivityController<DreamActivity> dream = Robolectric.buildActivity(DreamActivity.class, intent).setup();
    // The dream ends by finishing its activity; the system then destroys it.
    Looper.getMainLooper().getQueue().addIdleHandler(() -> {
      if (!dream.get().isFinishing()) return true;
      dream.pause().stop().destroy();
      return false;
    });
  }
}
