/*
 * Hands each looper item to its observers by sending it as a message to the shared background
 * looper, so observers run there in the order the items were sent. Nothing needs starting, because
 * the handler is ready once it is constructed.
 */
package com.facebook.appperf.messagequeue.history.processor;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.facebook.appperf.messagequeue.common.MessageExecutor;
import com.facebook.appperf.messagequeue.history.ILooperObserver;
import com.facebook.appperf.messagequeue.history.ILooperProcessor;
import com.facebook.appperf.messagequeue.history.LooperItem;
import com.facebook.infer.annotation.Assertions;

public class HandlerProcessor extends BaseProcessor implements ILooperProcessor {

  private final Handler mHandler;

  private final class LooperProcessHandler extends Handler {

    private LooperProcessHandler(Looper looper) {
      super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
      final Object obj = msg.obj;
      // A message with no item attached is dropped.
      if (obj == null) {
        return;
      }
      handleLooperItem((LooperItem)obj);
    }
  }

  public HandlerProcessor(ILooperObserver[] observers) {
    super(observers);
    mHandler = new LooperProcessHandler(Assertions.assumeNotNull(
          MessageExecutor.getInstance().getBackgroundLooper()));
  }

  @Override
  public void process(LooperItem item) {
    // Message.obtain takes a message from the platform pool instead of allocating a new one for
    // each item.
    Message msg = Message.obtain();
    msg.obj = item;
    mHandler.sendMessage(msg);
  }

  @Override
  public void start() {
  }
}
