/*
 * Plays a looping alarm-class overheat ring for each start request and stops it after WARN_TIME_MS
 * on a background handler thread. onCreate sets up the thread and handler that onStartCommand uses
 * to post the delayed cleanup. playOverheatRing prepares the player asynchronously, and its
 * listeners set mPrepared, which the cleanup also reads, all under the service's lock. onDestroy
 * keeps the thread alive until pending cleanups have run.
 */
package com.lorletix.vralertservice;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.util.Slog;

import java.util.concurrent.TimeUnit;

public class CriticalOverheatService extends Service {
  public static final String SHUTDOWN_REASON = "shutdown_reason";
  private static final String TAG = CriticalOverheatService.class.getSimpleName();
  private static final long WARN_TIME_MS = TimeUnit.SECONDS.toMillis(30);

  /**
   * Set true only once preparation finishes and playback starts, so the cleanup calls stop only on
   * a player that actually started and has not since failed.
   */
  private boolean mPrepared = false;
  private Handler mHandler;
  private Looper mLooper;

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    final HandlerThread thread =
        new HandlerThread("CriticalOverheatService", Process.THREAD_PRIORITY_BACKGROUND);
    thread.start();
    mLooper = thread.getLooper();
    mHandler = new Handler(mLooper);
  }

  @Override
  public int onStartCommand(
      final Intent intent, int unusedFlags, int unusedStartId) {
    // A sticky restart delivers a null intent; no ring is played then.
    if (intent == null) {
      return START_STICKY;
    }
    final MediaPlayer player = playOverheatRing();
    // Cleanup runs on the handler thread 30 s later, so each ring lasts at most about that long.
    mHandler.postDelayed(
        () -> {
          if (player != null) {
            // Same lock as the player's prepared and error listeners, whose this is the service,
            // so stop and release do not interleave with start.
            synchronized (CriticalOverheatService.this) {
              if (mPrepared) {
                player.stop();
                mPrepared = false;
              }
              player.release();
            }
          }
        },
        WARN_TIME_MS);
    return START_STICKY;
  }

  /** The thread ends once the pending cleanups, all due within WARN_TIME_MS, have run. */
  @Override
  public void onDestroy() {
    mHandler.postDelayed(mLooper::quitSafely, WARN_TIME_MS);
  }

  private MediaPlayer playOverheatRing() {
    try {
      final AssetFileDescriptor file =
          getResources().openRawResourceFd(R.raw.sys_overheat_ring);
      if (file == null) {
        return null;
      }
      try {
        final MediaPlayer player = new MediaPlayer();
        player.setAudioAttributes(
            new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                .build());
        player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        player.setVolume(1.0f, 1.0f);
        player.setLooping(true);
        player.setOnPreparedListener(
            mediaPlayer -> {
              synchronized (this) {
                mPrepared = true;
                mediaPlayer.start();
              }
            });
        player.setOnErrorListener(
            (mediaPlayer, what, extra) -> {
              Slog.e(TAG, "Failed to play overheat_ring what=" + what + " extra=" + extra);
              synchronized (this) {
                if (mediaPlayer != null) {
                  mediaPlayer.release();
                  mPrepared = false;
                }
              }
              return true;
            });
        player.prepareAsync();
        return player;
      } finally {
        // Runs in finally, so the descriptor is closed both after the player has its data source
        // and when setup throws.
        file.close();
      }
    } catch (Exception e) {
      Slog.e(TAG, "Exception playing overheat_ring", e);
      return null;
    }
  }
}
