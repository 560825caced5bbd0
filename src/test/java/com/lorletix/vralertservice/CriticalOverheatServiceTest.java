/*
 * Tests the alarm service against Robolectric's fake MediaPlayer, which setUp configures and taps
 * so that each created player is kept. The 30-second stop runs on the service's own looper, which
 * is read from its mLooper field. The test therefore advances that looper's clock rather than the
 * main one.
 */
package com.lorletix.vralertservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CriticalOverheatServiceTest {
  /**
   * Players in the order they were made; JUnit makes a new test instance for each test, so the
   * list starts empty.
   */
  private final List<MediaPlayer> mPlayers = new ArrayList<>();

  @Before
  public void setUp() {
    // Gives every data source a 500 ms length and no preparation delay, so the fake player can
    // prepare and start.
    ShadowMediaPlayer.setMediaInfoProvider(
        (DataSource source) -> new ShadowMediaPlayer.MediaInfo(500, 0));
    ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(player));
  }

  @Test
  public void eachStartLoopsAlarmForThirtySeconds() {
    CriticalOverheatService service = Robolectric.buildService(
        CriticalOverheatService.class, new Intent()).create().startCommand(0, 1).get();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, mPlayers.size());
    assertTrue(mPlayers.get(0).isLooping());
    ShadowMediaPlayer player = shadowOf(mPlayers.get(0));
    assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    assertEquals(AudioAttributes.USAGE_ALARM, player.getAudioAttributes().getUsage());

    Looper looper = ReflectionHelpers.getField(service, "mLooper");
    // After 29999 ms the alarm is still playing and 1 more ms ends it, so the stop is due at
    // exactly 30000 ms.
    shadowOf(looper).idleFor(Duration.ofMillis(29999));
    assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    shadowOf(looper).idleFor(Duration.ofMillis(1));
    assertEquals(ShadowMediaPlayer.State.END, player.getState());
  }

  @Test
  public void nullIntentPlaysNothing() {
    CriticalOverheatService service =
        Robolectric.buildService(CriticalOverheatService.class, new Intent()).create().get();
    // A null intent must create no player at all.
    service.onStartCommand(null, 0, 1);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(mPlayers.isEmpty());
  }
}
