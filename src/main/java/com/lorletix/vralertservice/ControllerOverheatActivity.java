/*
 * Shows a controller overheat alert that a touch outside does not close, picks its message from
 * the optional "Event" extra, then closes itself after ten seconds through a countdown timer.
 */
package com.lorletix.vralertservice;

import android.os.Bundle;
import android.os.CountDownTimer;

import com.android.internal.app.AlertActivity;

public class ControllerOverheatActivity extends AlertActivity {
  /**
   * Starts empty so the contains check below works when the extra is missing, which selects the
   * general warning.
   */
  private String mEvent = "";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setFinishOnTouchOutside(false);

    Bundle dataBundle = getIntent().getExtras();
    if (dataBundle != null) {
      if (dataBundle.getString("Event") != null) {
        mEvent = dataBundle.getString("Event");
      }
    }

    mAlert.setTitle(getResources().getString(R.string.system_alert));
    mAlertParams.mIconAttrId = android.R.attr.alertDialogIcon;

    if (mEvent.contains("battery")) {
      mAlert.setMessage(getResources().getString(R.string.controller_battery_temp_warning));
    } else {
      mAlert.setMessage(getResources().getString(R.string.controller_temp_warning));
    }
    setupAlert();

    // 10000 ms in total with 1000 ms ticks; only onFinish does anything, closing the alert after
    // 10 s.
    new CountDownTimer(10000, 1000) {
      @Override
      public void onTick(long millisUntilFinished) {
      }

      @Override
      public void onFinish() {
        ControllerOverheatActivity.this.finish();
      }
    }.start();
  }
}
