/*
 * Samples CPU statistics through three collectors, two of them built for this process's id, and
 * writes their readings into a monitor record. update advances every collector, while capture
 * stores what each one returns from temporaryUpdate. A single instance is created lazily on the
 * first call to getProcStatMonitor.
 */
package com.facebook.appperf.messagequeue.monitor;

import android.os.Process;

import com.facebook.appperf.messagequeue.collector.ProcStatCollector;
import com.facebook.appperf.messagequeue.collector.SchedStatCollector;

public class ProcStatMonitor implements IExecutionMonitor {

  private final ProcStatCollector mThreadProcStatCollector;
  private final ProcStatCollector mProcStatCollector;
  private final SchedStatCollector mThreadSchedStatCollector;
  private static ProcStatMonitor sProcStatMonitor;

  public static ProcStatMonitor getProcStatMonitor() {
    if (sProcStatMonitor == null) {
      sProcStatMonitor = new ProcStatMonitor();
    }
    return sProcStatMonitor;
  }

  private ProcStatMonitor() {
    mThreadProcStatCollector = new ProcStatCollector(Process.myPid());
    mProcStatCollector = new ProcStatCollector();
    mThreadSchedStatCollector = new SchedStatCollector(Process.myPid());
  }

  @Override
  public String getName() {
    return "procstat";
  }

  @Override
  public void update() {
    mThreadProcStatCollector.update();
    mProcStatCollector.update();
    mThreadSchedStatCollector.update();
  }

  @Override
  public void capture(StackTraceElement[] stackTraces, MonitorRecord record) {
    record.mThreadCpuUsage = mThreadProcStatCollector.temporaryUpdate();
    record.mProcCpuUsage = mProcStatCollector.temporaryUpdate();
    record.mThreadSchedStat = mThreadSchedStatCollector.temporaryUpdate();
  }

  /**
   * Returns -1 until getProcStatMonitor has created the instance, so a caller can tell that no
   * reading is available yet.
   */
  public static long getApproximateCpuTime() {
    if (sProcStatMonitor != null) {
      return sProcStatMonitor.mThreadSchedStatCollector.getApproximateCpuTime();
    } else {
      return -1;
    }
  }
}
