package com.lorletix.messagequeue;

import com.facebook.appperf.messagequeue.history.LooperHistoryCollectorConfig;

/**
 * The collector config of this app: each item goes to the histories as a message of its own on
 * the background looper, so a message's start reaches them while the message runs and the
 * monitors' baseline is taken before its work, not together with its end.
 */
public class OculusLooperHistoryCollectorConfig extends LooperHistoryCollectorConfig {

  @Override
  public int getProcessorType() {
    return PROCESSOR_HANDLER;
  }

  /** Not used by the handler processor. */
  @Override
  public long getBatchInterval() {
    return 1000L;
  }
}
