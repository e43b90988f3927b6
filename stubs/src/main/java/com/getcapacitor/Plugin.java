// Stand-in for Capacitor's runtime (see README): the base of every plugin.
package com.getcapacitor;

import android.content.Context;

public class Plugin {

  Bridge bridge;
  String name;

  public void load() {}

  protected void handleOnDestroy() {}

  public Context getContext() {
    return bridge.getActivity();
  }

  /**
   * Kept even without listeners; Capacitor drops it.
   */
  protected void notifyListeners(String eventName, JSObject data) {
    bridge.addEvent(name + "." + eventName + " " + data);
  }
}
