package com.lorletix.messagequeue;

import android.os.Looper;
import android.os.Message;

import com.facebook.appperf.messagequeue.history.LooperHistoryCollector;
import com.lorletix.os.OculusLooper;

/**
 * Hands the main thread's messages from the OS's looper hook to the collector. The collector's
 * Printer sees the same messages; the collector keeps each one a single item.
 */
public class OculusMessageObserverWrapper implements OculusLooper.MainThreadObserver {

  private final LooperHistoryCollector mCollector;

  public OculusMessageObserverWrapper(LooperHistoryCollector collector) {
    mCollector = collector;
  }

  @Override
  public Object messageDispatchStarting() {
    mCollector.messageStart(Looper.getMainLooper(), this, null);
    return null;
  }

  @Override
  public void messageDispatched(Object token, Message msg) {
    mCollector.messageEnd(Looper.getMainLooper(), this, msg.toString());
  }

  @Override
  public void dispatchingThrewException(Object token, Message msg, Exception exception) {
    mCollector.messageEnd(Looper.getMainLooper(), this, msg.toString());
  }
}
