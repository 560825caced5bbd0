package com.facebook.appperf.messagequeue.monitor;

import com.facebook.appperf.messagequeue.collector.CpuUsage;

/**
 * What the monitors measured over one message; each monitor fills its own fields.
 */
public class MonitorRecord {

  public interface Creator {
    MonitorRecord create();
  }

  private static final Creator CREATOR = MonitorRecord::new;

  /** ProcStatMonitor: the main thread, the process, and the main thread's scheduler times. */
  public CpuUsage mThreadCpuUsage;
  public CpuUsage mProcCpuUsage;
  public CpuUsage mThreadSchedStat;

  /** GcMonitor: the GC since the previous capture, null where the runtime gives no figure. */
  public Long mGcCount;
  public Long mGcTime;
  public Long mBlockingGcCount;
  public Long mBlockingGcTime;
  public long mGcMonitorInterval;

  /** JavaHeapMonitor, in bytes. */
  public long mTotalMemory;
  public long mFreeMemory;
  public long mMaxMemory;

  public static Creator getCreator() {
    return CREATOR;
  }
}
