// Stand-in for the headset OS's telemetry event class: an event name and its extras.
package com.lorletix.os;

import java.util.LinkedHashMap;
import java.util.Map;

public class AnalyticsEvent {
  private final String mName;
  private final Map<String, Object> mExtras = new LinkedHashMap<>();

  public AnalyticsEvent(String name) {
    mName = name;
  }

  public AnalyticsEvent setExtra(String key, String value) {
    mExtras.put(key, value);
    return this;
  }

  public AnalyticsEvent setExtra(String key, long value) {
    mExtras.put(key, value);
    return this;
  }

  @Override
  public String toString() {
    return mName + " " + mExtras;
  }
}
