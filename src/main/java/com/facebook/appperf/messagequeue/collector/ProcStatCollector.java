package com.facebook.appperf.messagequeue.collector;

/**
 * CPU and IO-wait time of the process (/proc/self/stat) or of one of its threads
 * (/proc/self/task/<tid>/stat).
 */
public class ProcStatCollector extends StatFileCollector {

  /** USER_HZ is 100 on Android, so one clock tick is 10 ms. */
  private static final long MS_PER_TICK = 10;

  public ProcStatCollector() {
    super("/proc/self/stat");
  }

  public ProcStatCollector(int tid) {
    super("/proc/self/task/" + tid + "/stat");
  }

  /** utime + stime and delayacct_blkio_ticks, fields 14, 15 and 42 of the stat line. */
  @Override
  long[] parse(String line) {
    // The command name in field 2 may hold spaces, so the fields are counted from its ')'; the
    // first field after it is field 3.
    final String[] fields = line.substring(line.lastIndexOf(')') + 2).split(" ");
    return new long[] {
      (Long.parseLong(fields[11]) + Long.parseLong(fields[12])) * MS_PER_TICK,
      Long.parseLong(fields[39]) * MS_PER_TICK
    };
  }
}
