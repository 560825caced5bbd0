package com.lorletix.vralertservice;

import android.app.Dialog;

/**
 * Helper class that sets a dismiss override on a {@link Dialog}.
 */
class DialogDismissOverrider {
  /**
   * The runnable runs in place of the dialog's normal dismiss.
   */
  static final void overrideDismiss(final Dialog dialog, final Runnable dismissOverride) {
    dialog.setDismissOverride(dismissOverride);
  }
}
