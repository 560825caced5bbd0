/*
 * Checks the three collectors under Robolectric, with a shadow of Debug supplying the GC counters.
 * The stat collectors read real /proc files and must measure from a baseline that temporaryUpdate
 * leaves in place, and must report zero for a file that can't be read. The GC collector must
 * report per-counter differences and the elapsed interval.
 */
package com.facebook.appperf.messagequeue.collector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Debug;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CollectorsTest {

  /** The runtime's GC counters, which Robolectric doesn't give. */
  @Implements(Debug.class)
  public static class ShadowRuntimeStats {
    /**
     * Tests fill this map; a name absent from it reads as null, as when the runtime lacks that
     * counter.
     */
    static final Map<String, String> sStats = new HashMap<>();

    @Implementation
    protected static String getRuntimeStat(String name) {
      return sStats.get(name);
    }
  }

  private static long sSink;

  /** Uses 300 ms of this thread's CPU time, however busy the machine is. */
  public static void burnCpu() {
    ThreadMXBean bean = ManagementFactory.getThreadMXBean();
    long end = bean.getCurrentThreadCpuTime() + 300_000_000L;
    while (bean.getCurrentThreadCpuTime() < end) {
      // The sum goes into a static field, so the loop body has an effect that outlives it.
      sSink += System.nanoTime() % 7;
    }
  }

  @Test
  public void procStatMeasuresSinceBaselineWithoutMovingIt() {
    ProcStatCollector collector = new ProcStatCollector();
    collector.update();
    burnCpu();
    CpuUsage first = collector.temporaryUpdate();
    // The bound sits below the 300 ms burned, to leave a margin for the 10 ms tick granularity.
    assertTrue(first.cpuTime >= 200);
    assertTrue(collector.temporaryUpdate().cpuTime >= first.cpuTime);
    collector.update();
    // After update moves the baseline to now, the next reading covers only the few ms since then,
    // which falls below the first reading.
    assertTrue(collector.temporaryUpdate().cpuTime < first.cpuTime);

    // Integer.MAX_VALUE is above any Linux thread id, so the file can't be opened and read returns
    // null, which temporaryUpdate turns into zeros.
    CpuUsage missing = new ProcStatCollector(Integer.MAX_VALUE).temporaryUpdate();
    assertEquals(0, missing.cpuTime + missing.waitTime);
  }

  @Test
  public void schedStatMeasuresThisThread() throws Exception {
    // /proc/thread-self links to task/<tid> of the calling thread, so its last path part is this
    // thread's id.
    int tid = Integer.parseInt(
        Files.readSymbolicLink(Paths.get("/proc/thread-self")).getFileName().toString());
    SchedStatCollector collector = new SchedStatCollector(tid);
    assertEquals(-1, collector.getApproximateCpuTime());
    collector.update();
    burnCpu();
    CpuUsage used = collector.temporaryUpdate();
    assertTrue(used.cpuTime >= 200);
    // The parse inside temporaryUpdate also stores the absolute run time, which can't be less than
    // the run time since the baseline.
    assertTrue(collector.getApproximateCpuTime() >= used.cpuTime);
    assertEquals(0, new SchedStatCollector(Integer.MAX_VALUE).temporaryUpdate().cpuTime);
  }

  @Test
  @Config(shadows = ShadowRuntimeStats.class)
  public void gcGivesChangesSinceLastUpdate() {
    GcCollector collector = GcCollector.getInstance();
    ShadowRuntimeStats.sStats.clear();
    // The instance is shared, so clearing the map and updating makes every stored reading null,
    // whatever earlier readings were kept.
    collector.update();
    assertNull(collector.relGcCount);
    ShadowRuntimeStats.sStats.put("art.gc.gc-count", "10");
    ShadowRuntimeStats.sStats.put("art.gc.gc-time", "100");
    ShadowRuntimeStats.sStats.put("art.gc.blocking-gc-count", "1");
    ShadowRuntimeStats.sStats.put("art.gc.blocking-gc-time", "20");
    // This update only sets the baseline of 10, 100, 1 and 20; its deltas are still null because
    // the previous readings were null.
    collector.update();
    ShadowRuntimeStats.sStats.put("art.gc.gc-count", "13");
    ShadowRuntimeStats.sStats.put("art.gc.gc-time", "160");
    // Under Robolectric, sleep advances the uptime clock, so relInterval comes out as exactly
    // 5000.
    SystemClock.sleep(5000);
    collector.update();
    // 13 minus 10 gives 3 and 160 minus 100 gives 60; the blocking counters didn't change, so both
    // give 0.
    assertEquals(Long.valueOf(3), collector.relGcCount);
    assertEquals(Long.valueOf(60), collector.relGcTime);
    assertEquals(Long.valueOf(0), collector.relBlockingGcCount);
    assertEquals(Long.valueOf(0), collector.relBlockingGcTime);
    assertEquals(5000, collector.relInterval);
  }
}
