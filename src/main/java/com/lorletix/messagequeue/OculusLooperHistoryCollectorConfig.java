package com.lorletix.messagequeue;

import com.facebook.appperf.messagequeue.history.LooperHistoryCollectorConfig;

/**
 * The collector config of this app: the items are flushed to the histories in batches, every
 * second while the app is in the foreground.
 */
public class OculusLooperHistoryCollectorConfig extends LooperHistoryCollectorConfig {

  @Override
  public int getProcessorType() {
    return PROCESSOR_BATCH;
  }

  @Override
  public long getBatchInterval() {
    return 1000L;
  }
}
