/*
 * Reads the runtime's four GC counters through Debug.getRuntimeStat. Each update publishes how
 * much each counter grew since the previous update, along with the uptime that passed. The first
 * baseline is taken when the shared instance is built at class load. Each update then computes the
 * rel fields from the stored readings and replaces those readings, all under the instance lock.
 */
package com.facebook.appperf.messagequeue.collector;

import android.os.Debug;
import android.os.SystemClock;

/**
 * The runtime's GC counters, as changes since the last update. A counter that the runtime doesn't
 * give reads as null.
 */
public class GcCollector {

  private static final GcCollector sInstance = new GcCollector();

  public Long relGcCount;
  public Long relGcTime;
  public Long relBlockingGcCount;
  public Long relBlockingGcTime;
  /** The time since the last update, in ms. */
  public long relInterval;

  private Long mGcCount = read("art.gc.gc-count");
  private Long mGcTime = read("art.gc.gc-time");
  private Long mBlockingGcCount = read("art.gc.blocking-gc-count");
  private Long mBlockingGcTime = read("art.gc.blocking-gc-time");
  private long mLastUpdate = SystemClock.uptimeMillis();

  public static GcCollector getInstance() {
    return sInstance;
  }

  public synchronized void update() {
    final long now = SystemClock.uptimeMillis();
    final Long gcCount = read("art.gc.gc-count");
    final Long gcTime = read("art.gc.gc-time");
    final Long blockingGcCount = read("art.gc.blocking-gc-count");
    final Long blockingGcTime = read("art.gc.blocking-gc-time");
    relGcCount = delta(gcCount, mGcCount);
    relGcTime = delta(gcTime, mGcTime);
    relBlockingGcCount = delta(blockingGcCount, mBlockingGcCount);
    relBlockingGcTime = delta(blockingGcTime, mBlockingGcTime);
    relInterval = now - mLastUpdate;
    mGcCount = gcCount;
    mGcTime = gcTime;
    mBlockingGcCount = blockingGcCount;
    mBlockingGcTime = blockingGcTime;
    mLastUpdate = now;
  }

  /**
   * A counter missing at either reading gives null rather than a guess; for example, 13 now and 10
   * before gives 3.
   */
  private static Long delta(Long current, Long last) {
    return current == null || last == null ? null : current - last;
  }

  private static Long read(String name) {
    final String value = Debug.getRuntimeStat(name);
    try {
      return value == null ? null : Long.valueOf(value);
    } catch (NumberFormatException e) {
      return null;
    }
  }
}
