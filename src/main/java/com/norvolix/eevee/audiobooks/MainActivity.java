/*
 * Starts the app as a Capacitor bridge activity with two plugins: text-to-speech narration, and
 * the playback notification with its media controls.
 */
package com.norvolix.eevee.audiobooks;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins are registered before super.onCreate, which creates the bridge that loads them.
    registerPlugin(NarrationPlugin.class);
    registerPlugin(PlaybackPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
