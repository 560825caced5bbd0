/*
 * Collects looper items from any thread into a lock-free queue and flushes them in batches on the
 * shared background looper. start posts the first flush, and each run reposts itself using the
 * interval current at that moment. The interval is the target given at construction while the app
 * is in the foreground, and one minute otherwise; app state callbacks switch between the two.
 */
package com.facebook.appperf.messagequeue.history.processor;

import android.os.Handler;

import com.facebook.appperf.messagequeue.common.AppStateTrigger;
import com.facebook.appperf.messagequeue.common.MessageExecutor;
import com.facebook.appperf.messagequeue.history.ILooperObserver;
import com.facebook.appperf.messagequeue.history.ILooperProcessor;
import com.facebook.appperf.messagequeue.history.LooperItem;
import com.facebook.infer.annotation.Assertions;

import java.util.concurrent.ConcurrentLinkedQueue;

public class BatchProcessor extends BaseProcessor
    implements ILooperProcessor, Runnable, AppStateTrigger.AppStateListener {

  private final long mTargetInterval;
  private final Handler mHandler;
  private final ConcurrentLinkedQueue<LooperItem> mQueue = new ConcurrentLinkedQueue<>();
  /**
   * This is the delay between flushes, chosen at construction and again at each change of app
   * state from whether the app is in the foreground.
   */
  private volatile long mInterval;

  public BatchProcessor(long interval, ILooperObserver[] observers) {
    super(observers);
    this.mTargetInterval = interval;
    mHandler = new Handler(Assertions.assumeNotNull(
          MessageExecutor.getInstance().getBackgroundLooper()));
    // In the background, batches are flushed only once a minute.
    mInterval = AppStateTrigger.getInstance().isInForeground() ?
        mTargetInterval : 60000L;
    AppStateTrigger.getInstance().register(this);
  }

  @Override
  public void onAppStateChanged(boolean isInForeground) {
    mInterval = isInForeground ? mTargetInterval : 60000L;
  }

  @Override
  public void start() {
    schedule();
  }

  @Override
  public void process(LooperItem item) {
    mQueue.add(item);
  }

  private void schedule() {
    mHandler.postDelayed(this, mInterval);
  }

  @Override
  public void run() {
    // Only the items present when the flush begins are drained. Items added during it wait for the
    // next flush, so a busy producer cannot keep this loop running.
    int size = mQueue.size();
    if (size == 0) {
      schedule();
      return;
    }

    while (size-- > 0) {
      LooperItem item = mQueue.poll();
      if (item != null) {
        handleLooperItem(item);
      }
    }

    schedule();
  }
}
