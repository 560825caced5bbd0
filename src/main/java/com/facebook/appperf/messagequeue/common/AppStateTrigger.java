package com.facebook.appperf.messagequeue.common;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells whether the app is in the foreground, meaning one of its activities is started, and tells
 * the listeners when that changes.
 */
public class AppStateTrigger implements Application.ActivityLifecycleCallbacks {

  public interface AppStateListener {
    /** Called on the main thread when the app moves to the foreground or the background. */
    void onAppStateChanged(boolean isInForeground);
  }

  private static AppStateTrigger sInstance;

  private final List<AppStateListener> mListeners = new CopyOnWriteArrayList<>();
  /** Counted on the main thread, where the lifecycle callbacks come. */
  private int mStartedActivities;
  private volatile boolean mInForeground;

  public static synchronized AppStateTrigger getInstance() {
    if (sInstance == null) {
      sInstance = new AppStateTrigger();
      final Application application = ActivityThread.currentApplication();
      if (application != null) {
        application.registerActivityLifecycleCallbacks(sInstance);
      }
    }
    return sInstance;
  }

  public boolean isInForeground() {
    return mInForeground;
  }

  public void register(AppStateListener listener) {
    mListeners.add(listener);
  }

  @Override
  public void onActivityStarted(Activity activity) {
    if (mStartedActivities++ == 0) {
      setInForeground(true);
    }
  }

  @Override
  public void onActivityStopped(Activity activity) {
    if (mStartedActivities > 0 && --mStartedActivities == 0) {
      setInForeground(false);
    }
  }

  private void setInForeground(boolean inForeground) {
    mInForeground = inForeground;
    for (AppStateListener listener : mListeners) {
      listener.onAppStateChanged(inForeground);
    }
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

  @Override
  public void onActivityResumed(Activity activity) {}

  @Override
  public void onActivityPaused(Activity activity) {}

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

  @Override
  public void onActivityDestroyed(Activity activity) {}
}
