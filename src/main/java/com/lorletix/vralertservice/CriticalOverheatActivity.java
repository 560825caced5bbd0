/*
 * Abstract base for the critical overheat alert: it shows a dialog with the critical temperature
 * message that a touch outside does not close, and starts CriticalOverheatService as the system
 * user so the ring plays alongside it.
 */
package com.lorletix.vralertservice;

import android.content.Intent;
import android.os.Bundle;
import android.os.UserHandle;

import com.android.internal.app.AlertActivity;

abstract class CriticalOverheatActivity extends AlertActivity {
  private static final String TAG = CriticalOverheatActivity.class.getSimpleName();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setFinishOnTouchOutside(false);

    mAlert.setTitle(getResources().getString(R.string.system_alert));
    mAlert.setMessage(getResources().getString(R.string.temp_critical));
    mAlertParams.mIconAttrId = android.R.attr.alertDialogIcon;
    setupAlert();

    startServiceAsUser(
        new Intent(getApplicationContext(), CriticalOverheatService.class), UserHandle.SYSTEM);
  }
}
