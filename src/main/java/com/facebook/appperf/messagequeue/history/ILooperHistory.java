package com.facebook.appperf.messagequeue.history;

import android.util.Pair;

import com.facebook.appperf.messagequeue.monitor.MonitorRecord;

import java.util.List;

/**
 * An observer that keeps the most recent messages, each with the record that its monitors filled.
 */
public interface ILooperHistory extends ILooperObserver {
  String getName();
  /** The kept messages, oldest first. */
  List<Pair<LooperItem, MonitorRecord>> getHistory();
}
