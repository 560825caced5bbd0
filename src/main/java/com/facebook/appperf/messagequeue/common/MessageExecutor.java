package com.facebook.appperf.messagequeue.common;

import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

/**
 * One background thread, shared by the processors that need a looper.
 */
public class MessageExecutor {

  private static MessageExecutor sInstance;

  private final HandlerThread mThread;

  public static synchronized MessageExecutor getInstance() {
    if (sInstance == null) {
      sInstance = new MessageExecutor();
    }
    return sInstance;
  }

  private MessageExecutor() {
    mThread = new HandlerThread("MQD-Background", Process.THREAD_PRIORITY_BACKGROUND);
    mThread.start();
  }

  /** Null only if the thread has died. */
  public Looper getBackgroundLooper() {
    return mThread.getLooper();
  }
}
