package com.lorletix.messagequeue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.facebook.appperf.messagequeue.collector.CollectorsTest;
import com.facebook.appperf.messagequeue.common.MessageExecutor;
import com.facebook.appperf.messagequeue.history.LooperHistoryCollector;
import com.facebook.appperf.messagequeue.history.LooperItem;
import com.facebook.appperf.messagequeue.monitor.MonitorRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The main looper runs for real in this mode, so it calls its Printer and Looper's observer. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class MessageQueueDoctorTest {

  @Test
  public void appStartRecordsEachMainLooperMessageWithItsCpuInAnrHistory() throws Exception {
    final Looper background = MessageExecutor.getInstance().getBackgroundLooper();
    final CountDownLatch ran = new CountDownLatch(1);
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        // The message's start went to the background looper before this ran; once that looper
        // has handled what came before this latch, the baseline is taken, however loaded the
        // machine is.
        final CountDownLatch started = new CountDownLatch(1);
        new Handler(background).post(started::countDown);
        try {
          started.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
          throw new AssertionError(e);
        }
        CollectorsTest.burnCpu();
        ran.countDown();
      }

      @Override
      public String toString() {
        return "mqd-probe";
      }
    });
    assertTrue(ran.await(10, TimeUnit.SECONDS));
    shadowOf(Looper.getMainLooper()).idle();
    shadowOf(background).idle();

    List<Pair<LooperItem, MonitorRecord>> probes = new ArrayList<>();
    for (Pair<LooperItem, MonitorRecord> entry : LooperHistoryCollector.getInstance()
        .getHistory("anr_looper_history").getHistory()) {
      if (entry.first.description.contains("mqd-probe")) {
        probes.add(entry);
      }
    }
    assertEquals(1, probes.size());
    LooperItem item = probes.get(0).first;
    MonitorRecord record = probes.get(0).second;
    assertTrue(item.endTime >= item.startTime && item.startTime > 0);
    assertTrue(record.mTotalMemory > 0 && record.mMaxMemory >= record.mTotalMemory);
    assertTrue(record.mThreadSchedStat != null);
    // The baseline was taken while the message ran, so the record holds its CPU time.
    assertTrue(record.mProcCpuUsage.cpuTime >= 100);
  }
}
