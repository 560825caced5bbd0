/*
 * Keeps a bounded, oldest-first list of messages, each paired with a record that the monitors
 * fill. At a message's start every monitor updates its baseline. At its end a fresh record is
 * created, each monitor captures into it, and the pair is appended. The observer thread and
 * callers of getHistory share the deque, so both lock on it.
 */
package com.facebook.appperf.messagequeue.history;

import android.util.Pair;

import com.facebook.appperf.messagequeue.monitor.IExecutionMonitor;
import com.facebook.appperf.messagequeue.monitor.MonitorRecord;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public class LooperHistory implements ILooperHistory {

  private static final StackTraceElement[] NO_STACK_TRACE = new StackTraceElement[0];

  private final String mName;
  private final LooperHistoryConfig mConfig;
  private final List<IExecutionMonitor> mMonitors;
  private final MonitorRecord.Creator mCreator;
  private final ArrayDeque<Pair<LooperItem, MonitorRecord>> mHistory = new ArrayDeque<>();

  public LooperHistory(
      String name,
      LooperHistoryConfig config,
      List<IExecutionMonitor> monitors,
      MonitorRecord.Creator creator) {
    mName = name;
    mConfig = config;
    mMonitors = monitors;
    mCreator = creator;
  }

  @Override
  public String getName() {
    return mName;
  }

  /**
   * Each monitor takes its baseline, so the record made at the end covers this message.
   */
  @Override
  public void messageStartAsync(LooperItem item) {
    for (IExecutionMonitor monitor : mMonitors) {
      monitor.update();
    }
  }

  @Override
  public void messageEndAsync(LooperItem item) {
    final MonitorRecord record = mCreator.create();
    for (IExecutionMonitor monitor : mMonitors) {
      monitor.capture(NO_STACK_TRACE, record);
    }
    synchronized (mHistory) {
      // With a size of 2 and messages a, b and c, adding c drops a, which leaves b then c.
      if (mHistory.size() >= mConfig.getHistorySize()) {
        mHistory.pollFirst();
      }
      mHistory.addLast(Pair.create(item, record));
    }
  }

  @Override
  public List<Pair<LooperItem, MonitorRecord>> getHistory() {
    synchronized (mHistory) {
      // A copy is returned so callers can iterate while new messages arrive.
      return new ArrayList<>(mHistory);
    }
  }
}
