// Stand-in for Capacitor's runtime (see README): one call's options and its outcome.
package com.getcapacitor;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PluginCall {

  private final JSObject data;
  private final CountDownLatch finished = new CountDownLatch(1);
  private volatile String outcome;

  public PluginCall(JSObject data) {
    this.data = data;
  }

  // Each getter reads a value by its JSON type: a fractional number is a Double, a whole one an
  // Integer or, past int's range, a Long.
  public String getString(String key, String defaultValue) {
    Object value = data.opt(key);
    return value instanceof String ? (String) value : defaultValue;
  }

  public Boolean getBoolean(String key, Boolean defaultValue) {
    Object value = data.opt(key);
    return value instanceof Boolean ? (Boolean) value : defaultValue;
  }

  public Double getDouble(String key) {
    Object value = data.opt(key);
    return value instanceof Double ? (Double) value : null;
  }

  public Integer getInt(String key) {
    Object value = data.opt(key);
    return value instanceof Integer ? (Integer) value : null;
  }

  public Long getLong(String key) {
    Object value = data.opt(key);
    return value instanceof Long ? (Long) value : null;
  }

  public Float getFloat(String key, Float defaultValue) {
    Object value = data.opt(key);
    return value instanceof Number ? ((Number) value).floatValue() : defaultValue;
  }

  public void resolve() {
    resolve(new JSObject());
  }

  public void resolve(JSObject ret) {
    finish("resolved " + ret);
  }

  public void reject(String message) {
    finish("rejected: " + message);
  }

  /**
   * The exception is dropped here; Capacitor's PluginCall logs it.
   */
  public void reject(String message, Exception e) {
    reject(message);
  }

  private void finish(String result) {
    outcome = result;
    finished.countDown();
  }

  /** "resolved {data}" or "rejected: message"; null if none came in time. */
  public String awaitOutcome(long seconds) throws InterruptedException {
    finished.await(seconds, TimeUnit.SECONDS);
    return outcome;
  }
}
