/*
 * Tests the shutdown confirm dialog. Each start builds it with a RemoteCallback that appends every
 * result Bundle to mResults; clicks, looper time and settings then drive it. Telemetry is read
 * back from the log lines that UnifiedTelemetryLogger writes under its tag, each as event name,
 * extras and flag, so the checks match on text. The preference store is static and shared by all
 * PreferencesManager instances, so setUp empties it. allowPowerToUpdate must run before a dialog's
 * options open for the power-on-to-update toggle to show.
 */
package com.lorletix.vralertservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.LayerDrawable;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteCallback;
import android.provider.DeviceConfig;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.lorletix.os.PreferencesManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ShutdownConfirmActivityTest {
  /**
   * DeviceConfig namespace that holds both the v2 update-before-shutdown flag and the
   * maintenance-boot flag.
   */
  private static final String NS = "oculus_shared_os_services";
  private static final String V2 = "oculus_update_before_shutdown_v2_enabled";

  /**
   * One Bundle per result the dialog sends, in order; the tests read it by index.
   */
  private final List<Bundle> mResults = new ArrayList<>();
  private final PreferencesManager mPref = new PreferencesManager();

  /**
   * The store lives for the whole process, so without clearing its map by reflection a value set
   * in an earlier test would change this one; the battery starts at 80, in the healthy band.
   */
  @Before
  public void setUp() {
    ((Map<?, ?>) ReflectionHelpers.getStaticField(PreferencesManager.class, "sValues")).clear();
    setBattery(80);
  }

  /**
   * A sticky broadcast stays stored, so a dialog started later still sees the latest level; each
   * call replaces the one before.
   */
  private void setBattery(int level) {
    RuntimeEnvironment.getApplication().sendStickyBroadcast(
        new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level));
  }

  /**
   * confirmUpdates is the extra that lets the update-before-power-off toggle show, and every
   * result comes back through the callback.
   */
  private ShutdownConfirmActivity start(boolean confirmUpdates) {
    Intent intent = new Intent()
        .putExtra(Intent.EXTRA_REMOTE_CALLBACK, new RemoteCallback(mResults::add))
        .putExtra("com.lorletix.extra.CONFIRM_UPDATES", confirmUpdates);
    return Robolectric.buildActivity(ShutdownConfirmActivity.class, intent).setup().get();
  }

  /** Opens the power options of a new dialog. */
  private ShutdownConfirmActivity openOptions(boolean confirmUpdates) {
    ShutdownConfirmActivity activity = start(confirmUpdates);
    click(activity, R.id.power_options_button);
    return activity;
  }

  /** Meets every condition of the power-on-to-update toggle. */
  private void allowPowerToUpdate() {
    Context context = RuntimeEnvironment.getApplication();
    // Each line below meets one condition; powerToUpdateToggleHiddenByEachCondition breaks them
    // one at a time.
    mPref.set("first_time_nux_complete", 1);
    // -1 is neither 0 nor 1, the values a made choice stores, so the toggle is still offered.
    mPref.set("maintenance_boot_user_enabled", -1);
    DeviceConfig.setProperty(NS, "oculus_maintenance_boot_enabled", "true", false);
    // Lock kind 0; a different stored value hides the toggle.
    Settings.Secure.putInt(context.getContentResolver(), "lockscreen.password_type", 0);
    shadowOf(context.getSystemService(KeyguardManager.class)).setKeyguardLocked(false);
  }

  private static int visibility(Activity activity, int id) {
    return activity.findViewById(id).getVisibility();
  }

  private static void click(Activity activity, int id) {
    activity.findViewById(id).performClick();
  }

  private static void idle(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  /**
   * Messages of every log line under the telemetry tag, oldest first.
   */
  private static List<String> telemetry() {
    List<String> events = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnifiedTelemetryLogger")) {
      events.add(item.msg);
    }
    return events;
  }

  /**
   * Throws if nothing was logged, which fails the test.
   */
  private static String lastTelemetry() {
    List<String> events = telemetry();
    return events.get(events.size() - 1);
  }

  @Test
  public void powerOffSendsResultAndDismissesAfterDelay() {
    ShutdownConfirmActivity activity = start(false);
    // Opening the dialog alone logs its impression event.
    assertTrue(lastTelemetry().startsWith("oculus_impressions_panel_impressioned"));
    click(activity, R.id.power_off_button);
    assertEquals(1, mResults.size());
    assertEquals(Activity.RESULT_OK, mResults.get(0).getInt(Intent.EXTRA_RETURN_RESULT));
    // Legacy path: the update-before-shutdown default, true, goes with the result.
    assertTrue(mResults.get(0).getBoolean(Intent.EXTRA_KEY_EVENT));
    assertTrue(lastTelemetry().contains("event_name=POWER_OFF_FROM_OPTIONS"));
    // The dialog closes exactly 1000 ms after the click: it is still open at 999 ms and finishing
    // at 1000 ms.
    idle(999);
    assertFalse(activity.isFinishing());
    idle(1);
    assertTrue(activity.isFinishing());
  }

  @Test
  public void batteryBandsColourBarAndText() {
    // Each row pairs a level with its expected colour: 50 is the lowest healthy level, 49 down to
    // 20 warn, and 19 is critical.
    int[][] bands = {{50, R.color.healthy_battery}, {49, R.color.warning_battery},
        {20, R.color.warning_battery}, {19, R.color.critical_battery}};
    for (int[] band : bands) {
      setBattery(band[0]);
      ShutdownConfirmActivity activity = start(false);
      // The bar and its text are checked only after 1200 ms of looper time, so anything the dialog
      // posts within that time has run.
      idle(1200);
      ProgressBar bar = activity.findViewById(R.id.battery_level_headset);
      assertEquals(band[0], bar.getProgress());
      // The colour is read by reflection from the tint held in the first layer's gradient state.
      Object state = ReflectionHelpers.getField(
          ((LayerDrawable) bar.getProgressDrawable()).getDrawable(0), "mGradientState");
      assertEquals(activity.getColor(band[1]),
          ((ColorStateList) ReflectionHelpers.getField(state, "mTint"))
              .getDefaultColor());
      // For example, level 49 gives the text "49% remaining".
      assertEquals(band[0] + "% remaining",
          ((TextView) activity.findViewById(R.id.battery_percentage_text)).getText().toString());
    }
  }

  @Test
  public void eachButtonSendsItsResult() {
    // Rows hold the button id, the expected result code and the telemetry event name; only the
    // sleep row expects the SLEEP boolean to be true.
    Object[][] buttons = {{R.id.sleep_button, Activity.RESULT_OK, "SLEEP"},
        {R.id.restart_button, Activity.RESULT_FIRST_USER, "RESTART_FROM_OPTIONS"},
        {R.id.cancel_button, Activity.RESULT_CANCELED, "CANCEL"}};
    for (Object[] button : buttons) {
      // Cleared so that index 0 holds this button's result.
      mResults.clear();
      ShutdownConfirmActivity activity = start(false);
      click(activity, (Integer) button[0]);
      assertEquals(button[1], mResults.get(0).getInt(Intent.EXTRA_RETURN_RESULT));
      assertEquals(button[2].equals("SLEEP"), mResults.get(0).getBoolean("SLEEP"));
      assertTrue(lastTelemetry().contains("event_name=" + button[2]));
      idle(0);
      // Restart holds the dialog for the next one; sleep and cancel close at once.
      assertEquals(!button[1].equals(Activity.RESULT_FIRST_USER), activity.isFinishing());
    }
  }

  @Test
  public void powerOffOnV2SendsUpdateOnlyWhenPrefEnabled() {
    // Three dialogs add results 0, 1 and 2. With v2 on, no pref or a pref of 0 sends no update
    // extra, and only a pref of 1 sends true.
    DeviceConfig.setProperty(NS, V2, "true", false);
    click(start(false), R.id.power_off_button);
    assertFalse(mResults.get(0).containsKey(Intent.EXTRA_KEY_EVENT));
    mPref.set("update_before_shutdown_enabled", 0);
    click(start(false), R.id.power_off_button);
    assertFalse(mResults.get(1).containsKey(Intent.EXTRA_KEY_EVENT));
    mPref.set("update_before_shutdown_enabled", 1);
    click(start(false), R.id.power_off_button);
    assertTrue(mResults.get(2).getBoolean(Intent.EXTRA_KEY_EVENT));
  }

  @Test
  public void powerOptionsShowTogglesAndStoreChoices() {
    allowPowerToUpdate();
    ShutdownConfirmActivity activity = start(true);
    // The options stay hidden until their button is clicked, and the click then hides the button
    // itself.
    assertEquals(View.GONE, visibility(activity, R.id.power_options_layout));
    click(activity, R.id.power_options_button);
    assertTrue(lastTelemetry().contains("event_name=POWER_OPTIONS_OPEN"));
    assertEquals(View.GONE, visibility(activity, R.id.power_options_button));
    assertEquals(View.VISIBLE, visibility(activity, R.id.sca_update_layout));
    assertEquals(View.VISIBLE, visibility(activity, R.id.power_to_update_layout));

    ((Switch) activity.findViewById(R.id.sca_update_checkbox)).setChecked(false);
    // Each switch change logs its telemetry event at once.
    assertTrue(lastTelemetry().contains(
        "INSTALL_APP_UPDATES_BEFORE_POWER_OFF_TOGGLE_OFF_FROM_OPTIONS"));
    ((Switch) activity.findViewById(R.id.power_to_update_checkbox)).setChecked(false);
    assertTrue(lastTelemetry().contains(
        "AUTOMATICALLY_POWER_HEADSET_TO_UPDATE_TOGGLE_OFF_FROM_OPTIONS"));
    // With the update switch off, the result carries false and the power-to-update choice is
    // stored as 0.
    click(activity, R.id.power_off_button);
    assertFalse(mResults.get(0).getBoolean(Intent.EXTRA_KEY_EVENT));
    assertEquals(Integer.valueOf(0), mPref.getInteger("maintenance_boot_user_enabled").second);

    // Once chosen, the power-on-to-update toggle is not offered again.
    assertEquals(View.GONE, visibility(openOptions(true), R.id.power_to_update_layout));
  }

  @Test
  public void powerToUpdateToggleHiddenByEachCondition() {
    Context context = RuntimeEnvironment.getApplication();
    // Each hider breaks one condition. allowPowerToUpdate restores all five every round, so only
    // the current hider's change is in force.
    Runnable[] hiders = {
      () -> mPref.set("maintenance_boot_user_enabled", 1),
      () -> Settings.Secure.putInt(context.getContentResolver(), "lockscreen.password_type",
          0x20000),
      () -> shadowOf(context.getSystemService(KeyguardManager.class)).setKeyguardLocked(true),
      () -> mPref.set("first_time_nux_complete", 0),
      () -> DeviceConfig.setProperty(NS, "oculus_maintenance_boot_enabled", "false", false),
    };
    for (Runnable hider : hiders) {
      allowPowerToUpdate();
      assertEquals(View.VISIBLE, visibility(openOptions(true), R.id.power_to_update_layout));
      hider.run();
      assertEquals(View.GONE, visibility(openOptions(true), R.id.power_to_update_layout));
    }
    // The update-before-power-off toggle needs the confirm extra and the v2 flag off.
    allowPowerToUpdate();
    assertEquals(View.GONE, visibility(openOptions(false), R.id.sca_update_layout));
    DeviceConfig.setProperty(NS, V2, "true", false);
    assertEquals(View.GONE, visibility(openOptions(true), R.id.sca_update_layout));
  }

  @Test
  public void learnMoreAsksPreShutdownServiceForUpdateSettings() {
    allowPowerToUpdate();
    ShutdownConfirmActivity activity = openOptions(true);
    // The link starts the pre-shutdown service asking for update settings, stores 1 as the choice,
    // and closes the dialog once the looper runs.
    click(activity, R.id.power_to_update_hyperlink);
    Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    assertEquals("com.lorletix.preshutdowntaskservice.PreShutdownTaskService",
        service.getComponent().getClassName());
    assertTrue(service.getBooleanExtra(
        "com.lorletix.preshutdowntaskservice.showSoftwareUpdateSettings", false));
    assertEquals(Integer.valueOf(1), mPref.getInteger("maintenance_boot_user_enabled").second);
    idle(0);
    assertTrue(activity.isFinishing());

    allowPowerToUpdate();
    // This flag, in a different namespace, hides the link; idle(0) runs whatever the dialog posted
    // before the check.
    DeviceConfig.setProperty("hzos_system_sessionless", "shutdown_activity_hide_learn_more",
        "true", false);
    activity = openOptions(true);
    idle(0);
    assertEquals(View.GONE, visibility(activity, R.id.power_to_update_hyperlink));
  }

  @Test
  public void viewedImpressionNeedsSevenHundredMs() {
    ShutdownConfirmActivityLogger logger =
        new ShutdownConfirmActivityLogger(RuntimeEnvironment.getApplication());
    // 699 ms is below the 700 ms the viewed event needs, so nothing is logged; 1200 ms logs it
    // with duration=700 and dwell_time=1200.
    logger.logShutdownConfirmActivityImpressionEvent(699);
    assertTrue(telemetry().isEmpty());
    logger.logShutdownConfirmActivityImpressionEvent(1200);
    assertEquals("oculus_impressions_panel_vpved {surface=DIALOG, subsurface=shutdown_confirm_activity,"
        + " component=shutdown_confirmation_dialog, duration=700, dwell_time=1200} true",
        lastTelemetry());
  }
}
