package com.facebook.appperf.messagequeue.collector;

/**
 * Time used since a collector's baseline, in ms.
 */
public class CpuUsage {
  /** Time spent running on a CPU. */
  public final long cpuTime;
  /** Time spent waiting: for block IO in ProcStatCollector, for a CPU in SchedStatCollector. */
  public final long waitTime;

  CpuUsage(long cpuTime, long waitTime) {
    this.cpuTime = cpuTime;
    this.waitTime = waitTime;
  }
}
