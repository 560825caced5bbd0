/*
 * Hands a looper item to every observer, as the dispatch step that each processor subclass runs
 * once it has taken an item off its own queue.
 */
package com.facebook.appperf.messagequeue.history.processor;

import com.facebook.appperf.messagequeue.history.ILooperObserver;
import com.facebook.appperf.messagequeue.history.LooperItem;

abstract class BaseProcessor {

  private final ILooperObserver[] mObservers;

  BaseProcessor(ILooperObserver[] observers) {
    mObservers = observers;
  }

  protected void handleLooperItem(LooperItem item) {
    // Only one flag is handled per call, so if both are set only the start is reported here.
    if (item.startFlag) {
      for (ILooperObserver observer : mObservers) {
        observer.messageStartAsync(item);
      }
      item.startFlag = false;
    } else if (item.endFlag) {
      for (ILooperObserver observer : mObservers) {
        observer.messageEndAsync(item);
      }
      item.endFlag = false;
    }
  }
}
