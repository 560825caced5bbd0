/*
 * Shows an external temperature warning with a single dismiss button that a touch outside does not
 * close; title, icon, message and button text are all set before setupAlert, which builds the
 * dialog from them.
 */
package com.lorletix.vralertservice;

import android.os.Bundle;

import com.android.internal.app.AlertActivity;

public class ExternalTempOverheatActivity extends AlertActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setFinishOnTouchOutside(false);

    mAlert.setTitle(getResources().getString(R.string.system_alert));
    mAlertParams.mIconAttrId = android.R.attr.alertDialogIcon;

    mAlert.setMessage(getResources().getString(R.string.external_temp_warning));
    mAlertParams.mPositiveButtonText = getResources().getString(R.string.notification_dismiss);
    setupAlert();
  }
}
