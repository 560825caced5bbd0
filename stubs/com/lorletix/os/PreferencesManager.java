// Stand-in for the headset OS's system-wide preference store: the values live in memory for the
// process and every instance shares them. A key never set reads as a failed read.
package com.lorletix.os;

import android.util.Pair;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PreferencesManager {
  private static final Map<String, Integer> sValues = new ConcurrentHashMap<>();

  public void set(String key, int value) {
    sValues.put(key, value);
  }

  /** first: whether the read succeeded; second: the value, a stored int other than 0 as true. */
  public Pair<Boolean, Boolean> getBoolean(String key) {
    final Integer value = sValues.get(key);
    return value == null ? Pair.create(false, null) : Pair.create(true, value != 0);
  }

  /** first: whether the read succeeded; second: the value. */
  public Pair<Boolean, Integer> getInteger(String key) {
    final Integer value = sValues.get(key);
    return Pair.create(value != null, value);
  }
}
