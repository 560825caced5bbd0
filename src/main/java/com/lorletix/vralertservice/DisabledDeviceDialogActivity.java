/*
 * Shows a disabled-device alert with no button text set; a touch outside does not close it and
 * onBackPressed is empty, so the back key does nothing either.
 */
package com.lorletix.vralertservice;

import android.os.Bundle;

import com.android.internal.app.AlertActivity;

public class DisabledDeviceDialogActivity extends AlertActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setFinishOnTouchOutside(false);
    mAlert.setTitle(getResources().getString(R.string.disabled_device_title));
    mAlert.setMessage(getResources().getString(R.string.disabled_device_message));
    mAlertParams.mIconAttrId = android.R.attr.alertDialogIcon;
    setupAlert();
  }

  @Override
  public void onBackPressed() {}
}
