package com.lorletix.messagequeue;

import com.facebook.appperf.messagequeue.history.LooperHistoryConfig;

/**
 * The history config of this app: every monitor on, the last 100 messages kept. Whether the
 * monitoring runs at all is left to the subclass.
 */
public abstract class OculusLooperHistoryConfig extends LooperHistoryConfig {

  public abstract boolean isEnabled();

  @Override
  public boolean isEnableExecutionMonitor() {
    return true;
  }

  @Override
  public boolean isEnableCpuAndIoUsageMonitor() {
    return true;
  }

  @Override
  public boolean isEnableGcMonitoring() {
    return true;
  }

  @Override
  public int getHistorySize() {
    return 100;
  }
}
