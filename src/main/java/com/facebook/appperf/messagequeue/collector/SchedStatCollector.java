package com.facebook.appperf.messagequeue.collector;

/**
 * Run time and run-queue wait time of one thread, from /proc/self/task/<tid>/schedstat. A file
 * that can't be read counts as nothing used.
 */
public class SchedStatCollector {

  private static final long NS_PER_MS = 1000000L;

  private final String mPath;
  private long mRunTimeNs;
  private long mWaitTimeNs;
  private long mLastRunTimeNs = -1;

  public SchedStatCollector(int tid) {
    mPath = "/proc/self/task/" + tid + "/schedstat";
  }

  /** Takes the baseline. */
  public synchronized void update() {
    final long[] times = read();
    if (times != null) {
      mRunTimeNs = times[0];
      mWaitTimeNs = times[1];
    }
  }

  /** Returns the time used since the baseline, which stays where it is. */
  public synchronized CpuUsage temporaryUpdate() {
    final long[] times = read();
    if (times == null) {
      return new CpuUsage(0, 0);
    }
    return new CpuUsage(
        (times[0] - mRunTimeNs) / NS_PER_MS, (times[1] - mWaitTimeNs) / NS_PER_MS);
  }

  /** The thread's run time in ms at the last read, or -1 before any read succeeded. */
  public synchronized long getApproximateCpuTime() {
    return mLastRunTimeNs < 0 ? -1 : mLastRunTimeNs / NS_PER_MS;
  }

  private long[] read() {
    final String line = ProcStatCollector.readFirstLine(mPath);
    if (line == null) {
      return null;
    }
    final String[] fields = line.split(" ");
    try {
      final long[] times = {Long.parseLong(fields[0]), Long.parseLong(fields[1])};
      mLastRunTimeNs = times[0];
      return times;
    } catch (RuntimeException e) {
      return null;
    }
  }
}
