/*
 * Keeps a foreground media notification and a MediaSession in step with what the web layer sends,
 * and turns media controls back into events for it. Each start intent names an action: SHOW and
 * UPDATE rebuild the session state and the notification from the extras, PLAY and PAUSE come from
 * the notification's button, and STOP ends the service. The session callbacks and the button both
 * end in PlaybackPlugin.dispatchAction. The static running flag is true from onCreate to
 * onDestroy.
 */
package com.norvolix.eevee.audiobooks;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import java.io.InputStream;

/** The media notification's foreground service; its session forwards media controls to the web layer. */
public class PlaybackService extends Service {

  private static final String TAG = "PlaybackService";
  /**
   * Prefix of every intent action; the switch cases and the button intent append SHOW, UPDATE,
   * PLAY, PAUSE or STOP.
   */
  private static final String ACTION = "com.norvolix.eevee.audiobooks.";
  private static final String CHANNEL_ID = "playback";
  /**
   * One fixed ID, so each SHOW or UPDATE replaces the same notification instead of adding another.
   */
  private static final int NOTIFICATION_ID = 1;
  private static volatile boolean running = false;

  private MediaSession session;

  // Package-private: code in this package reaches it where the transport controls can't.
  final MediaSession.Callback callback = new MediaSession.Callback() {
    @Override
    public void onPlay() {
      // -1 stands for no position; onSeekTo is the only callback that passes one.
      PlaybackPlugin.dispatchAction("play", -1);
    }

    @Override
    public void onPause() {
      PlaybackPlugin.dispatchAction("pause", -1);
    }

    @Override
    public void onSeekTo(long pos) {
      PlaybackPlugin.dispatchAction("seekTo", pos);
    }
  };

  static boolean isRunning() {
    return running;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    running = true;
    session = new MediaSession(this, TAG);
    session.setCallback(callback);
    session.setActive(true);
    // Re-creating an existing channel only updates its name, so repeating this on every create is
    // fine; IMPORTANCE_LOW posts without sound.
    getSystemService(NotificationManager.class).createNotificationChannel(
      new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent, or one without an action, becomes "", which no case matches, so it only logs
    // a warning.
    String action = intent != null && intent.getAction() != null ? intent.getAction() : "";
    switch (action) {
      case ACTION + "SHOW":
      case ACTION + "UPDATE":
        // UPDATE takes the same path as SHOW, so an UPDATE alone also posts the notification and
        // enters the foreground.
        show(intent);
        break;
      case ACTION + "PLAY":
        callback.onPlay();
        break;
      case ACTION + "PAUSE":
        callback.onPause();
        break;
      case ACTION + "STOP":
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
        break;
      default:
        Log.w(TAG, "Unknown action: " + action);
    }
    // Android does not recreate the service after its process is killed; it stays down until the
    // next start intent.
    return START_NOT_STICKY;
  }

  private void show(Intent intent) {
    String title = intent.getStringExtra("title");
    String artist = intent.getStringExtra("artist");
    // Missing extras fall back to paused, position and duration 0 and speed 1.0; a missing title
    // or artist stays null.
    boolean playing = intent.getBooleanExtra("isPlaying", false);
    Bitmap cover = loadCover(intent.getStringExtra("coverUri"));

    MediaMetadata.Builder metadata = new MediaMetadata.Builder()
      .putString(MediaMetadata.METADATA_KEY_TITLE, title)
      .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
      .putLong(MediaMetadata.METADATA_KEY_DURATION, intent.getLongExtra("durationMs", 0))
      .putString(MediaMetadata.METADATA_KEY_MEDIA_URI, intent.getStringExtra("audioUri"));
    if (cover != null) metadata.putBitmap(MediaMetadata.METADATA_KEY_ART, cover);
    session.setMetadata(metadata.build());
    session.setPlaybackState(new PlaybackState.Builder()
      .setState(
        playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
        intent.getLongExtra("positionMs", 0),
        intent.getFloatExtra("speed", 1.0f))
      .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_SEEK_TO)
      .build());

    // One button: it pauses while playing and plays while paused.
    Intent buttonIntent = new Intent(this, PlaybackService.class)
      .setAction(ACTION + (playing ? "PAUSE" : "PLAY"));
    // This is the only action, so index 0 in setShowActionsInCompactView is this button. Example:
    // with isPlaying true the action ends in PAUSE and the label reads Pause; a tap starts this
    // service with that action, and onStartCommand calls callback.onPause.
    Notification.Action button = new Notification.Action.Builder(
      Icon.createWithResource(this, playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play),
      playing ? "Pause" : "Play",
      PendingIntent.getService(this, 0, buttonIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
      .build();
    Notification notification = new Notification.Builder(this, CHANNEL_ID)
      .setSmallIcon(R.drawable.ic_stat_icon)
      .setContentTitle(title)
      .setContentText(artist)
      .setLargeIcon(cover)
      .addAction(button)
      .setStyle(new Notification.MediaStyle()
        .setMediaSession(session.getSessionToken())
        .setShowActionsInCompactView(0))
      .build();
    startForeground(NOTIFICATION_ID, notification);
  }

  /**
   * A null or empty URI gives null, as does any exception while opening or reading; decodeStream
   * also returns null for data it cannot decode.
   */
  private Bitmap loadCover(String coverUri) {
    if (coverUri == null || coverUri.isEmpty()) return null;
    try (InputStream in = getContentResolver().openInputStream(Uri.parse(coverUri))) {
      return BitmapFactory.decodeStream(in);
    } catch (Exception e) {
      Log.w(TAG, "Cover unreadable: " + e.getMessage());
      return null;
    }
  }

  @Override
  public void onDestroy() {
    // Cleared first, so isRunning is false from the start of teardown.
    running = false;
    session.release();
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
