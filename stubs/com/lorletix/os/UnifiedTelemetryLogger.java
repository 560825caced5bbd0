// Stand-in for the headset OS's telemetry service: it writes each event that it gets, with its
// extras and the flag, to the log.
package com.lorletix.os;

import android.content.Context;
import android.util.Log;

public class UnifiedTelemetryLogger {
  private static final String TAG = "UnifiedTelemetryLogger";
  private static UnifiedTelemetryLogger sInstance;

  public static synchronized UnifiedTelemetryLogger getInstance(Context context) {
    if (sInstance == null) {
      sInstance = new UnifiedTelemetryLogger();
    }
    return sInstance;
  }

  public void reportEvent(AnalyticsEvent event, boolean flag) {
    Log.i(TAG, event + " " + flag);
  }
}
