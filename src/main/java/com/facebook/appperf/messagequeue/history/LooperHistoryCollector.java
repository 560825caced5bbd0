package com.facebook.appperf.messagequeue.history;

import android.os.Looper;
import android.os.SystemClock;
import android.util.Printer;

import com.facebook.appperf.messagequeue.history.processor.BatchProcessor;
import com.facebook.appperf.messagequeue.history.processor.BlockProcessor;
import com.facebook.appperf.messagequeue.history.processor.HandlerProcessor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Turns the messages of the intercepted loopers into LooperItems and hands each to the processor,
 * which feeds the histories. There is one instance per process.
 */
public class LooperHistoryCollector {

  private static final String DISPATCHING = ">>>>> Dispatching";
  private static final String FINISHED = "<<<<< Finished";

  private static LooperHistoryCollector sInstance;

  private final ILooperProcessor mProcessor;
  private final ILooperHistory[] mHistories;
  private final Map<Looper, Interceptor> mInterceptors = new ConcurrentHashMap<>();

  /**
   * Makes the one instance on the first call and starts its processor; later calls return it.
   */
  public static synchronized LooperHistoryCollector createInstance(
      LooperHistoryCollectorConfig config, ILooperHistory[] histories) {
    if (sInstance == null) {
      sInstance = new LooperHistoryCollector(createProcessor(config, histories), histories);
    }
    return sInstance;
  }

  public static synchronized boolean hasLooperHistoryCollector() {
    return sInstance != null;
  }

  public static synchronized LooperHistoryCollector getInstance() {
    return sInstance;
  }

  private static ILooperProcessor createProcessor(
      LooperHistoryCollectorConfig config, ILooperObserver[] observers) {
    switch (config.getProcessorType()) {
      case LooperHistoryCollectorConfig.PROCESSOR_BLOCK:
        return new BlockProcessor(observers);
      case LooperHistoryCollectorConfig.PROCESSOR_HANDLER:
        return new HandlerProcessor(observers);
      default:
        return new BatchProcessor(config.getBatchInterval(), observers);
    }
  }

  private LooperHistoryCollector(ILooperProcessor processor, ILooperHistory[] histories) {
    mProcessor = processor;
    mHistories = histories;
    mProcessor.start();
  }

  /** Returns the history of that name, or null. */
  public ILooperHistory getHistory(String name) {
    for (ILooperHistory history : mHistories) {
      if (history.getName().equals(name)) {
        return history;
      }
    }
    return null;
  }

  /**
   * Installs the Printer whose dispatch lines mark each message's start and end on that looper.
   */
  public void startIntercepting(Looper looper, String name) {
    final Interceptor interceptor = new Interceptor(name);
    mInterceptors.put(looper, interceptor);
    looper.setMessageLogging(interceptor);
  }

  /**
   * For a hook other than the Printer, called on the looper's thread. A message that another hook
   * has already started stays one item, which only the hook that started it ends.
   */
  public void messageStart(Looper looper, Object source, String description) {
    final Interceptor interceptor = mInterceptors.get(looper);
    if (interceptor != null) {
      interceptor.start(source, description);
    }
  }

  public void messageEnd(Looper looper, Object source, String description) {
    final Interceptor interceptor = mInterceptors.get(looper);
    if (interceptor != null) {
      interceptor.end(source, description);
    }
  }

  /** The state of one looper; used only on that looper's thread. */
  private final class Interceptor implements Printer {
    private final String mName;
    private LooperItem mCurrent;
    private Object mOwner;

    private Interceptor(String name) {
      mName = name;
    }

    @Override
    public void println(String line) {
      if (line.startsWith(DISPATCHING)) {
        start(this, line);
      } else if (line.startsWith(FINISHED)) {
        end(this, null);
      }
    }

    private void start(Object source, String description) {
      if (mCurrent != null && mOwner != source) {
        return;
      }
      mCurrent = new LooperItem(mName, description);
      mOwner = source;
      mCurrent.startFlag = true;
      mProcessor.process(mCurrent);
    }

    private void end(Object source, String description) {
      if (mCurrent == null || mOwner != source) {
        return;
      }
      if (mCurrent.description == null) {
        mCurrent.description = description;
      }
      mCurrent.endTime = SystemClock.uptimeMillis();
      mCurrent.endFlag = true;
      mProcessor.process(mCurrent);
      mCurrent = null;
    }
  }
}
