/*
 * Hands each looper item to its observers on a dedicated background thread that blocks while
 * waiting for work. Items go onto an unbounded blocking queue from any thread. start posts a
 * single run, and run never returns, so that thread's looper does nothing else.
 */
package com.facebook.appperf.messagequeue.history.processor;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import com.facebook.appperf.messagequeue.history.ILooperObserver;
import com.facebook.appperf.messagequeue.history.ILooperProcessor;
import com.facebook.appperf.messagequeue.history.LooperItem;
import com.facebook.infer.annotation.Assertions;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class BlockProcessor extends BaseProcessor implements ILooperProcessor, Runnable {

  private final BlockingQueue<LooperItem> mQueue = new LinkedBlockingQueue<>();
  private HandlerThread mThread;
  private Handler mHandler;

  public BlockProcessor(ILooperObserver[] observers) {
    super(observers);
    mThread = new HandlerThread("MQD-BlockProcessor", Process.THREAD_PRIORITY_BACKGROUND);
    mThread.start();
    mHandler = new Handler(Assertions.assumeNotNull(mThread.getLooper()));
  }

  @Override
  public void start() {
    mHandler.post(this);
  }

  @Override
  public void process(LooperItem item) {
    // The queue is unbounded, so put never waits for space.
    try {
      mQueue.put(item);
    } catch (InterruptedException e) {
    }
  }

  @Override
  public void run() {
    // An interrupt while waiting is swallowed and the wait starts again.
    while (true) {
      LooperItem item;
      try {
        item = mQueue.take();
      } catch (InterruptedException e) {
        item = null;
      }
      if (item == null) {
        continue;
      }
      handleLooperItem(item);
    }
  }
}
