// Stand-in for the maker's annotation library, which is not taken from a registry here.
package com.facebook.infer.annotation;

public final class Assertions {
  private Assertions() {}

  /** Tells the analyzer that the value is not null, and hands it back unchanged. */
  public static <T> T assumeNotNull(T object) {
    return object;
  }
}
