/*
 * Shows a headset power dialog offering sleep, power off, restart and cancel, sends the choice to
 * the caller through a RemoteCallback taken from the launching intent, and logs impressions and
 * clicks. onCreate installs the custom layout, reads the battery level from the sticky battery
 * broadcast and wires the buttons, and onResume draws the battery level again. The install updates
 * before power off switch and the power on to update switch are built only when the power options
 * panel is opened. Their state lives in fields that the power off handler reads. The overridden
 * finish() closes the dialog on the main thread, either at once or after a fixed delay.
 */
package com.lorletix.vralertservice;

import android.animation.ObjectAnimator;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteCallback;
import android.provider.DeviceConfig;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.android.internal.app.AlertActivity;
import com.lorletix.os.PreferencesManager;

import oculus.internal.lock.LockPatternUtilsCompat;

public class ShutdownConfirmActivity extends AlertActivity {
    /**
     * Pref store key holding an integer. A negative value counts as no stored choice, and the
     * dialog writes 1 or 0.
     */
    private static final String POWER_ON_TO_UPDATE_PREF_STORE_KEY = "maintenance_boot_user_enabled";
    private static final String UPDATE_BEFORE_SHUTDOWN_ENABLED_PREF_STORE_KEY = "update_before_shutdown_enabled";
    private static final String FIRST_TIME_NUX_COMPLETE_PREF_STORE_KEY = "first_time_nux_complete";
    /**
     * Delay applied by finish() after power off and restart.
     */
    private static final int DELAY_DISMISS_TIMEOUT_MS = 1000;
    private static final String EXTRA_CONFIRM_UPDATES = "com.lorletix.extra.CONFIRM_UPDATES";
    private static final String TAG = "ShutdownConfirm";

    /**
     * Taken from EXTRA_CONFIRM_UPDATES and needed, with setup complete, to show the update before
     * power off switch.
     */
    private boolean mConfirmUpdate = false;
    /**
     * Each button handler sets this just before finish(). True posts the close with no delay, and
     * false delays it by DELAY_DISMISS_TIMEOUT_MS.
     */
    private boolean mImmediateDismiss = true;
    /**
     * Current state of the power on to update switch. It reaches the pref store only when the
     * switch was shown, or when the learn more link is used.
     */
    private boolean mPowerOnToUpdate = true;
    /**
     * Set only when the power options panel opens. Until then it stays false, so power off writes
     * nothing to the pref store.
     */
    private boolean mShowPowerToUpdateToggle = false;
    /**
     * Sent as EXTRA_KEY_EVENT on the legacy power off path, and still true there when the switch
     * was never shown.
     */
    private boolean mUpdateBeforeShutdown = true;
    /**
     * Checked only on the delayed path, so that a pending delayed close is not posted twice.
     */
    private boolean mHasBeenDismissed = false;
    private boolean mNuxComplete = false;
    /**
     * Bound to the main looper, so that both dismiss paths run super.finish() on the main thread.
     */
    private Handler mHandler;
    private RemoteCallback mCallback;
    private ProgressBar progressBar;
    private Resources mRes;
    private int mLevel;
    private Context mContext;
    private PreferencesManager mPref;
    /**
     * Set in onStart and read when the dismiss runnable runs, so the dwell time includes any
     * dismiss delay.
     */
    private long mImpressionTime;
    private ShutdownConfirmActivityLogger mLogger;

    public ShutdownConfirmActivity() {
        mHandler = new Handler(Looper.getMainLooper());
        mPref = new PreferencesManager();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getApplicationContext();
        mLogger = new ShutdownConfirmActivityLogger(mContext);
        final Intent intent = getIntent();
        final IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver returns the current sticky battery broadcast without keeping
        // any registration.
        final Intent batteryStatus = mContext.registerReceiver(null, filter, Context.RECEIVER_EXPORTED);

        // Read once here and then reused by both option switches.
        mNuxComplete = isNuxComplete();

        setFinishOnTouchOutside(false);
        mRes = getResources();
        mConfirmUpdate = intent.getBooleanExtra(EXTRA_CONFIRM_UPDATES, false);
        // Without a callback the dialog still works, but maybeSendResult delivers nothing to the
        // caller.
        mCallback = getIntent().getParcelableExtra(Intent.EXTRA_REMOTE_CALLBACK);
        if (mCallback == null) {
            Log.e(TAG, "Missing remote callback to deliver result");
        }
        // The custom layout is given to mAlert before setupAlert, and every findViewById call in
        // this class comes after these two steps.
        setupCustomDialogAttributes();
        setupAlert();
        mImmediateDismiss = true;

        // The battery level is drawn here and again in onResume, so the fill animation plays again
        // on each resume.
        setupBatteryIndicatorLayout(batteryStatus);
        setupButtonListeners();
    }

    protected void onStart() {
        super.onStart();

        // Start point of the dwell time that finish() reports.
        mImpressionTime = System.currentTimeMillis();
        mLogger.logShutdownConfirmActivityImpressionEvent();
    }

    @Override
    protected void onResume() {
        super.onResume();

        final IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Re-reads the sticky broadcast so the level is current when the dialog returns to the
        // foreground.
        final Intent batteryStatus = mContext.registerReceiver(null, filter);

        setupBatteryIndicatorLayout(batteryStatus);
    }

    @Override
    public void finish() {
        // Reports the dwell time, which the logger drops when it is under 700 ms, and then runs
        // the real finish.
        final Runnable dismissDialogRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Dismissing dialog");
                final long timeElapsed = System.currentTimeMillis() - mImpressionTime;
                mLogger.logShutdownConfirmActivityImpressionEvent(timeElapsed);
                ShutdownConfirmActivity.super.finish();
            }
        };

        if (mImmediateDismiss) {
            mHasBeenDismissed = true;
            Log.d(TAG, "Dismissing dialog with delay");
            // Posting with no delay lets the calling click handler return before the activity
            // actually finishes.
            mHandler.post(dismissDialogRunnable);

        } else {
            // Handles double dismissal
            if (!mHasBeenDismissed) {
                Log.i(TAG, "Dismiss was delayed to allow next dialog to display");
                mHasBeenDismissed = true;
                // Example: power off clicked 1500 ms after onStart closes the dialog at about 2500
                // ms and reports a dwell_time of about 2500.
                mHandler.postDelayed(dismissDialogRunnable, DELAY_DISMISS_TIMEOUT_MS);
            } else {
                // A second call while the delayed dismissal is pending changes nothing; the
                // dialog still closes when the delay ends.
                Log.d(TAG, "Double dialog dismiss was prevented");
            }
        }
    }

    private void setupCustomDialogAttributes() {
        final LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated with no parent, because setView attaches it to the dialog.
        final View customDialogView =
                inflater.inflate(R.layout.shutdown_confirmation_dialog_layout, null);

        mAlert.setTitle(getResources().getString(R.string.headset_power));
        mAlert.setView(customDialogView);
    }

    private void setupBatteryIndicatorLayout(final Intent batteryStatus) {
        // This is -1 when the broadcast carries no level extra, which falls in the critical colour
        // range below.
        mLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);

        final ProgressBar progress = findViewById(R.id.battery_level_headset);
        final TextView batteryPercentageText = findViewById(R.id.battery_percentage_text);

        Log.d(TAG, "Headset Progress: " + (progress != null ? "true" : "false"));
        Log.d(TAG,
                "batteryPercentageText: " + (batteryPercentageText == null ? "false" : "true"));

        // If either view is missing from the layout, the level is still stored but nothing is
        // drawn.
        if ((batteryPercentageText != null) && (progress != null)) {
            int batteryColorId;
            // Thresholds: 50 and up is healthy, 20 to 49 is warning and below 20 is critical. For
            // example, 35 and 20 both give warning, and 19 gives critical.
            if (mLevel >= 50) {
                batteryColorId = R.color.healthy_battery;
            } else if (mLevel < 20) {
                batteryColorId = R.color.critical_battery;
            } else {
                batteryColorId = R.color.warning_battery;
            }

            final int batteryColor = mRes.getColor(batteryColorId);
            final Drawable drawable = progress.getProgressDrawable();

            // The format string gets the level as its first argument and the remaining power label
            // as its second.
            batteryPercentageText.setText(String.format(mRes.getString(R.string.battery_percentage_format),
                    mLevel,
                    mRes.getString(R.string.remaining_power_left)));

            if (drawable != null) {
                drawable.setTint(batteryColor);
            } else {
                Log.w(TAG, "Progress drawable is null, skipping tint");
            }


            // Animates the bar's progress property from 0 up to the level, waiting 700 ms and then
            // running 450 ms with deceleration.
            final ObjectAnimator animation =
                    ObjectAnimator.ofInt(progress, "progress", 0, mLevel);
            animation.setDuration(450);
            animation.setStartDelay(700);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.start();
            // Puts the tinted drawable back on the bar.
            progress.setProgressDrawable(drawable);
        }
    }

    private void setupUpdateBeforePowerOffToggle() {
        final View updateBeforePowerOffView = findViewById(R.id.sca_update_layout);
        // The switch is shown only when the intent asked to confirm updates, setup is complete and
        // the v2 flag is off. With v2 on, power off reads the pref store and ignores this switch.
        if (mConfirmUpdate && mNuxComplete &&
            !DeviceConfig.getBoolean("oculus_shared_os_services",
                "oculus_update_before_shutdown_v2_enabled", false)) {
            updateBeforePowerOffView.setVisibility(View.VISIBLE);
            final Switch updateBeforePowerOffToggle = findViewById(R.id.sca_update_checkbox);
            // Starts from the field's current value, which is true by default.
            updateBeforePowerOffToggle.setChecked(mUpdateBeforeShutdown);
            updateBeforePowerOffToggle.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton button, boolean value) {
                        if (value) {
                            mLogger.logShutdownConfirmActivityButtonClick(
                                ShutdownConfirmActivityLogger
                                .INSTALL_APP_UPDATES_BEFORE_POWER_OFF_TOGGLE_ON_FROM_OPTIONS);
                        } else {
                            mLogger.logShutdownConfirmActivityButtonClick(
                                ShutdownConfirmActivityLogger
                                .INSTALL_APP_UPDATES_BEFORE_POWER_OFF_TOGGLE_OFF_FROM_OPTIONS);
                        }
                        // This only updates the field; the value leaves the dialog when power off
                        // is clicked.
                        mUpdateBeforeShutdown = value;
                    }
            });
        } else {
            updateBeforePowerOffView.setVisibility(View.GONE);
        }
    }

    /**
     * Each handler builds a result bundle, logs the click, picks the dismiss mode, sends the
     * bundle and then calls finish(). Sleep and power off both use RESULT_OK, restart uses
     * RESULT_FIRST_USER and cancel uses RESULT_CANCELED.
     */
    private void setupButtonListeners() {
        final Button sleepButton = findViewById(R.id.sleep_button);
        final Button powerOffButton = findViewById(R.id.power_off_button);
        final Button restartButton = findViewById(R.id.restart_button);
        final Button cancelButton = findViewById(R.id.cancel_button);
        final Button powerOptionsButton = findViewById(R.id.power_options_button);

        sleepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final Bundle b = new Bundle();
                b.putInt(Intent.EXTRA_RETURN_RESULT, RESULT_OK);
                // The SLEEP constant also serves as the bundle key that tells sleep apart from
                // power off, since both use RESULT_OK.
                b.putBoolean(ShutdownConfirmActivityLogger.SLEEP, true);
                mLogger.logShutdownConfirmActivityButtonClick(ShutdownConfirmActivityLogger.SLEEP);
                mImmediateDismiss = true;
                maybeSendResult(b);
                finish();
            }
        });

        powerOffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final Bundle b = new Bundle();
                b.putInt(Intent.EXTRA_RETURN_RESULT, RESULT_OK);

                // The stored choice is written only if the user was offered the switch; otherwise
                // the stored value is left as it is.
                if (mShowPowerToUpdateToggle) {
                    final int valToSet = mPowerOnToUpdate ? 1 : 0;
                    mPref.set(POWER_ON_TO_UPDATE_PREF_STORE_KEY, valToSet);
                }

                mLogger.logShutdownConfirmActivityButtonClick(
                    ShutdownConfirmActivityLogger.POWER_OFF_FROM_OPTIONS);

                if (DeviceConfig.getBoolean(
                    "oculus_shared_os_services",
                    "oculus_update_before_shutdown_v2_enabled", false)) {
                    // Update before shutdown V2 enabled. Only send pre-shutdown key event if
                    // the update before shutdown pref was read successfully and is enabled.
                    Pair<Boolean, Boolean> pref = mPref.getBoolean(
                        UPDATE_BEFORE_SHUTDOWN_ENABLED_PREF_STORE_KEY);
                    // A failed read leaves EXTRA_KEY_EVENT absent from the bundle rather than set
                    // to false.
                    if (pref.first && pref.second) {
                        b.putBoolean(Intent.EXTRA_KEY_EVENT, true);
                    }
                } else {
                    // Update before shutdown legacy path.
                    b.putBoolean(Intent.EXTRA_KEY_EVENT, mUpdateBeforeShutdown);
                }

                // Power off and restart delay the close by DELAY_DISMISS_TIMEOUT_MS, so that the
                // next dialog can appear first.
                mImmediateDismiss = false;
                maybeSendResult(b);
                finish();
            }
        });

        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final Bundle b = new Bundle();
                // RESULT_FIRST_USER is the only thing that tells the receiver this is a restart
                // rather than a power off.
                b.putInt(Intent.EXTRA_RETURN_RESULT, RESULT_FIRST_USER);
                mLogger.logShutdownConfirmActivityButtonClick(
                    ShutdownConfirmActivityLogger.RESTART_FROM_OPTIONS);
                mImmediateDismiss = false;
                maybeSendResult(b);
                finish();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Log.i(TAG, "Cancel button clicked");

                final Bundle b = new Bundle();
                b.putInt(Intent.EXTRA_RETURN_RESULT, RESULT_CANCELED);
                mLogger.logShutdownConfirmActivityButtonClick(
                    ShutdownConfirmActivityLogger.CANCEL);
                mImmediateDismiss = true;
                maybeSendResult(b);
                finish();
            }
        });

        // This button is optional in the layout. Without it, the options panel and both switches
        // are never set up.
        if (powerOptionsButton != null) {
            powerOptionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    Log.i(TAG, "Power options button clicked");
                    // The button hides itself, so the panel and its switches are built at most
                    // once.
                    powerOptionsButton.setVisibility(View.GONE);
                    final View powerOptionsLayout = findViewById(R.id.power_options_layout);
                    powerOptionsLayout.setVisibility(View.VISIBLE);
                    // The switches are configured only at this point; until then
                    // mShowPowerToUpdateToggle stays false.
                    setupUpdateBeforePowerOffToggle();
                    setupPowerToUpdateToggle();
                    mLogger.logShutdownConfirmActivityButtonClick(
                        ShutdownConfirmActivityLogger.POWER_OPTIONS_OPEN);
                }
            });
        }
    }

    /**
     * Decides whether to offer the power on to update switch, then wires the switch and its learn
     * more link.
     */
    private void setupPowerToUpdateToggle() {
        boolean manualPowerToUpdatePrefStoreValue;



        // Pair.first tells whether the read worked, and Pair.second holds the stored integer.
        final Pair<Boolean, Integer> powerToUpdatePrefStoreGetResult =
                mPref.getInteger(POWER_ON_TO_UPDATE_PREF_STORE_KEY);
        if (powerToUpdatePrefStoreGetResult.first) {
            // Any value of 0 or more counts as a stored choice. For example, -1 gives false, while
            // 0 or 1 gives true.
            manualPowerToUpdatePrefStoreValue =
                    !(powerToUpdatePrefStoreGetResult.second < 0);
        } else {
            Log.e(TAG, "Error reading from pref store, key = "
                    + POWER_ON_TO_UPDATE_PREF_STORE_KEY);
            // A failed read is treated as a stored choice, which hides the switch.
            manualPowerToUpdatePrefStoreValue = true;
        }
        final KeyguardManager keyguardManager =
                getSystemService(KeyguardManager.class);
        final boolean isDeviceLocked = keyguardManager.isKeyguardLocked();

        // Only offer the toggle while the user has not stored a value yet
        mShowPowerToUpdateToggle =
                DeviceConfig.getBoolean("oculus_shared_os_services",
                        "oculus_maintenance_boot_enabled", false) &&
                !manualPowerToUpdatePrefStoreValue && !isLockSet() && !isDeviceLocked && mNuxComplete;

        // Worked case: with the flag on, a stored value of -1, no password, PIN or pattern, the
        // keyguard unlocked and setup complete, the switch is shown. If any one of these fails, it
        // is hidden.
        final View powerToUpdateView = findViewById(R.id.power_to_update_layout);
        if (!mShowPowerToUpdateToggle) {
            powerToUpdateView.setVisibility(View.GONE);
            return;
        }

        powerToUpdateView.setVisibility(View.VISIBLE);

        final Switch powerOnToUpdateToggle = findViewById(R.id.power_to_update_checkbox);
        // Starts checked, because mPowerOnToUpdate defaults to true.
        powerOnToUpdateToggle.setChecked(mPowerOnToUpdate);
        powerOnToUpdateToggle.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean value) {
                    if (value) {
                        mLogger.logShutdownConfirmActivityButtonClick(
                            ShutdownConfirmActivityLogger
                                .AUTOMATICALLY_POWER_HEADSET_TO_UPDATE_TOGGLE_ON_FROM_OPTIONS);
                    } else {
                        mLogger.logShutdownConfirmActivityButtonClick(
                            ShutdownConfirmActivityLogger
                                .AUTOMATICALLY_POWER_HEADSET_TO_UPDATE_TOGGLE_OFF_FROM_OPTIONS);
                    }

                    if (button.getId() == R.id.power_to_update_checkbox) {
                        mPowerOnToUpdate = value;
                    }
                }
            });

        final TextView learnMoreLink = findViewById(R.id.power_to_update_hyperlink);
        learnMoreLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Saves the current switch state first, because this path closes the dialog
                    // without the power off handler ever running.
                    final int valToSet = mPowerOnToUpdate ? 1 : 0;
                    mPref.set(POWER_ON_TO_UPDATE_PREF_STORE_KEY, valToSet);

                    final Intent openSettings = new Intent();
                    // Starts the service by explicit component, with an extra asking it to show
                    // the software update settings.
                    openSettings.setComponent(new ComponentName(
                                "com.lorletix.preshutdowntaskservice",
                                "com.lorletix.preshutdowntaskservice.PreShutdownTaskService"));
                    openSettings.putExtra(
                            "com.lorletix.preshutdowntaskservice.showSoftwareUpdateSettings",
                            true);
                    mContext.startService(openSettings);

                    // Closes at once and sends no result through the callback.
                    mImmediateDismiss = true;
                    finish();
                }
        });

        if (shouldHideLearnMore()) {
            // The hide is posted to the link's message queue, so it runs after the current setup
            // pass.
            learnMoreLink.post(() ->
            {
                Log.d(TAG, "Hiding Learn More link " + shouldHideLearnMore());
                learnMoreLink.setVisibility(View.GONE);
            });
        }
    }
    /**
     * True when the current foreground user has a password, PIN or pattern lock.
     */
    private boolean isLockSet() {
        final int userId = ActivityManager.getCurrentUser();
        final LockPatternUtilsCompat lockPatternUtilsCompat = new LockPatternUtilsCompat(mContext);
        return lockPatternUtilsCompat.isLockPasswordEnabled(userId) ||
                lockPatternUtilsCompat.isLockPinEnabled(userId) ||
                lockPatternUtilsCompat.isLockPatternEnabled(userId);
    }

    private boolean isNuxComplete() {
        // Defaults to false, so a failed read counts as setup not complete and hides both option
        // switches.
        boolean nuxComplete = false;
        final Pair<Boolean, Boolean> nuxCompletePrefGetResult =
                mPref.getBoolean(FIRST_TIME_NUX_COMPLETE_PREF_STORE_KEY);
        if (nuxCompletePrefGetResult.first) {
            nuxComplete = nuxCompletePrefGetResult.second;
        } else {
            Log.e(TAG, "Error reading from pref store, key = "
                    + FIRST_TIME_NUX_COMPLETE_PREF_STORE_KEY);
        }

        return nuxComplete;
    }

    private boolean shouldHideLearnMore() {
        // Read from DeviceConfig on each call, and false when the flag is unset.
        return DeviceConfig.getBoolean(
            "hzos_system_sessionless",
            "shutdown_activity_hide_learn_more",
            /*default=*/ false);
    }

    private void maybeSendResult(final Bundle b) {
        // When no callback came with the intent, the result is dropped but the dialog still
        // closes.
        if (mCallback != null) {
            mCallback.sendResult(b);
        }
    }
}
