/*
 * Stand-in for the TV's own TV input service (the system side of TvInputManager), which Robolectric
 * does not have. It keeps the inputs it is given and their states, answers TvInputManager from them
 * and tells the registered callbacks of every change. Not part of the app.
 */
package standin;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Icon;
import android.hardware.hdmi.HdmiDeviceInfo;
import android.media.tv.ITvInputManager;
import android.media.tv.ITvInputManagerCallback;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.os.Bundle;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Inputs and states sit in two maps keyed by input id, and add, remove and setState notify a copy
 * of the callback list, so a callback may unregister mid-loop. TvInputManager reads back through
 * getTvInputList and getTvInputState, where an id with no state reads as disconnected.
 */
public final class TvInputStandIn extends ITvInputManager.Default {
  private final Map<String, TvInputInfo> inputs = new LinkedHashMap<>();
  private final Map<String, Integer> states = new HashMap<>();
  private final List<ITvInputManagerCallback> callbacks = new ArrayList<>();

  /** Registers a new stand-in as the TV input service; call it before the activity is built. */
  public static TvInputStandIn install() {
    TvInputStandIn service = new TvInputStandIn();
    ShadowServiceManager.addBinderService(Context.TV_INPUT_SERVICE, ITvInputManager.class, service);
    return service;
  }

  /** An input as the TV input service describes it; parentId may be null. */
  public static TvInputInfo input(String id, int type, String label, String parentId) {
    return ReflectionHelpers.callConstructor(TvInputInfo.class,
        ClassParameter.from(ResolveInfo.class, null), ClassParameter.from(String.class, id),
        ClassParameter.from(int.class, type), ClassParameter.from(boolean.class, true),
        ClassParameter.from(CharSequence.class, label), ClassParameter.from(int.class, 0),
        ClassParameter.from(Icon.class, null), ClassParameter.from(Icon.class, null),
        ClassParameter.from(Icon.class, null), ClassParameter.from(String.class, null),
        ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
        ClassParameter.from(int.class, 0), ClassParameter.from(HdmiDeviceInfo.class, null),
        ClassParameter.from(boolean.class, false), ClassParameter.from(int.class, 0),
        ClassParameter.from(String.class, parentId), ClassParameter.from(Bundle.class, null));
  }

  public void add(TvInputInfo info, int state) throws RemoteException {
    inputs.put(info.getId(), info);
    states.put(info.getId(), state);
    for (ITvInputManagerCallback callback : new ArrayList<>(callbacks)) callback.onInputAdded(info.getId());
  }

  public void remove(String id) throws RemoteException {
    inputs.remove(id);
    states.remove(id);
    for (ITvInputManagerCallback callback : new ArrayList<>(callbacks)) callback.onInputRemoved(id);
  }

  public void setState(String id, int state) throws RemoteException {
    states.put(id, state);
    for (ITvInputManagerCallback callback : new ArrayList<>(callbacks)) callback.onInputStateChanged(id, state);
  }

  /**
   * The userId argument is ignored here and in the other overrides, unlike the system service,
   * which keeps inputs per user.
   */
  @Override public List<TvInputInfo> getTvInputList(int userId) {
    return new ArrayList<>(inputs.values());
  }

  @Override public int getTvInputState(String id, int userId) {
    Integer state = states.get(id);
    return state == null ? TvInputManager.INPUT_STATE_DISCONNECTED : state;
  }

  @Override public void registerCallback(ITvInputManagerCallback callback, int userId) {
    callbacks.add(callback);
  }

  @Override public void unregisterCallback(ITvInputManagerCallback callback, int userId) {
    callbacks.remove(callback);
  }
}
