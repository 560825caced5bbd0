/*
 * Lets a monitor refresh its state and write its readings into a record.
 */
package com.facebook.appperf.messagequeue.monitor;

public interface IExecutionMonitor {
  String getName();
  void update();
  void capture(StackTraceElement[] stackTraces, MonitorRecord record);
}
