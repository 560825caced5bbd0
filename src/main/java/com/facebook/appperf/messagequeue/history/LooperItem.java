package com.facebook.appperf.messagequeue.history;

import android.os.SystemClock;

/**
 * One message dispatched by an intercepted looper. The looper's thread sets a flag and hands the
 * item to the processor once at the start and once at the end; the processor clears each flag
 * when it has delivered that phase.
 */
public class LooperItem {

  public volatile boolean startFlag;
  public volatile boolean endFlag;

  public final String looperName;
  /** The message's target, callback and what, as the looper describes it. */
  public volatile String description;
  /** Uptime in ms at the dispatch's start and end; the end stays 0 until the message ends. */
  public final long startTime;
  public volatile long endTime;

  LooperItem(String looperName, String description) {
    this.looperName = looperName;
    this.description = description;
    startTime = SystemClock.uptimeMillis();
  }
}
