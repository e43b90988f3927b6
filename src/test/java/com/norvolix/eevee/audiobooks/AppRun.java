/*
 * Runs the app under Robolectric as a script read from the file named by the calls property. Each
 * line is a plugin call such as Playback.show with JSON options, tap with a button title, or seek
 * with milliseconds. After each line it drains the main looper and the started services, then
 * prints only new spoken text, new bridge events and notification changes. start must run first,
 * since the other helpers use the activity it builds.
 */
package com.norvolix.eevee.audiobooks;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.getcapacitor.JSObject;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start under Robolectric (-Dtest=AppRun -Dcalls=FILE): it plays the web app, which
 * calls the plugins, and Android, which runs PlaybackService and the speech engine.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

  ActivityController<MainActivity> activity;
  /**
   * The one live service, or null before the first start intent and after the service stopped
   * itself.
   */
  ServiceController<PlaybackService> service;

  void start(boolean voiceData) {
    if (voiceData) ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
    activity = Robolectric.buildActivity(MainActivity.class).setup();
    // Robolectric's engine never reports that it has connected.
    TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
    // Calls the engine's init listener by reflection with SUCCESS, as a connected engine would,
    // then idles the looper so work posted on init runs before the first call.
    ReflectionHelpers.<TextToSpeech.OnInitListener>getField(shadowOf(tts), "listener").onInit(TextToSpeech.SUCCESS);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** "resolved {data}" or "rejected: message". */
  String call(String plugin, String method, String options) throws Exception {
    // Null options become an empty object; awaitOutcome waits up to ten seconds and gives null if
    // the plugin neither resolved nor rejected by then.
    return activity.get().getBridge()
      .call(plugin, method, new JSObject(options == null ? "{}" : options)).awaitOutcome(10);
  }

  /** Runs what the app posted, and hands each service start to one PlaybackService as Android does. */
  void settle() {
    shadowOf(Looper.getMainLooper()).idle();
    Intent intent;
    while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
      // Created only for the first intent; later intents reach the same instance through
      // startCommand, as Android delivers repeat starts to a running service.
      if (service == null) service = Robolectric.buildService(PlaybackService.class, intent).create();
      service.withIntent(intent).startCommand(0, 1);
      // True after STOP calls stopSelf; destroying here runs onDestroy, and clearing the field
      // makes the next start create a fresh service.
      if (shadowOf(service.get()).isStoppedBySelf()) {
        service.destroy();
        service = null;
      }
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  Notification notification() {
    List<Notification> posted = shadowOf(RuntimeEnvironment.getApplication()
      .getSystemService(NotificationManager.class)).getAllNotifications();
    return posted.isEmpty() ? null : posted.get(0);
  }

  /** "title | text | button", or null when no notification shows. */
  String notificationLine() {
    Notification n = notification();
    // Example: "Book | Author | Pause"; actions[0] is the service's single play or pause button.
    return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
      + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " | " + n.actions[0].title;
  }

  void tap(String button) throws Exception {
    for (Notification.Action action : notification().actions) {
      // send fires the button's PendingIntent, which only queues a service start; the next settle
      // delivers it.
      if (button.contentEquals(action.title)) action.actionIntent.send();
    }
  }

  @Test
  public void run() throws Exception {
    start(true);
    int eventsShown = 0;
    int spokenShown = 0;
    String shown = null;
    for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
      // Splits at the first space only, so in "Playback.show {"title": "A b"}" the whole JSON
      // stays the second word.
      String[] words = line.trim().split(" ", 2);
      try {
        if (words[0].isEmpty() || words[0].startsWith("#")) {
          continue;
        } else if (words[0].equals("tap")) {
          tap(words[1]);
        } else if (words[0].equals("seek")) {
          // Calls the session callback directly; with no service running this throws, and the line
          // prints as an error.
          service.get().callback.onSeekTo(Long.parseLong(words[1]));
        } else {
          String[] target = words[0].split("\\.", 2);
          System.out.println(words[0] + " -> " + call(target[0], target[1], words.length > 1 ? words[1] : null));
        }
      } catch (Exception e) {
        System.out.println(line.trim() + " -> error: " + e);
      }
      settle();
      List<String> spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
      // spokenShown and eventsShown count what was already printed, so each line prints only new
      // output.
      for (; spokenShown < spoken.size(); spokenShown++) System.out.println("spoken: " + spoken.get(spokenShown));
      List<String> events = activity.get().getBridge().getEvents();
      for (; eventsShown < events.size(); eventsShown++) System.out.println("event " + events.get(eventsShown));
      String now = notificationLine();
      if (!Objects.equals(now, shown)) System.out.println("notification: " + (now == null ? "none" : now));
      shown = now;
    }
    activity.destroy();
  }
}
