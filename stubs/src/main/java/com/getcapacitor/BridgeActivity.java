// Stand-in for Capacitor's runtime (see README): the activity that hosts the Bridge.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends Activity {

  private final List<Class<? extends Plugin>> initialPlugins = new ArrayList<>();
  private Bridge bridge;

  /** Registers a plugin; call before super.onCreate, which creates the Bridge. */
  public void registerPlugin(Class<? extends Plugin> pluginClass) {
    initialPlugins.add(pluginClass);
  }

  /**
   * Only builds the Bridge; Capacitor's activity also creates a WebView for the web app.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    bridge = new Bridge(this, initialPlugins);
  }

  @Override
  protected void onDestroy() {
    bridge.onDestroy();
    super.onDestroy();
  }

  public Bridge getBridge() {
    return bridge;
  }
}
