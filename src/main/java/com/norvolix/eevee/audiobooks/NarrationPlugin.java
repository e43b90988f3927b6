package com.norvolix.eevee.audiobooks;

import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Offline Android text-to-speech narration via the platform's on-device
 * TextToSpeech engine. Text longer than the engine's per-call limit is split
 * into chunks queued back-to-back.
 */
@CapacitorPlugin(name = "Narration")
public class NarrationPlugin extends Plugin implements TextToSpeech.OnInitListener {

  private static final String TAG = "NarrationPlugin";

  private TextToSpeech tts;
  private boolean ready = false;
  // Id of the LAST queued chunk for the in-flight reading. Chunks finish in order,
  // so when this one is done the whole reading is done. Volatile: written on the
  // plugin thread, read on the engine's callback thread.
  private volatile String lastUtteranceId = null;

  @Override
  public void load() {
    super.load();
    tts = new TextToSpeech(getContext(), this);
  }

  @Override
  public void onInit(int status) {
    ready = (status == TextToSpeech.SUCCESS);
    if (!ready || tts == null) return;
    int langResult = tts.setLanguage(Locale.getDefault());
    if (langResult == TextToSpeech.LANG_MISSING_DATA || langResult == TextToSpeech.LANG_NOT_SUPPORTED) {
      Log.w(TAG, "Default locale unavailable for TTS, falling back to en-US");
      langResult = tts.setLanguage(Locale.US);
      if (langResult == TextToSpeech.LANG_MISSING_DATA || langResult == TextToSpeech.LANG_NOT_SUPPORTED) {
        Log.w(TAG, "No usable TTS language data installed");
        // With ready false, speak rejects and isAvailable reports false.
        ready = false;
        return;
      }
    }
    tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
      @Override
      public void onStart(String utteranceId) {}

      @Override
      public void onDone(String utteranceId) {
        if (utteranceId != null && utteranceId.equals(lastUtteranceId)) {
          lastUtteranceId = null;
          notifyListeners("narrationDone", new JSObject());
        }
      }

      @Override
      public void onError(String utteranceId) {
        // An error on any chunk ends the reading. Clearing the id means no narrationDone follows
        // for it.
        lastUtteranceId = null;
        JSObject data = new JSObject();
        data.put("utteranceId", utteranceId != null ? utteranceId : "");
        notifyListeners("narrationError", data);
      }
    });
  }

  @PluginMethod
  public void isAvailable(PluginCall call) {
    JSObject ret = new JSObject();
    ret.put("available", ready && tts != null);
    call.resolve(ret);
  }

  @PluginMethod
  public void speak(PluginCall call) {
    if (!ready || tts == null) {
      call.reject("Android text-to-speech is not ready.");
      return;
    }
    String fullText = call.getString("text", "");
    if (fullText == null || fullText.trim().isEmpty()) {
      call.reject("No text to read.");
      return;
    }
    float rate = call.getFloat("rate", 1.0f);
    if (rate < 0.5f) rate = 0.5f;
    if (rate > 2.0f) rate = 2.0f;
    tts.setSpeechRate(rate);
    tts.stop();

    // The engine caps a single utterance. Split on sentence/newline
    // boundaries and queue the chunks so any length can be read.
    final int maxLen = TextToSpeech.getMaxSpeechInputLength();
    // The 50-character margin keeps chunks under the engine cap, and the floor is 200. For
    // example, a cap of 4000 gives chunks of 3950. A cut at a break can add one character, which
    // still fits inside the margin.
    final int chunkSize = Math.max(200, maxLen - 50);
    List<String> chunks = new ArrayList<>();
    int i = 0;
    while (i < fullText.length()) {
      int end = Math.min(fullText.length(), i + chunkSize);
      if (end < fullText.length()) {
        int lastBreak = Math.max(fullText.lastIndexOf('.', end), fullText.lastIndexOf('\n', end));
        // Cut after the last '.' or newline only if it lies more than 200 characters past the
        // chunk start, so chunks never get tiny. Otherwise the text is cut at chunkSize, even
        // mid-word. The break character stays with the earlier chunk.
        if (lastBreak > i + 200) end = lastBreak + 1;
      }
      String piece = fullText.substring(i, end).trim();
      if (!piece.isEmpty()) chunks.add(piece);
      i = end;
    }
    if (chunks.isEmpty()) {
      call.reject("No text to read.");
      return;
    }

    String readingId = "narration-" + System.currentTimeMillis();
    // This is set before any speak call so a fast-finishing last chunk still matches. A late
    // onDone from an earlier reading carries an older id, so it is ignored.
    lastUtteranceId = readingId + "-" + (chunks.size() - 1);
    for (int c = 0; c < chunks.size(); c++) {
      // First chunk flushes any previous reading; the rest queue behind it.
      int mode = (c == 0) ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD;
      int rc = tts.speak(chunks.get(c), mode, null, readingId + "-" + c);
      // Only the first chunk's failure rejects the call. Failures on later chunks are reported
      // only through onError.
      if (c == 0 && rc == TextToSpeech.ERROR) {
        lastUtteranceId = null;
        call.reject("Text-to-speech failed to start.");
        return;
      }
    }
    call.resolve();
  }

  @PluginMethod
  public void stop(PluginCall call) {
    // Cleared before stopping so a done callback from the interrupted chunks cannot emit
    // narrationDone.
    lastUtteranceId = null;
    if (tts != null) tts.stop();
    call.resolve();
  }

  @Override
  protected void handleOnDestroy() {
    if (tts != null) {
      tts.stop();
      tts.shutdown();
      tts = null;
    }
    ready = false;
    super.handleOnDestroy();
  }
}
