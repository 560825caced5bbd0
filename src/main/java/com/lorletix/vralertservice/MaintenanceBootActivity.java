/*
 * Asks the user about an update in progress and reports the choice through the ResultReceiver
 * passed in the launching intent. One listener handles both buttons and dismissal: each click
 * sends a result code, and any dismissal finishes the activity.
 */
package com.lorletix.vralertservice;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.android.internal.app.AlertActivity;

public class MaintenanceBootActivity extends AlertActivity {
  private static final String TAG = "MaintenanceBootActivity";

  private MaintenanceBootDialogListener mMaintenanceBootDialogListener;
  private String mTaskMode;
  private ResultReceiver mResultReceiver;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();
    // Null when the intent lacks the extra; clicks then send nothing, though dismissal still
    // finishes the activity.
    mResultReceiver = intent.getParcelableExtra(Intent.EXTRA_RESULT_RECEIVER);

    setFinishOnTouchOutside(false);
    mMaintenanceBootDialogListener = new MaintenanceBootDialogListener();
    mAlert.setTitle(getResources().getString(R.string.update_in_progress_title));
    mAlert.setMessage(getResources().getString(R.string.power_to_update_in_progress_message));
    mAlertParams.mNegativeButtonText = getResources().getString(android.R.string.no);
    mAlertParams.mNegativeButtonListener = mMaintenanceBootDialogListener;
    // Dismissal from any cause finishes the activity, so the activity does not outlive its dialog.
    mAlertParams.mOnDismissListener = mMaintenanceBootDialogListener;

    mAlertParams.mNeutralButtonText = getResources().getString(R.string.manage_in_settings);
    mAlertParams.mNeutralButtonListener = mMaintenanceBootDialogListener;
    setupAlert();
  }

  /**
   * Shared by both buttons and the dismiss event; it reads the enclosing activity's
   * mResultReceiver at click time.
   */
  public class MaintenanceBootDialogListener
      implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener {
    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
      if (mResultReceiver == null) {
        return;
      }

      // Codes sent: neutral (manage in settings) gives RESULT_FIRST_USER (1), negative gives
      // RESULT_CANCELED (0), and anything else gives RESULT_OK (-1).
      int resultCode = Activity.RESULT_OK;
      switch (which) {
        case DialogInterface.BUTTON_NEUTRAL:
          resultCode = Activity.RESULT_FIRST_USER;
          break;
        case DialogInterface.BUTTON_NEGATIVE:
          resultCode = Activity.RESULT_CANCELED;
          break;
      }
      // The bundle is null; the result code alone carries the choice.
      mResultReceiver.send(resultCode, null);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
      finish();
    }
  }
}
