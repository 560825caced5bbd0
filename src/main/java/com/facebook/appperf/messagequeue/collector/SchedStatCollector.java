package com.facebook.appperf.messagequeue.collector;

/**
 * Run time and run-queue wait time of one thread, from /proc/self/task/<tid>/schedstat.
 */
public class SchedStatCollector extends StatFileCollector {

  private static final long NS_PER_MS = 1000000L;

  private volatile long mLastRunTime = -1;

  public SchedStatCollector(int tid) {
    super("/proc/self/task/" + tid + "/schedstat");
  }

  /** The thread's run time in ms at the last read, or -1 before any read succeeded. */
  public long getApproximateCpuTime() {
    return mLastRunTime;
  }

  @Override
  long[] parse(String line) {
    final String[] fields = line.split(" ");
    final long[] times = {
      Long.parseLong(fields[0]) / NS_PER_MS, Long.parseLong(fields[1]) / NS_PER_MS
    };
    mLastRunTime = times[0];
    return times;
  }
}
