/*
 * Wraps AlertActivity so that, after the base activity is created, a separate AlertDialog is built
 * on a context bound to the default display and shown as a keyguard dialog window; finish
 * dismisses that dialog before the activity closes.
 */
package com.lorletix.vralertservice;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;

import com.android.internal.app.AlertActivity;

/** Wrap the AlertActivity class in order to use it with a display context */
public class AlertActivityWrapper extends AlertActivity {
    AlertDialog dialog;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        DisplayManager displayManager =
          (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        Display primaryDisplay = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
        // Without a default display no dialog is made, so dialog stays null and finish skips the
        // dismiss.
        if (primaryDisplay == null) {
          return;
        }
        Context displayContext = createDisplayContext(primaryDisplay);
        dialog = new AlertDialog.Builder(displayContext).create();
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
        dialog.show();
    }

    @Override
    public void finish() {
        if (dialog != null) {
            dialog.dismiss();
        }
        super.finish();
    }
}
