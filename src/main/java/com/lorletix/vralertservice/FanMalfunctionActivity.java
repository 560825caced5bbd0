/*
 * Shows a fan malfunction alert whose dismiss button stays hidden for its first ten seconds, so
 * the warning stays up at least that long.
 */
package com.lorletix.vralertservice;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import com.android.internal.app.AlertActivity;

public class FanMalfunctionActivity extends AlertActivity {

  private final Handler mHandler = new Handler();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setFinishOnTouchOutside(false);

    mAlert.setTitle(getResources().getString(R.string.system_alert));
    mAlert.setMessage(getResources().getString(R.string.fan_malfunction));
    mAlertParams.mIconAttrId = android.R.attr.alertDialogIcon;
    mAlertParams.mPositiveButtonText = getResources().getString(R.string.notification_dismiss);
    setupAlert();

    final Button button = mAlert.getButton(DialogInterface.BUTTON_POSITIVE);
    button.setVisibility(View.INVISIBLE);
    // 10 * 1000L is 10000 ms; INVISIBLE keeps the button's layout space, so the dialog does not
    // change size when the button appears.
    mHandler.postDelayed(() -> button.setVisibility(View.VISIBLE), 10 * 1000L);
  }
}
