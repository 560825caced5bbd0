package com.facebook.appperf.messagequeue.collector;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * A CPU time and a wait time read from a /proc file, measured from a baseline. A file that can't
 * be read counts as nothing used.
 */
abstract class StatFileCollector {

  private final String mPath;
  private long mCpuTime;
  private long mWaitTime;

  StatFileCollector(String path) {
    mPath = path;
  }

  /** Takes the baseline. */
  public synchronized void update() {
    final long[] times = read();
    if (times != null) {
      mCpuTime = times[0];
      mWaitTime = times[1];
    }
  }

  /** Returns the time used since the baseline, which stays where it is. */
  public synchronized CpuUsage temporaryUpdate() {
    final long[] times = read();
    if (times == null) {
      return new CpuUsage(0, 0);
    }
    return new CpuUsage(times[0] - mCpuTime, times[1] - mWaitTime);
  }

  /** The CPU and wait times in ms, from the file's first line, or null. */
  abstract long[] parse(String line);

  private long[] read() {
    try (BufferedReader reader = new BufferedReader(new FileReader(mPath))) {
      final String line = reader.readLine();
      return line == null ? null : parse(line);
    } catch (IOException | RuntimeException e) {
      return null;
    }
  }
}
