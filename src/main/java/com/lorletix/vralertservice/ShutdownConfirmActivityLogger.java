/*
 * Builds analytics events for the shutdown dialog and hands them to UnifiedTelemetryLogger. The
 * activity logs one impression at onStart, a dwell event when its dismiss runnable runs, and an
 * engagement event for each button press or switch change, with the caller's constant as
 * event_name. Every event that is reported gets the same surface, subsurface and component extras
 * from setDefaults.
 */
package com.lorletix.vralertservice;

import android.content.Context;
import android.util.Log;

import com.lorletix.os.AnalyticsEvent;
import com.lorletix.os.UnifiedTelemetryLogger;

public class ShutdownConfirmActivityLogger {
    private static final String TAG = "ShutdownConfirm";
    private static final String EVENT_TYPE_CLICK = "CLICK";
    private static final String EVENT_SURFACE = "DIALOG";
    private static final String EVENT_SUBSURFACE = "shutdown_confirm_activity";
    private static final String COMPONENT = "shutdown_confirmation_dialog";
    public static final String EVENT_NAME_IMPRESSIONED = "oculus_impressions_panel_impressioned";
    public static final String EVENT_NAME_IMPRESSION_VPVED = "oculus_impressions_panel_vpved";
    public static final String POWER_OFF = "POWER_OFF";
    public static final String RESTART = "RESTART";
    public static final String SLEEP = "SLEEP";
    public static final String AUTOMATICALLY_POWER_HEADSET_TO_UPDATE_TOGGLE_ON =
        "AUTOMATICALLY_POWER_HEADSET_TO_UPDATE_TOGGLE_ON";
    public static final String AUTOMATICALLY_POWER_HEADSET_TO_UPDATE_TOGGLE_OFF =
        "AUTOMATICALLY_POWER_HEADSET_TO_UPDATE_TOGGLE_OFF";
    public static final String INSTALL_APP_UPDATES_BEFORE_POWER_OFF_TOGGLE_ON =
        "INSTALL_APP_UPDATES_BEFORE_POWER_OFF_TOGGLE_ON";
    public static final String INSTALL_APP_UPDATES_BEFORE_POWER_OFF_TOGGLE_OFF =
        "INSTALL_APP_UPDATES_BEFORE_POWER_OFF_TOGGLE_OFF";
    public static final String CANCEL = "CANCEL";
    public static final String POWER_OFF_FROM_OPTIONS = "POWER_OFF_FROM_OPTIONS";
    public static final String RESTART_FROM_OPTIONS = "RESTART_FROM_OPTIONS";
    public static final String POWER_OPTIONS_OPEN = "POWER_OPTIONS_OPEN";
    public static final String AUTOMATICALLY_POWER_HEADSET_TO_UPDATE_TOGGLE_ON_FROM_OPTIONS =
        "AUTOMATICALLY_POWER_HEADSET_TO_UPDATE_TOGGLE_ON_FROM_OPTIONS";
    public static final String AUTOMATICALLY_POWER_HEADSET_TO_UPDATE_TOGGLE_OFF_FROM_OPTIONS =
        "AUTOMATICALLY_POWER_HEADSET_TO_UPDATE_TOGGLE_OFF_FROM_OPTIONS";
    public static final String INSTALL_APP_UPDATES_BEFORE_POWER_OFF_TOGGLE_ON_FROM_OPTIONS =
        "INSTALL_APP_UPDATES_BEFORE_POWER_OFF_TOGGLE_ON_FROM_OPTIONS";
    public static final String INSTALL_APP_UPDATES_BEFORE_POWER_OFF_TOGGLE_OFF_FROM_OPTIONS =
        "INSTALL_APP_UPDATES_BEFORE_POWER_OFF_TOGGLE_OFF_FROM_OPTIONS";
    private static final String EVENT_NAME_ENGAGEMENT = "oculus_engagement_events";
    /**
     * Minimum dwell, in milliseconds, for reporting a dwell event. It is also sent as that event's
     * duration extra.
     */
    private static final int VPV_DELAY = 700;

    private final UnifiedTelemetryLogger mUnifiedTelemetryLogger;
    public ShutdownConfirmActivityLogger(final Context context){
        mUnifiedTelemetryLogger = UnifiedTelemetryLogger.getInstance(context);
    }

    public void logShutdownConfirmActivityImpressionEvent(){
        final AnalyticsEvent event = new AnalyticsEvent(EVENT_NAME_IMPRESSIONED);
        setDefaults(event);
        Log.d(TAG, "Impression Event: " + EVENT_NAME_IMPRESSIONED);
        mUnifiedTelemetryLogger.reportEvent(event, true);
    }

    /**
     * Example: a dwellTime of 500 returns without reporting, while 1200 reports duration 700 and
     * dwell_time 1200.
     */
    public void logShutdownConfirmActivityImpressionEvent(final long dwellTime){
        final AnalyticsEvent event = new AnalyticsEvent(EVENT_NAME_IMPRESSION_VPVED);
        if (dwellTime < VPV_DELAY) {
            // Dismissing activity quickly, ignore logging and return early
            return;
        }
        setDefaults(event);
        event.setExtra("duration", VPV_DELAY);
        event.setExtra("dwell_time", dwellTime);
        Log.d(TAG, "Impression Event: " + EVENT_NAME_IMPRESSION_VPVED);
        mUnifiedTelemetryLogger.reportEvent(event, true);
    }

    public void logShutdownConfirmActivityButtonClick(final String buttonName){
        final AnalyticsEvent event = new AnalyticsEvent(EVENT_NAME_ENGAGEMENT);
        setDefaults(event);
        // Only this debug line joins the event name and the button; the reported event carries
        // them as separate extras.
        Log.d(TAG, "Click Event: " + EVENT_NAME_ENGAGEMENT + "_CLICK_" + buttonName);
        event.setExtra("event_type", EVENT_TYPE_CLICK);
        event.setExtra("event_name", buttonName);
        // Passes false here, where both impression methods pass true.
        mUnifiedTelemetryLogger.reportEvent(event, false);
    }

    /**
     * Every log method calls this before adding its own extras. The dwell method calls it only
     * after passing the 700 ms check.
     */
    protected void setDefaults(AnalyticsEvent event) {
        event.setExtra("surface", EVENT_SURFACE);
        event.setExtra("subsurface", EVENT_SUBSURFACE);
        event.setExtra("component", COMPONENT);
    }
}
