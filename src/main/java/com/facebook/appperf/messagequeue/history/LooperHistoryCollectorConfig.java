package com.facebook.appperf.messagequeue.history;

/**
 * Which processor carries the items from the looper's thread to the histories.
 */
public abstract class LooperHistoryCollectorConfig {
  /** BatchProcessor: flushes a queue on the background looper every batch interval. */
  public static final int PROCESSOR_BATCH = 0;
  /** BlockProcessor: a thread of its own that waits for each item. */
  public static final int PROCESSOR_BLOCK = 1;
  /** HandlerProcessor: one message on the background looper for each item. */
  public static final int PROCESSOR_HANDLER = 2;

  public abstract int getProcessorType();
  /** The delay between flushes in the foreground, in ms; used by PROCESSOR_BATCH only. */
  public abstract long getBatchInterval();
}
