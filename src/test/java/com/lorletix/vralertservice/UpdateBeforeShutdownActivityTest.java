/*
 * Tests the update-before-shutdown dialog in its old form and, with the v2 flag on, in its
 * progress form. start gives the activity a ResultReceiver that records each result code and keeps
 * the progress Messenger the activity returns in its result data. send then posts task updates
 * through that messenger and runs both loopers. The progress bar's width and description are
 * checked after the updates; in these traces each percent is 5 pixels.
 */
package com.lorletix.vralertservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.ResultReceiver;
import android.provider.DeviceConfig;
import android.view.View;
import android.widget.TextView;

import com.lorletix.vralertservice.components.OCAnimatedGradientDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdateBeforeShutdownActivityTest {
  /**
   * Result codes in the order the activity sends them.
   */
  private final List<Integer> mCodes = new ArrayList<>();
  /**
   * Null until a result carries a Bundle, so send fails with a NullPointerException before then.
   */
  private Messenger mMessenger;

  private UpdateBeforeShutdownActivity start(String... tasks) {
    // A null Handler makes results arrive on the sender's thread at once, so any result sent
    // during setup is recorded before start returns.
    ResultReceiver receiver = new ResultReceiver(null) {
      @Override
      protected void onReceiveResult(int resultCode, Bundle data) {
        mCodes.add(resultCode);
        if (data != null) {
          mMessenger = data.getParcelable("progress_messenger");
        }
      }
    };
    // The task names go in as a list in the order given; with no arguments the list is empty.
    Intent intent = new Intent().putExtra(Intent.EXTRA_RESULT_RECEIVER, receiver)
        .putStringArrayListExtra("task_names_array", new ArrayList<>(List.of(tasks)));
    return Robolectric.buildActivity(UpdateBeforeShutdownActivity.class, intent).setup().get();
  }

  private void send(Activity activity, String task, String state, int percent) throws Exception {
    // The name, state and percent travel in the message's data Bundle.
    Bundle data = new Bundle();
    data.putString("task_name", task);
    data.putString("task_state", state);
    data.putInt("percent_complete", percent);
    Message msg = Message.obtain(null, 0);
    msg.setData(data);
    mMessenger.send(msg);
    // The activity's handler may run on its own looper, so that looper is idled first and then the
    // main looper, for any view work handed on.
    Handler handler = ReflectionHelpers.getField(activity, "mHandler");
    shadowOf(handler.getLooper()).idle();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void assertBar(Activity activity, int width, int description) {
    View bar = activity.findViewById(R.id.preshutdown_progress_bar);
    assertEquals(width, bar.getLayoutParams().width);
    assertEquals(activity.getString(description), ((TextView) activity.findViewById(
        R.id.preshutdown_task_description_text)).getText().toString());
  }

  @Test
  public void oldDialogNoReportsCancel() {
    UpdateBeforeShutdownActivity activity = start();
    // The old dialog shows an icon, and its button2 reports RESULT_CANCELED and finishes it.
    assertEquals(View.VISIBLE, activity.getWindow().findViewById(android.R.id.icon).getVisibility());
    activity.getWindow().findViewById(android.R.id.button2).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(List.of(Activity.RESULT_CANCELED), mCodes);
    assertTrue(activity.isFinishing());
  }

  @Test
  public void newDialogFollowsTaskProgress() throws Exception {
    DeviceConfig.setProperty("oculus_shared_os_services",
        "oculus_update_before_shutdown_v2_enabled", "true", false);
    UpdateBeforeShutdownActivity activity = start("CloudBackup", "OSUpdater", "AppUpdater");
    // The v2 dialog reports RESULT_FIRST_USER on start, with the progress messenger in its data.
    assertEquals(List.of(Activity.RESULT_FIRST_USER), mCodes);
    // CloudBackup is first in the list, so its description shows at width 0.
    assertBar(activity, 0, R.string.cloud_backup_description);

    // CloudBackup's percent wins while it runs.
    send(activity, "OSUpdater", "IN_PROGRESS", 40);
    send(activity, "CloudBackup", "IN_PROGRESS", 30);
    // 30 percent becomes 150 pixels, and OSUpdater's 40 waits behind CloudBackup.
    assertBar(activity, 150, R.string.cloud_backup_description);
    // Any other state completes the task; then the lowest running task shows.
    send(activity, "CloudBackup", "CANCELLED", 30);
    send(activity, "AppUpdater", "IN_PROGRESS", 70);
    // With CloudBackup done, OSUpdater is the earliest running task in the list, so its 40 gives
    // 200 pixels and AppUpdater's 70 waits.
    assertBar(activity, 200, R.string.os_and_app_updates_description);
    // Out of range, and a completed task, change nothing.
    send(activity, "OSUpdater", "IN_PROGRESS", 101);
    send(activity, "CloudBackup", "IN_PROGRESS", 0);
    assertBar(activity, 200, R.string.os_and_app_updates_description);
    send(activity, "OSUpdater", "COMPLETE", 100);
    // Completing OSUpdater leaves AppUpdater, so its 70 gives 350 pixels.
    assertBar(activity, 350, R.string.os_and_app_updates_description);

    activity.findViewById(R.id.back_button).performClick();
    // Back reports RESULT_CANCELED as the latest code.
    assertEquals(Activity.RESULT_CANCELED, (int) mCodes.get(mCodes.size() - 1));
    assertTrue(activity.isFinishing());
  }

  @Test
  public void newDialogDescribesOsUpdateAlone() throws Exception {
    DeviceConfig.setProperty("oculus_shared_os_services",
        "oculus_update_before_shutdown_v2_enabled", "true", false);
    UpdateBeforeShutdownActivity activity = start("OSUpdater");
    send(activity, "OSUpdater", "IN_PROGRESS", 10);
    // With OSUpdater alone the description is the OS-only one, and 10 percent gives 50 pixels.
    assertBar(activity, 50, R.string.os_updates_description);
  }

  @Test
  public void gradientInflatedFromXmlTakesThemeColours() {
    Activity activity = start();
    // Three theme attributes given by raw id; each is read as a colour, or as black where the
    // theme has none.
    int[] attrs = {16844202, 16844203, 16844204};
    TypedArray themed = activity.getTheme().obtainStyledAttributes(attrs);
    int[] expected = new int[4];
    for (int i = 0; i < 3; i++) {
      expected[i] = themed.getColor(i, Color.BLACK);
    }
    // The drawable is expected to repeat its first colour as its fourth.
    expected[3] = expected[0];
    OCAnimatedGradientDrawable drawable = (OCAnimatedGradientDrawable)
        activity.getDrawable(R.drawable.preshutdown_progress_gradient);
    assertArrayEquals(expected, ReflectionHelpers.getField(drawable, "mColors"));
    // The corner radius comes from the drawable's XML, and the drawable reports itself running
    // once inflated.
    assertEquals(8, (int) ReflectionHelpers.getField(drawable, "mCornerRadius"));
    assertTrue(drawable.isRunning());
  }
}
