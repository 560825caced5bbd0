package com.lorletix.messagequeue;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemProperties;
import android.util.Log;

import com.facebook.appperf.messagequeue.history.ILooperHistory;
import com.facebook.appperf.messagequeue.history.LooperHistory;
import com.facebook.appperf.messagequeue.history.LooperHistoryCollector;
import com.facebook.appperf.messagequeue.history.LooperHistoryConfig;
import com.facebook.appperf.messagequeue.monitor.GcMonitor;
import com.facebook.appperf.messagequeue.monitor.IExecutionMonitor;
import com.facebook.appperf.messagequeue.monitor.JavaHeapMonitor;
import com.facebook.appperf.messagequeue.monitor.MonitorRecord;
import com.facebook.appperf.messagequeue.monitor.ProcStatMonitor;
import com.lorletix.os.OculusLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * Initialization component for the Message Queue Monitoring system.
 */
@SuppressLint({
  "CatchGeneralException",
  "EmptyCatchBlock",
  "AvoidSubClassing",
  "BadMethodUse-java.lang.Thread.start",
  "LogMethodNoExceptionInCatch",
  "BadMethodUse-android.util.Log.e",
  "BadMethodUse-android.util.Log.i"
})
public class MessageQueueDoctorInitializer implements Runnable {

  /**
   * Controls if the initialization component has been attempted to be executed. This component will
   * only attempt to initialize once.
   */
  private static boolean sInitialized = false;

  private final Context mContext;
  private final OculusLooperHistoryConfig mConfig;

  /**
   * @param context Context used for the process name and the manifest check.
   */
  MessageQueueDoctorInitializer(final Context context) {
    // The default config leaves the enable decision to the manifest meta-data flag, which is read
    // only when run() asks for it.
    this(
        context,
        new OculusLooperHistoryConfig() {
          @Override
          public boolean isEnabled() {
            return isManifestEnabled(context);
          }
        });
  }

  protected MessageQueueDoctorInitializer(
      final Context context, final OculusLooperHistoryConfig config) {
    mContext = context;
    mConfig = config;

    // The process name is used only in log lines. The package name stands in when getProcessName()
    // returns null.
    mProcessName = Application.getProcessName();
    if (mProcessName == null) {
      mProcessName = context.getPackageName();
    }

    Log.i(TAG, "Initialized for: " + mProcessName);
  }

  private String mProcessName;
  private static final String TAG = "MessageQueueDoctorInitializer";

  // The checks run in this order: the once-only guard, the system-property off switch, the config,
  // then any existing collector. The guard is set before the later checks, so a run that stops at
  // any of them still uses up the single attempt.
  @Override
  public void run() {
    // Make sure we only initialize once!
    if (sInitialized) {
      Log.i(TAG, "Is already initialized for: " + mProcessName);
      return;
    }

    // Prevent from running again
    sInitialized = true;

    /*
     * Ops switch
     */
    if (SystemProperties.getBoolean("debug.oculus.mqd.off", false)) {
      Log.i(TAG, "Is OFF for: " + mProcessName);
      return;
    }

    /*
     * The config decides if Message Queue Monitoring is enabled.
     */
    if (!mConfig.isEnabled()) {
      Log.i(TAG, "Is NOT Enabled for: " + mProcessName);
      return;
    }

    /*
     * If Message Queue Monitoring has already been enabled we won't attempt to initialize again.
     */
    if (LooperHistoryCollector.hasLooperHistoryCollector()) {
      Log.i(TAG, "Already enabled for: " + mProcessName);
      return;
    }

    // If registering the observer fails, the failure is only logged. The collector still
    // intercepts the main looper below.
    Log.i(TAG, "Is Enabled for: " + mProcessName);

    /*
     * Register with {@link com.lorletix.os.OculusLooper} to observe main thread messages. A failure
     * to register is logged and ignored.
     */
    final LooperHistoryCollector collector = getLooperHistoryCollector(mConfig);
    try {
      OculusLooper.setMainThreadObserver(new OculusMessageObserverWrapper(collector));
    } catch (Throwable t) {
      Log.e(TAG, "Can't register looper listener for: " + mProcessName);
    }

    collector.startIntercepting(Looper.getMainLooper(), "oculus");

    Log.i(TAG, "Registered with Looper Listener for: " + mProcessName);
  }

  /** Runs initialization on a new thread when called from the main thread. */
  protected final void init() {
    // In an Android process the main thread's tid equals the pid. A call from the main thread
    // therefore moves the manifest lookup and setup to a new thread.
    if (android.os.Process.myPid() == android.os.Process.myTid()) {
      new Thread(this).start();
    } else {
      run();
    }
  }

  /**
   * Helper method to check if the {@link MessageQueueDoctorInitializer} is enabled in the
   * application's manifest meta-data.
   *
   * @param context App's context to use when looking up the manifest meta-data value
   * @return true, if it is enabled based on manifest value
   */
  public static boolean isManifestEnabled(final Context context) {
    // Any missing piece reads as disabled: no package manager, no app info, no meta-data, or a
    // failed lookup.
    PackageManager pm = context.getPackageManager();
    if (pm == null) {
      return false;
    }

    ApplicationInfo appInfo;
    try {
      appInfo =
          pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
      if (appInfo == null) {
        return false;
      }
    } catch (Throwable t) {
      return false;
    }

    Bundle metaData = appInfo.metaData;
    if (metaData == null) {
      return false;
    }

    // An absent key counts as disabled.
    return metaData.getBoolean("com.lorletix.messagequeue.doctor", false);
  }

  // Returns an empty list whenever execution monitoring is off, whatever the per-monitor flags
  // say. GC monitoring adds two monitors, GcMonitor and JavaHeapMonitor.
  protected List<IExecutionMonitor> generateMonitors(final LooperHistoryConfig config) {
    final List<IExecutionMonitor> monitors = new ArrayList<IExecutionMonitor>();
    if (!config.isEnableExecutionMonitor()) {
      return monitors;
    }

    if (config.isEnableCpuAndIoUsageMonitor()) {
      monitors.add(ProcStatMonitor.getProcStatMonitor());
    }

    if (config.isEnableGcMonitoring()) {
      monitors.add(new GcMonitor());
      monitors.add(new JavaHeapMonitor());
    }

    return monitors;
  }

  /**
   * Provides the MonitorRecord creator used by this initializer.
   *
   * @return creator implementation that creates MonitorRecord
   */
  protected MonitorRecord.Creator getMonitorCreator() {
    return MonitorRecord.getCreator();
  }

  // Builds the collector around one history that carries the monitors from generateMonitors(). The
  // array is sized from the list, so more histories need no other change here.
  private LooperHistoryCollector getLooperHistoryCollector(final LooperHistoryConfig config) {
    List<ILooperHistory> histories = new ArrayList<ILooperHistory>();

    histories.add(
        new LooperHistory(
            "anr_looper_history", config, generateMonitors(config), getMonitorCreator()));

    ILooperHistory[] historyArray = new ILooperHistory[histories.size()];
    histories.toArray(historyArray);
    return LooperHistoryCollector.createInstance(
        new OculusLooperHistoryCollectorConfig(), historyArray);
  }
}
