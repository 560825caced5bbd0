// Stand-in for the headset OS's looper hook: it hands the observer on to the framework's own hook
// and passes on only the messages that the main looper dispatches.
package com.lorletix.os;

import android.os.Looper;
import android.os.Message;

public final class OculusLooper {
  private OculusLooper() {}

  /** Told of each message that the main looper dispatches, on the main thread. */
  public interface MainThreadObserver {
    Object messageDispatchStarting();

    void messageDispatched(Object token, Message msg);

    void dispatchingThrewException(Object token, Message msg, Exception exception);
  }

  public static void setMainThreadObserver(final MainThreadObserver observer) {
    Looper.setObserver(observer == null ? null : new Looper.Observer() {
      @Override
      public Object messageDispatchStarting() {
        return isMainThread() ? observer.messageDispatchStarting() : null;
      }

      @Override
      public void messageDispatched(Object token, Message msg) {
        if (isMainThread()) {
          observer.messageDispatched(token, msg);
        }
      }

      @Override
      public void dispatchingThrewException(Object token, Message msg, Exception exception) {
        if (isMainThread()) {
          observer.dispatchingThrewException(token, msg, exception);
        }
      }
    });
  }

  private static boolean isMainThread() {
    return Looper.myLooper() == Looper.getMainLooper();
  }
}
