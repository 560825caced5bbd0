package com.facebook.appperf.messagequeue.history;

/**
 * Told of each message's start and end on the processor's thread, not the looper's, so a phase
 * may come while the message still runs or after the looper has moved on.
 */
public interface ILooperObserver {
  void messageStartAsync(LooperItem item);
  void messageEndAsync(LooperItem item);
}
