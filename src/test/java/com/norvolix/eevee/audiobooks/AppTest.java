/*
 * Checks both plugins end to end through AppRun's harness. Each test builds its own app with
 * start, makes calls, and reads back the call outcomes, the bridge's recorded events, the shadow
 * speech engine and the posted notification. Start intents take effect only in settle, so tests
 * settle before looking at the service or the notification.
 */
package com.norvolix.eevee.audiobooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

  /**
   * JUnit creates a new AppTest for each test, so every test gets a fresh harness and activity.
   */
  private final AppRun app = new AppRun();

  private List<String> events(String prefix) {
    return app.activity.get().getBridge().getEvents().stream()
      .filter(e -> e.startsWith(prefix)).collect(Collectors.toList());
  }

  private ShadowTextToSpeech engine() {
    return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
  }

  @Test
  public void startLoadsBothPluginsAndDestroyUnloadsThem() throws Exception {
    app.start(true);
    assertEquals("resolved {\"available\":true}", app.call("Narration", "isAvailable", null));
    // One action is dispatched while the plugin is loaded and one after destroy; only the first
    // may appear, so destroy must detach the plugin.
    PlaybackPlugin.dispatchAction("play", -1);
    app.activity.destroy();
    PlaybackPlugin.dispatchAction("pause", -1);
    assertEquals(List.of("Playback.playbackAction {\"action\":\"play\"}"), events("Playback"));
    assertTrue(engine().isShutdown());
  }

  @Test
  public void withoutVoiceDataNarrationIsUnavailableAndSpeakRejects() throws Exception {
    app.start(false);
    assertEquals("resolved {\"available\":false}", app.call("Narration", "isAvailable", null));
    // start(false) registers no voice data, so speak rejects before queueing anything.
    assertEquals("rejected: Android text-to-speech is not ready.", app.call("Narration", "speak", "{\"text\": \"Hi.\"}"));
  }

  @Test
  public void speakQueuesChunksAtBreaksClampsRateAndSignalsDoneOnce() throws Exception {
    app.start(true);
    assertEquals("rejected: No text to read.", app.call("Narration", "speak", "{\"text\": \" \\n \"}"));
    // Each sentence is 33 characters, so 150 give 4950, more than the 3950 a chunk may hold, and
    // every period offers a break.
    String text = "A sentence of some thirty chars. ".repeat(150);
    assertEquals("resolved {}", app.call("Narration", "speak", "{\"text\": \"" + text + "\", \"rate\": 9}"));
    // Both chunks started and the first is done: the reading is not.
    for (int i = 0; i < 3; i++) shadowOf(Looper.getMainLooper()).runOneTask();
    // No narrationDone yet, although one chunk has finished.
    assertEquals(List.of(), events("Narration"));
    app.settle();
    List<String> spoken = engine().getSpokenTextList();
    assertEquals(2, spoken.size());
    assertTrue(spoken.get(0).endsWith(".") && spoken.get(0).length() <= 3950);
    // Joined with one space, the chunks give back the whole trimmed text, so splitting dropped
    // nothing.
    assertEquals(text.trim(), spoken.get(0) + " " + spoken.get(1));
    // QUEUE_ADD queues the second chunk behind the first instead of flushing it.
    assertEquals(TextToSpeech.QUEUE_ADD, engine().getQueueMode());
    Bundle params = ReflectionHelpers.getField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams");
    // Rate 9 must be clamped to 2.0; TextToSpeech stores the rate times 100 under "rate", giving
    // 200.
    assertEquals(200, params.getInt("rate"));
    assertEquals(List.of("Narration.narrationDone {}"), events("Narration"));
  }

  @Test
  public void stopAndEngineErrorsKeepNarrationDoneFromFollowing() throws Exception {
    app.start(true);
    app.call("Narration", "speak", "{\"text\": \"One.\"}");
    assertEquals("resolved {}", app.call("Narration", "stop", null));
    app.settle();
    app.call("Narration", "speak", "{\"text\": \"Two.\"}");
    // The engine reports an error on the second reading; the single expected event shows that
    // neither stop nor the error lets narrationDone follow.
    engine().getUtteranceProgressListener().onError("x");
    app.settle();
    assertEquals(List.of("Narration.narrationError {\"utteranceId\":\"x\"}"), events("Narration"));
  }

  @Test
  public void showUpdateAndHideDriveTheServiceAndItsNotification() throws Exception {
    app.start(true);
    assertEquals("resolved {}", app.call("Playback", "update", "{\"title\": \"Early\"}"));
    assertEquals("resolved {}", app.call("Playback", "hide", null));
    app.settle();
    // Update and hide resolve before any show, and after settle no service is left.
    assertNull(app.service);

    app.call("Playback", "show", "{\"title\": \"Book\", \"artist\": \"Author\"}");
    app.settle();
    assertTrue(PlaybackService.isRunning());
    // With no isPlaying given, show yields Pause, meaning playing, while the update below yields
    // Play.
    assertEquals("Book | Author | Pause", app.notificationLine());
    Notification n = app.notification();
    assertEquals(R.drawable.ic_stat_icon, n.getSmallIcon().getResId());
    assertTrue(n.extras.containsKey(Notification.EXTRA_MEDIA_SESSION));

    app.call("Playback", "update", "{\"title\": \"Book 2\", \"artist\": \"Author\"}");
    app.settle();
    assertEquals("Book 2 | Author | Play", app.notificationLine());

    app.call("Playback", "hide", null);
    app.settle();
    assertNull(app.notificationLine());
    assertFalse(PlaybackService.isRunning());
  }

  @Test
  public void mediaControlsSendPlaybackActions() throws Exception {
    app.start(true);
    app.call("Playback", "show", "{}");
    app.settle();
    // The tap reaches onPause through the PAUSE start intent; the seek then calls the callback
    // directly.
    app.tap("Pause");
    app.settle();
    app.service.get().callback.onSeekTo(5000);
    assertEquals(List.of("Playback.playbackAction {\"action\":\"pause\"}",
      "Playback.playbackAction {\"action\":\"seekTo\",\"positionMs\":5000}"), events("Playback"));
  }

  @Test
  public void getDurationReadsTheFileAndRejectsMissingOrUnreadableUris() throws Exception {
    app.start(true);
    File book = File.createTempFile("book", ".m4a");
    book.deleteOnExit();
    // The device's decoder knows the opened file as "book", 61 seconds long.
    DataSource.setFileDescriptorTransform((fd, offset) -> "book");
    ShadowMediaMetadataRetriever.addMetadata("book", MediaMetadataRetriever.METADATA_KEY_DURATION, "61000");
    assertEquals("resolved {\"durationMs\":61000}",
      app.call("Playback", "getDuration", "{\"audioUri\": \"" + book.toURI() + "\"}"));
    assertEquals("rejected: missing audioUri", app.call("Playback", "getDuration", "{}"));
    // A URI with no file behind it fails while reading, and the rejection carries the cause after
    // this prefix.
    assertTrue(app.call("Playback", "getDuration", "{\"audioUri\": \"file:///no/such.m4a\"}")
      .startsWith("rejected: Duration parsing failed: "));
  }
}
