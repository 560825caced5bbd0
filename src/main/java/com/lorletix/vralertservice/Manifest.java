/*
 * Holds the name string of the app's non-exported dynamic receiver permission.
 */
package com.lorletix.vralertservice;

public final class Manifest {
  public static final class permission {
    public static final String DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION =
        "com.lorletix.vralertservice.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
  }
}
