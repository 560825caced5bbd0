package com.facebook.appperf.messagequeue.history;

/**
 * What a history monitors and how many messages it keeps.
 */
public abstract class LooperHistoryConfig {
  /** Off turns every monitor off, whatever the flags below say. */
  public abstract boolean isEnableExecutionMonitor();
  public abstract boolean isEnableCpuAndIoUsageMonitor();
  public abstract boolean isEnableGcMonitoring();
  /** The number of messages kept; older ones are dropped. */
  public abstract int getHistorySize();
}
