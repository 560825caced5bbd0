/*
 * Checks the processors' delivery rules, the app-state tracking and the history's size bound,
 * driving the shared background looper by hand through Robolectric's shadow. Each observer call is
 * logged as "start x" or "end x" in mEvents, so a test can assert which phases arrived and in what
 * order. Items are built with chosen flags instead of coming from a looper.
 */
package com.facebook.appperf.messagequeue.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.facebook.appperf.messagequeue.common.AppStateTrigger;
import com.facebook.appperf.messagequeue.common.MessageExecutor;
import com.facebook.appperf.messagequeue.history.processor.BatchProcessor;
import com.facebook.appperf.messagequeue.history.processor.HandlerProcessor;
import com.facebook.appperf.messagequeue.monitor.MonitorRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProcessorsTest {
  private final List<String> mEvents = new ArrayList<>();
  private final ILooperObserver mObserver = new ILooperObserver() {
    @Override
    public void messageStartAsync(LooperItem item) {
      mEvents.add("start " + item.description);
    }

    @Override
    public void messageEndAsync(LooperItem item) {
      mEvents.add("end " + item.description);
    }
  };

  private static void idleBackground(long ms) {
    // Runs the background tasks that fall due within the next ms and advances that looper's clock;
    // 0 runs only the tasks already due.
    shadowOf(MessageExecutor.getInstance().getBackgroundLooper()).idleFor(Duration.ofMillis(ms));
  }

  /**
   * Setting the flags directly lets a test present any combination to a processor without a
   * collector.
   */
  private static LooperItem item(String description, boolean start, boolean end) {
    LooperItem item = new LooperItem("test", description);
    item.startFlag = start;
    item.endFlag = end;
    return item;
  }

  @Test
  public void eachCallDeliversOnePhase() {
    HandlerProcessor processor = new HandlerProcessor(new ILooperObserver[] {mObserver});
    LooperItem both = item("a", true, true);
    // One call with both flags set is expected to deliver only the start, clear startFlag and
    // leave endFlag set for a later call.
    processor.process(both);
    idleBackground(0);
    assertEquals(List.of("start a"), mEvents);
    assertFalse(both.startFlag);
    assertTrue(both.endFlag);
    processor.process(both);
    // With startFlag cleared, the second call delivers the end; the third is expected to deliver
    // nothing, since the log holds a single "end a".
    processor.process(both);
    idleBackground(0);
    assertEquals(List.of("start a", "end a"), mEvents);
  }

  @Test
  public void batchIntervalFollowsAppState() {
    BatchProcessor processor = new BatchProcessor(1000, new ILooperObserver[] {mObserver});
    // The foreground state is set before start, so the first flush comes 1000 ms later.
    processor.onAppStateChanged(true);
    processor.start();
    processor.process(item("a", true, false));
    idleBackground(1000);
    assertEquals(List.of("start a"), mEvents);
    processor.onAppStateChanged(false);
    processor.process(item("b", true, false));
    idleBackground(1000);
    processor.process(item("c", true, false));
    // Item b went out at 2000 ms with the flush scheduled while still in the foreground. That
    // flush rescheduled with the background interval, so c waits until 62000 ms, one ms after this
    // idle.
    idleBackground(59999);
    assertEquals(List.of("start a", "start b"), mEvents);
    idleBackground(1);
    assertEquals(List.of("start a", "start b", "start c"), mEvents);
  }

  @Test
  public void appStateFollowsStartedActivities() {
    // Clearing the singleton makes getInstance register a fresh trigger with this test's
    // application.
    ReflectionHelpers.setStaticField(AppStateTrigger.class, "sInstance", null);
    final List<Boolean> states = new ArrayList<>();
    AppStateTrigger trigger = AppStateTrigger.getInstance();
    trigger.register(states::add);
    // setup takes each activity through start, so the count goes from 0 to 2 and only the first
    // start reports true.
    ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
    ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
    assertTrue(trigger.isInForeground());
    // With one of two activities stopped the count is 1, so the app stays in the foreground and no
    // callback runs.
    first.stop();
    assertTrue(trigger.isInForeground());
    second.stop();
    assertFalse(trigger.isInForeground());
    // Two started activities produce one true and one false, not one of each per activity.
    assertEquals(List.of(true, false), states);
  }

  @Test
  public void historyKeepsMostRecentMessages() {
    LooperHistoryConfig config = new LooperHistoryConfig() {
      @Override public boolean isEnableExecutionMonitor() { return true; }
      @Override public boolean isEnableCpuAndIoUsageMonitor() { return true; }
      @Override public boolean isEnableGcMonitoring() { return true; }
      @Override public int getHistorySize() { return 2; }
    };
    LooperHistory history = new LooperHistory(
        "h", config, Collections.emptyList(), MonitorRecord.getCreator());
    for (String description : List.of("a", "b", "c")) {
      history.messageStartAsync(item(description, false, false));
      // A separate item per phase still works, because LooperHistory stores the item given to
      // messageEndAsync; with no monitors the records stay empty.
      history.messageEndAsync(item(description, false, false));
    }
    assertEquals(2, history.getHistory().size());
    // The oldest message, a, was dropped when c arrived.
    assertEquals("b", history.getHistory().get(0).first.description);
    assertEquals("c", history.getHistory().get(1).first.description);
  }
}
