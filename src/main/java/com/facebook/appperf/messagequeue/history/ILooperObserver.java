package com.facebook.appperf.messagequeue.history;

/**
 * Told of each message's start and end, on the processor's thread, after the looper has moved on.
 */
public interface ILooperObserver {
  void messageStartAsync(LooperItem item);
  void messageEndAsync(LooperItem item);
}
