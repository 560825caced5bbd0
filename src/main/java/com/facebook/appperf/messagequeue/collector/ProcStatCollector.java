package com.facebook.appperf.messagequeue.collector;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * CPU and IO-wait time of the process (/proc/self/stat) or of one of its threads
 * (/proc/self/task/<tid>/stat). A file that can't be read counts as nothing used.
 */
public class ProcStatCollector {

  /** USER_HZ is 100 on Android, so one clock tick is 10 ms. */
  private static final long MS_PER_TICK = 10;

  private final String mPath;
  private long mCpuTicks;
  private long mIoWaitTicks;

  public ProcStatCollector() {
    mPath = "/proc/self/stat";
  }

  public ProcStatCollector(int tid) {
    mPath = "/proc/self/task/" + tid + "/stat";
  }

  /** Takes the baseline. */
  public synchronized void update() {
    final long[] ticks = read();
    if (ticks != null) {
      mCpuTicks = ticks[0];
      mIoWaitTicks = ticks[1];
    }
  }

  /** Returns the time used since the baseline, which stays where it is. */
  public synchronized CpuUsage temporaryUpdate() {
    final long[] ticks = read();
    if (ticks == null) {
      return new CpuUsage(0, 0);
    }
    return new CpuUsage(
        (ticks[0] - mCpuTicks) * MS_PER_TICK, (ticks[1] - mIoWaitTicks) * MS_PER_TICK);
  }

  /**
   * utime + stime and delayacct_blkio_ticks, fields 14, 15 and 42 of the stat line, or null.
   */
  private long[] read() {
    final String line = readFirstLine(mPath);
    if (line == null) {
      return null;
    }
    // The command name in field 2 may hold spaces, so the fields are counted from its ')'; the
    // first field after it is field 3.
    final String[] fields = line.substring(line.lastIndexOf(')') + 2).split(" ");
    try {
      return new long[] {
        Long.parseLong(fields[11]) + Long.parseLong(fields[12]), Long.parseLong(fields[39])
      };
    } catch (RuntimeException e) {
      return null;
    }
  }

  static String readFirstLine(String path) {
    try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
      return reader.readLine();
    } catch (IOException e) {
      return null;
    }
  }
}
