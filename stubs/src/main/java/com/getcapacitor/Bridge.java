// Stand-in for Capacitor's runtime (see README): creates the registered plugins, calls their
// methods by name and passes their results and events on to whoever drives the app.
package com.getcapacitor;

import android.app.Activity;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Bridge {

  private final Activity activity;
  private final Map<String, Plugin> plugins = new LinkedHashMap<>();
  private final List<String> events = new ArrayList<>();

  Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) {
    this.activity = activity;
    for (Class<? extends Plugin> cls : pluginClasses) {
      try {
        Plugin plugin = cls.getDeclaredConstructor().newInstance();
        plugin.bridge = this;
        plugin.name = cls.getAnnotation(CapacitorPlugin.class).name();
        plugins.put(plugin.name, plugin);
        plugin.load();
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Cannot create plugin " + cls.getName(), e);
      }
    }
  }

  public Activity getActivity() {
    return activity;
  }

  /**
   * Invokes the method on the caller's thread before returning; Capacitor's bridge runs plugin
   * methods on its own background thread instead.
   */
  public PluginCall call(String pluginName, String methodName, JSObject options) throws Exception {
    Plugin plugin = plugins.get(pluginName);
    Method method = plugin == null ? null : plugin.getClass().getMethod(methodName, PluginCall.class);
    if (method == null || !method.isAnnotationPresent(PluginMethod.class)) {
      throw new IllegalArgumentException("No plugin method " + pluginName + "." + methodName);
    }
    PluginCall call = new PluginCall(options);
    method.invoke(plugin, call);
    return call;
  }

  synchronized void addEvent(String event) {
    events.add(event);
  }

  /** Every event so far, each as "Plugin.eventName {data}". */
  public synchronized List<String> getEvents() {
    return new ArrayList<>(events);
  }

  void onDestroy() {
    for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
  }
}
