/*
 * Records the runtime's total, free and maximum heap memory into a monitor record at each capture,
 * with nothing to refresh between captures.
 */
package com.facebook.appperf.messagequeue.monitor;

public class JavaHeapMonitor implements IExecutionMonitor {

  @Override
  public String getName() {
    return "heap";
  }

  @Override
  public void update() {
  }

  @Override
  public void capture(StackTraceElement[] stackTraces, MonitorRecord record) {
    record.mTotalMemory = Runtime.getRuntime().totalMemory();
    record.mFreeMemory = Runtime.getRuntime().freeMemory();
    record.mMaxMemory = Runtime.getRuntime().maxMemory();
  }
}
