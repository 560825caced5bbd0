package com.facebook.appperf.messagequeue.history;

/**
 * Takes the items from the looper's thread and delivers them to the observers elsewhere.
 */
public interface ILooperProcessor {
  void start();
  void process(LooperItem item);
}
