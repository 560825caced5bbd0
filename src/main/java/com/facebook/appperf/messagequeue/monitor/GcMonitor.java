/*
 * Copies garbage-collection counts and times from the shared collector into a monitor record at
 * each capture; update does nothing.
 */
package com.facebook.appperf.messagequeue.monitor;

import com.facebook.appperf.messagequeue.collector.GcCollector;

public class GcMonitor implements IExecutionMonitor {

  private static final boolean SUPPORT_GC_MONITOR = true;
  private final GcCollector mGcCollector;

  public GcMonitor() {
    mGcCollector = SUPPORT_GC_MONITOR ? GcCollector.getInstance() : null;
  }

  @Override
  public String getName() {
    return "gc";
  }

  @Override
  public void update() {
  }

  @Override
  public void capture(StackTraceElement[] stackTraces, MonitorRecord record) {
    if (mGcCollector == null) {
      return;
    }
    // The collector is refreshed first, so the fields read below reflect this capture and not an
    // earlier one.
    mGcCollector.update();
    record.mGcCount = mGcCollector.relGcCount;
    record.mGcTime = mGcCollector.relGcTime;
    record.mBlockingGcCount = mGcCollector.relBlockingGcCount;
    record.mBlockingGcTime = mGcCollector.relBlockingGcTime;
    record.mGcMonitorInterval = mGcCollector.relInterval;
  }
}
