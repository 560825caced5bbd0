/*
 * Robolectric tests that build each alert activity through its lifecycle and check its message,
 * its buttons, its timed close and any service it starts. The helpers read views through the
 * activity's window by platform ids. idle moves the paused main looper's clock forward, so delayed
 * closes and late buttons can be timed to the second.
 */
package com.lorletix.vralertservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlertActivitiesTest {

  /**
   * setup() runs create, start, postCreate, resume and visible, so the views exist when the test
   * reads them.
   */
  private static <T extends Activity> T start(Class<T> cls, Intent intent) {
    return Robolectric.buildActivity(cls, intent).setup().get();
  }

  /**
   * Throws if the window has no such TextView, so a missing message fails the test.
   */
  private static String message(Activity activity) {
    return ((TextView) activity.getWindow().findViewById(android.R.id.message))
        .getText().toString();
  }

  private static Button button(Activity activity, int id) {
    return activity.getWindow().findViewById(id);
  }

  /**
   * Runs every main-looper task that falls due within the given seconds; 0 runs only what is
   * already due, such as work a click posted.
   */
  private static void idle(long seconds) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
  }

  @Test
  public void overheatAlertsShowCriticalTextAndStartAlarm() {
    for (Class<? extends Activity> cls :
        List.of(ThermalOverheatActivity.class, BatteryOverheatActivity.class)) {
      Activity activity = start(cls, new Intent());
      assertEquals(activity.getString(R.string.temp_critical), message(activity));
      // Takes the first service start the activity queued; if nothing was started this is null and
      // the next line fails.
      Intent started = shadowOf(activity).getNextStartedService();
      assertEquals(CriticalOverheatService.class.getName(),
          started.getComponent().getClassName());
    }
  }

  @Test
  public void controllerOverheatPicksTextByEventAndClosesAfterTenSeconds() {
    Activity battery = start(ControllerOverheatActivity.class,
        new Intent().putExtra("Event", "controller_battery_overheat"));
    assertEquals(battery.getString(R.string.controller_battery_temp_warning), message(battery));
    Activity general = start(ControllerOverheatActivity.class, new Intent());
    assertEquals(general.getString(R.string.controller_temp_warning), message(general));
    // Nine seconds in, the activity is still open and one more second closes it, so its close
    // falls due after more than 9 s and no later than 10 s.
    idle(9);
    assertFalse(general.isFinishing());
    idle(1);
    assertTrue(general.isFinishing());
  }

  @Test
  public void externalTempOverheatHasDismissButton() {
    Activity activity = start(ExternalTempOverheatActivity.class, new Intent());
    assertEquals(activity.getString(R.string.external_temp_warning), message(activity));
    Button dismiss = button(activity, android.R.id.button1);
    assertEquals(View.VISIBLE, dismiss.getVisibility());
    assertEquals(activity.getString(R.string.notification_dismiss), dismiss.getText().toString());
    dismiss.performClick();
    idle(0);
    assertTrue(activity.isFinishing());
  }

  @Test
  public void fanMalfunctionShowsDismissAfterTenSeconds() {
    Activity activity = start(FanMalfunctionActivity.class, new Intent());
    assertEquals(activity.getString(R.string.fan_malfunction), message(activity));
    idle(9);
    // INVISIBLE rather than GONE, so the button keeps its place in the layout until it appears.
    assertEquals(View.INVISIBLE, button(activity, android.R.id.button1).getVisibility());
    idle(1);
    assertEquals(View.VISIBLE, button(activity, android.R.id.button1).getVisibility());
  }

  @Test
  public void disabledDeviceIgnoresBack() {
    Activity activity = start(DisabledDeviceDialogActivity.class, new Intent());
    assertEquals(activity.getString(R.string.disabled_device_message), message(activity));
    // Back is swallowed, so the activity never starts finishing.
    activity.onBackPressed();
    assertFalse(activity.isFinishing());
  }

  @Test
  public void maintenanceBootReportsChoiceAndFinishes() {
    final List<Integer> codes = new ArrayList<>();
    // With a null Handler, onReceiveResult runs on the sender's thread at once, so codes fills
    // during the click.
    ResultReceiver receiver = new ResultReceiver(null) {
      @Override
      protected void onReceiveResult(int resultCode, android.os.Bundle data) {
        codes.add(resultCode);
      }
    };
    // The clicks run in this order, so the expected codes 0 then 1 tie button2 to 0 and button3 to
    // 1.
    int[] buttons = {android.R.id.button2, android.R.id.button3};
    for (int id : buttons) {
      Activity activity = start(MaintenanceBootActivity.class,
          new Intent().putExtra(Intent.EXTRA_RESULT_RECEIVER, receiver));
      button(activity, id).performClick();
      idle(0);
      assertTrue(activity.isFinishing());
    }
    assertEquals(List.of(0, 1), codes);
  }

  @Test
  public void alertActivityWrapperShowsKeyguardDialogUntilFinish() {
    AlertActivityWrapper activity = start(AlertActivityWrapper.class, new Intent());
    // The wrapper shows its dialog on create, as a keyguard-type window on the default display.
    assertTrue(activity.dialog.isShowing());
    assertEquals(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG,
        activity.dialog.getWindow().getAttributes().type);
    assertEquals(Display.DEFAULT_DISPLAY, activity.dialog.getContext().getDisplay().getDisplayId());
    // Finishing the activity also dismisses its dialog.
    activity.finish();
    assertFalse(activity.dialog.isShowing());
  }
}
