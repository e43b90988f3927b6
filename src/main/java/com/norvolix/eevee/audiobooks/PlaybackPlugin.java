/*
 * Bridges web calls to a media notification service and measures the duration of audio files.
 * show, update and hide each build an Intent with an action string and extras, then send it to
 * PlaybackService. Only show starts the service as a foreground service. update and hide return
 * without sending anything unless PlaybackService.isRunning() reports true. getDuration opens the
 * URI once and, on a new thread, tries three Android media APIs in turn until one gives a positive
 * duration. Events go the other way through the static dispatchAction, which reaches the web layer
 * through the instance recorded in load and cleared in handleOnDestroy.
 */
package com.norvolix.eevee.audiobooks;

import android.content.Intent;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Playback")
public class PlaybackPlugin extends Plugin {

  private static final String TAG = "PlaybackPlugin";
  // Active instance, used by dispatchAction to reach the web layer.
  // Cleared on destroy to avoid leaking the context.
  private static PlaybackPlugin instance;

  @Override
  public void load() {
    super.load();
    // Overwrites any earlier instance, so dispatchAction always targets the most recently loaded
    // plugin.
    instance = this;
  }

  @Override
  protected void handleOnDestroy() {
    // The identity check keeps the destruction of an older plugin from clearing a newer instance
    // that has already loaded.
    if (instance == this) {
      instance = null;
    }
    super.handleOnDestroy();
  }

  /**
   * Tries double, then int, then long, so a JS number is read whichever type the bridge parses it
   * as; for example, 12345.9 becomes 12345 by truncation. A missing or non-numeric key yields 0.
   */
  private long getLongSafe(PluginCall call, String key) {
    Double d = call.getDouble(key);
    if (d != null) return d.longValue();
    Integer i = call.getInt(key);
    if (i != null) return i.longValue();
    Long l = call.getLong(key);
    if (l != null) return l;
    return 0;
  }

  /**
   * Same fallback chain as getLongSafe, but the default is 1.0f, so an absent speed means normal
   * rate rather than zero.
   */
  private float getFloatSafe(PluginCall call, String key) {
    Double d = call.getDouble(key);
    if (d != null) return d.floatValue();
    Integer i = call.getInt(key);
    if (i != null) return i.floatValue();
    return 1.0f;
  }

  /**
   * Any exception from starting the service is logged and dropped, so the calling plugin method
   * still resolves when the platform refuses the start.
   */
  private void startServiceSafely(Intent intent, boolean foreground) {
    try {
      if (foreground) {
        ContextCompat.startForegroundService(getContext(), intent);
      } else {
        getContext().startService(intent);
      }
    } catch (Exception e) {
      Log.w(TAG, "Service start blocked: " + e.getMessage());
    }
  }

  @PluginMethod
  public void show(PluginCall call) {
    Intent intent = new Intent(getContext(), PlaybackService.class)
      .setAction("com.norvolix.eevee.audiobooks.SHOW")
      .putExtra("title", call.getString("title", "Audiobook"))
      .putExtra("artist", call.getString("artist", ""))
      .putExtra("coverUri", call.getString("coverUri", ""))
      .putExtra("durationMs", getLongSafe(call, "durationMs"))
      .putExtra("positionMs", getLongSafe(call, "positionMs"))
      .putExtra("isPlaying", call.getBoolean("isPlaying", true))
      .putExtra("speed", getFloatSafe(call, "speed"))
      .putExtra("audioUri", call.getString("audioUri", ""));
    // show is the only method that starts the service in the foreground; update and hide use a
    // plain start.
    startServiceSafely(intent, true);
    call.resolve();
  }

  @PluginMethod
  public void update(PluginCall call) {
    // Only a running service is updated; an update must not start it.
    if (!PlaybackService.isRunning()) {
      call.resolve();
      return;
    }
    Intent intent = new Intent(getContext(), PlaybackService.class)
      .setAction("com.norvolix.eevee.audiobooks.UPDATE")
      .putExtra("title", call.getString("title", ""))
      .putExtra("artist", call.getString("artist", ""))
      .putExtra("coverUri", call.getString("coverUri", ""))
      .putExtra("durationMs", getLongSafe(call, "durationMs"))
      .putExtra("positionMs", getLongSafe(call, "positionMs"))
      .putExtra("isPlaying", call.getBoolean("isPlaying", false))
      .putExtra("speed", getFloatSafe(call, "speed"))
      .putExtra("audioUri", call.getString("audioUri", ""));
    // A plain startService is used because the check above has already found the service running.
    startServiceSafely(intent, false);
    call.resolve();
  }

  @PluginMethod
  public void hide(PluginCall call) {
    // When no service is running there is nothing to stop, so no STOP intent is sent.
    if (!PlaybackService.isRunning()) {
      call.resolve();
      return;
    }
    Intent intent = new Intent(getContext(), PlaybackService.class)
      .setAction("com.norvolix.eevee.audiobooks.STOP");
    startServiceSafely(intent, false);
    call.resolve();
  }

  /**
   * Resolves the total duration of a local audio URI on a background thread,
   * trying MediaMetadataRetriever, then MediaPlayer, then MediaExtractor.
   */
  @PluginMethod
  public void getDuration(PluginCall call) {
    String audioUri = call.getString("audioUri", "");
    if (audioUri == null || audioUri.isEmpty()) {
      call.reject("missing audioUri");
      return;
    }
    // Probing runs on its own thread, and the call is resolved or rejected from that thread.
    new Thread(() -> {
      MediaMetadataRetriever retriever = null;
      long durationMs = 0;
      ParcelFileDescriptor fd = null;
      try {
        // If no descriptor is returned, only the retriever is tried, and it reads by URI; the
        // player and extractor fallbacks both need fd and are skipped.
        fd = getContext().getContentResolver().openFileDescriptor(Uri.parse(audioUri), "r");

        try {
          retriever = new MediaMetadataRetriever();
          if (fd != null) {
            retriever.setDataSource(fd.getFileDescriptor());
          } else {
            retriever.setDataSource(getContext(), Uri.parse(audioUri));
          }
          String dur = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
          if (dur != null) {
            try {
              durationMs = Long.parseLong(dur);
            } catch (NumberFormatException nfe) {
              // A non-numeric metadata value counts as no duration, so the fallbacks still run.
              durationMs = 0;
            }
          }
        } catch (Exception e) {
          // A retriever failure is not fatal: durationMs stays at 0 and the next probe gets its
          // turn.
          Log.w(TAG, "MMR duration probe failed: " + e.getMessage());
        }

        // If the retriever reports no duration, fall back to the player.
        if (durationMs <= 0 && fd != null) {
          MediaPlayer mp = new MediaPlayer();
          try {
            mp.setDataSource(fd.getFileDescriptor());
            mp.prepare();
            // MediaPlayer reports an int in milliseconds, or -1 when the duration is unknown; -1
            // keeps the check below true, so the extractor still runs.
            durationMs = mp.getDuration();
          } catch (Exception e) {
            Log.w(TAG, "MediaPlayer duration probe failed: " + e.getMessage());
          } finally {
            try {
              mp.release();
            } catch (Exception ignored) {
            }
          }
        }

        if (durationMs <= 0 && fd != null) {
          MediaExtractor extractor = new MediaExtractor();
          try {
            extractor.setDataSource(fd.getFileDescriptor());
            for (int i = 0; i < extractor.getTrackCount(); i++) {
              MediaFormat format = extractor.getTrackFormat(i);
              if (format.containsKey(MediaFormat.KEY_DURATION)) {
                // KEY_DURATION is in microseconds; for example, 3,600,000,000 divided by 1000
                // gives 3,600,000 ms. Across tracks the largest value is kept.
                long trackDurationMs = format.getLong(MediaFormat.KEY_DURATION) / 1000L;
                if (trackDurationMs > durationMs) {
                  durationMs = trackDurationMs;
                }
              }
            }
          } catch (Exception e) {
            Log.w(TAG, "MediaExtractor duration probe failed: " + e.getMessage());
          } finally {
            try {
              extractor.release();
            } catch (Exception ignored) {
            }
          }
        }

        // When every probe fails, the call still resolves with durationMs 0; only an exception
        // outside the probes, such as one from opening the descriptor, rejects it.
        JSObject ret = new JSObject();
        ret.put("durationMs", durationMs);
        call.resolve(ret);
      } catch (Exception e) {
        call.reject("Duration parsing failed: " + e.getMessage(), e);
      } finally {
        // Releasing the retriever here frees it on the success path and on the reject path alike.
        if (retriever != null) {
          try {
            retriever.release();
          } catch (Exception ignored) {
          }
        }
        if (fd != null) {
          try {
            fd.close();
          } catch (Exception ignored) {
          }
        }
      }
    }).start();
  }

  // Forwards a playback action (and a position, if non-negative) to the web layer.
  public static void dispatchAction(String action, long positionMs) {
    // An action raised while no plugin is loaded is dropped without notice.
    if (instance == null) {
      return; // no plugin instance loaded
    }
    JSObject data = new JSObject();
    data.put("action", action);
    // A negative position, such as -1, means there is no position, so the key is left out of the
    // event.
    if (positionMs >= 0) {
      data.put("positionMs", positionMs);
    }
    instance.notifyListeners("playbackAction", data);
  }
}
