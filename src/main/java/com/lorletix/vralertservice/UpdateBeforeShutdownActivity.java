/*
 * Shows a pre-shutdown update dialog and reports the user's choices to the caller through the
 * ResultReceiver passed in the launching intent. A DeviceConfig flag picks one of two layouts. In
 * the newer layout, two maps hold each named task's state and percent. The caller gets a Messenger
 * that posts onto a background HandlerThread, and each progress message updates the maps and then
 * redraws the bar width and description on the UI thread. In the older layout, the dialog shows a
 * fixed title and message, an animated bar and a No button. onCreate must build the maps and views
 * before the Messenger is handed out, because the message path reads both.
 */
package com.lorletix.vralertservice;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.ResultReceiver;
import android.provider.DeviceConfig;
import android.util.Log;
import android.util.Slog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.app.AlertActivity;
import com.lorletix.vralertservice.components.OCAnimatedGradientDrawable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Dialog activity for showing and receiving user actions for the Update before shutdown dialog.
 * User actions are communicated via the ResultReceiver the dialog receives.
 */
public class UpdateBeforeShutdownActivity extends AlertActivity {
    private static final String TAG = "UpdateBeforeShutdownActivity";
    private ResultReceiver mResultReceiver;
    private UpdateBeforeShutdownDialogListener mUpdateBeforeShutdownDialogListener;

    // Dialog frontend update params
    private Handler mHandler;
    private View mProgressBar;
    private TextView mTimeRemainingTextView;
    private TextView mTaskDescriptionTextView;
    private static final String PROGRESS_MESSENGER_KEY = "progress_messenger";
    /**
     * Maps a task name to its state. Keys are added only in onCreate from the intent's task list,
     * and the only values ever stored are IN_PROGRESS and COMPLETE.
     */
    private HashMap<String, String> mTaskStateMap;
    /**
     * Maps a task name to a one-element list whose index 0 holds the task's latest percent (0 to
     * 100). Every task starts at 0.
     */
    private HashMap<String, List<Integer>> mTaskProgressMap;
    private static final String TASK_STATE_KEY = "task_state";
    private static final String TASK_NAME_KEY = "task_name";
    private static final String TASK_NAMES_ARRAY_KEY = "task_names_array";
    private static final String PERCENT_COMPLETE_KEY = "percent_complete";
    private static final int UPDATE_DIALOG_MSG_ID = 0;
    private static final String STATE_IN_PROGRESS = "IN_PROGRESS";
    private static final String STATE_CANCELLED = "CANCELLED";
    private static final String STATE_COMPLETE = "COMPLETE";
    /**
     * Layout width of the bar, read once before any update changes it; updateDialog treats it as
     * 100%.
     */
    private int mProgressBarMaxWidth;
    private static final String ACTION_PRESHUTDOWN_DIALOG_UPDATE =
            "com.lorletix.preshutdown.DIALOG_UPDATE";
    /**
     * Set once in onCreate. It chooses the layout and also changes what onClick reports.
     */
    private boolean mDialogUpdateEnabled;

    public class UpdateBeforeShutdownDialogListener
            implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener {
        /**
         * In the newer layout, every button sends RESULT_OK, including the negative "cancel and
         * power off" button. In the older layout, the negative button sends RESULT_CANCELED and
         * any other button sends RESULT_OK. With no receiver, nothing is sent.
         */
        public void onClick(DialogInterface dialog, int which) {
            if (mDialogUpdateEnabled) {
                // new dialog update ui
                if (mResultReceiver != null) {
                    mResultReceiver.send(Activity.RESULT_OK, null);
                }
            } else {
                // handle old dialog ui
                if (mResultReceiver == null) {
                    return;
                }
                int resultCode;

                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    resultCode = Activity.RESULT_CANCELED;
                } else {
                    resultCode = Activity.RESULT_OK;
                }
                mResultReceiver.send(resultCode, null);
            }
        }

        /**
         * Every dismissal ends the activity, including the one that follows a button click.
         */
        public void onDismiss(DialogInterface dialog) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starting a new thread to receive updates from the main preshutdown service.
        HandlerThread thread = new HandlerThread("UpdateBeforeShutdownActivity");
        // This looper backs mHandler, so messages sent through the Messenger run off the UI
        // thread.
        thread.start();
        mHandler = new UpdateDialogHandler(thread.getLooper());

        // Falls back to the older layout when the flag is unset.
        mDialogUpdateEnabled =
                DeviceConfig.getBoolean("oculus_shared_os_services",
                        "oculus_update_before_shutdown_v2_enabled", false);

        Intent intent = getIntent();
        // Can be null; every send below checks for that first.
        mResultReceiver = intent.getParcelableExtra(Intent.EXTRA_RESULT_RECEIVER);

        mTaskStateMap = new HashMap<String, String>();
        mTaskProgressMap = new HashMap<String, List<Integer>>();

        if (mDialogUpdateEnabled) {
            // If this extra is missing, both maps stay empty. updateDialog then takes its else
            // branch and shows the bar at full width with the app-updates description.
            List<String> taskNamesArray = intent.getStringArrayListExtra(TASK_NAMES_ARRAY_KEY);
            String taskName;
            if (taskNamesArray != null) {
                for (Iterator<String> taskNamesIterator = taskNamesArray.iterator();
                        taskNamesIterator.hasNext();) {
                    taskName = taskNamesIterator.next();
                    mTaskStateMap.put(taskName, STATE_IN_PROGRESS);
                    List<Integer> progressArray = new ArrayList<Integer>();
                    progressArray.add(0);
                    mTaskProgressMap.put(taskName, progressArray);
                }
            }

            LayoutInflater inflater = LayoutInflater.from(this);
            View updateBeforeShutdownView =
                    inflater.inflate(R.layout.update_before_shutdown_layout, null);
            mProgressBar = updateBeforeShutdownView
                                   .findViewById(R.id.preshutdown_progress_bar_frame_layout)
                                   .findViewById(R.id.preshutdown_progress_bar);
            createThemedProgressBarDrawable();
            mTaskDescriptionTextView =
                    updateBeforeShutdownView
                            .findViewById(R.id.preshutdown_changing_text_relative_layout)
                            .findViewById(R.id.preshutdown_task_description_text);
            mTimeRemainingTextView =
                    updateBeforeShutdownView
                            .findViewById(R.id.preshutdown_changing_text_relative_layout)
                            .findViewById(R.id.preshutdown_time_remaining);

            // Captured before updateDialog rewrites the width, so it keeps the full-bar value.
            mProgressBarMaxWidth = mProgressBar.getLayoutParams().width;
            // Back button cancels and closes the dialog.
            ImageView backButton =
                    updateBeforeShutdownView
                            .findViewById(R.id.preshutdown_title_relative_layout)
                            .findViewById(R.id.back_button);
            // Sends RESULT_CANCELED, and finish then also runs onDismiss, which calls finish
            // again.
            backButton.setOnClickListener(view -> {
                if (mResultReceiver != null) {
                    mResultReceiver.send(Activity.RESULT_CANCELED, null);
                }
                finish();
            });

            mUpdateBeforeShutdownDialogListener = new UpdateBeforeShutdownDialogListener();
            mAlert.setView(updateBeforeShutdownView);
            // Cancel button configuration
            mAlertParams.mNegativeButtonText =
                    getResources().getString(R.string.cancel_and_power_off);
            mAlertParams.mNegativeButtonListener = mUpdateBeforeShutdownDialogListener;
            mAlertParams.mOnDismissListener = mUpdateBeforeShutdownDialogListener;
            // Builds the dialog from mAlertParams, so the button text and listeners must be set
            // before this call.
            setupAlert();

            // Draws the initial 0% state before any progress message arrives.
            updateDialog();

            Bundle bundle = new Bundle();
            // The RESULT_FIRST_USER result carries the Messenger that the caller uses to post
            // progress. It is sent only after the views exist, because updateDialog dereferences
            // them.
            bundle.putParcelable(PROGRESS_MESSENGER_KEY, new Messenger(mHandler));
            if (mResultReceiver != null) {
                mResultReceiver.send(Activity.RESULT_FIRST_USER, bundle);
            }
        } else {
            // handle old dialog update before shutdown
            mUpdateBeforeShutdownDialogListener = new UpdateBeforeShutdownDialogListener();
            mAlert.setTitle(getResources().getString(R.string.update_in_progress_title));
            mAlert.setIcon(mAlert.getIconAttributeResId(android.R.attr.alertDialogIcon));
            mAlert.setMessage(getResources().getString(R.string.update_in_progress_message));

            LayoutInflater inflater = LayoutInflater.from(this);
            View updateBeforeShutdownView =
                    inflater.inflate(R.layout.update_before_shutdown_layout_holdout_variant, null);
            mProgressBar = updateBeforeShutdownView.findViewById(R.id.preshutdown_progress_bar);
            createThemedProgressBarDrawable();


            // Only a negative button is set here, so the older layout offers a No button that maps
            // to RESULT_CANCELED.
            mAlertParams.mNegativeButtonText = getResources().getString(android.R.string.no);
            mAlertParams.mNegativeButtonListener = mUpdateBeforeShutdownDialogListener;
            mAlertParams.mOnDismissListener = mUpdateBeforeShutdownDialogListener;

            mAlert.setView(updateBeforeShutdownView);
            setupAlert();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The progress thread started in onCreate ends with the activity.
        mHandler.getLooper().quitSafely();
    }

    private class UpdateDialogHandler extends Handler {
        public UpdateDialogHandler(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message msg) {
            // Only what == 0 triggers an update; any other message is ignored.
            switch (msg.what) {
                case UPDATE_DIALOG_MSG_ID:
                    // Use msg.getData() for message passing
                    updateTasksState(msg.getData());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Ignores a bundle that lacks percent_complete, without redrawing. A known task that is
     * IN_PROGRESS takes a new IN_PROGRESS percent only if it lies in 0 to 100. Any other incoming
     * state marks the task COMPLETE, and a COMPLETE task never changes again. For example,
     * {OSUpdater, IN_PROGRESS, 40} stores 40, while {OSUpdater, IN_PROGRESS, 140} changes nothing
     * but still redraws.
     */
    private void updateTasksState(Bundle config) {
        if (config != null && config.containsKey(PERCENT_COMPLETE_KEY)) {
            String taskName = config.getString(TASK_NAME_KEY);
            String taskState = config.getString(TASK_STATE_KEY);
            int percentComplete = config.getInt(PERCENT_COMPLETE_KEY, 0);
            Slog.d(TAG, "Received message with taskName: " + taskName
                            + " percent: " + percentComplete);
            if (taskName != null && taskState != null && mTaskStateMap.containsKey(taskName)) {
                if (STATE_IN_PROGRESS.equals(mTaskStateMap.get(taskName))
                        && STATE_IN_PROGRESS.equals(taskState) && percentComplete >= 0
                        && percentComplete <= 100) {
                    mTaskProgressMap.get(taskName).set(0, percentComplete);
                } else if (!STATE_IN_PROGRESS.equals(taskState)) {
                    mTaskStateMap.put(taskName, STATE_COMPLETE);
                }
            }
            // Runs on the handler thread, so view changes are posted to the UI thread.
            runOnUiThread(this::updateDialog);
        }
    }
    /**
     * An in-progress CloudBackup task takes precedence, and the bar shows only its percent.
     * Otherwise the bar shows the lowest percent among the other in-progress tasks, or 100 if none
     * are in progress. For example, OSUpdater at 40 and AppUpdater at 70 give 40, which with a 500
     * px maximum makes the bar 200 px wide.
     */
    private void updateDialog() {
        // Dialog always listening on progress updates for the various tasks
        String taskDescription;
        int progress;
        if (mTaskStateMap.containsKey("CloudBackup")
                && mTaskStateMap.get("CloudBackup").equals(STATE_IN_PROGRESS)) {
            progress = mTaskProgressMap.get("CloudBackup").get(0);
            // Integer arithmetic truncates; for example, 33 * 250 / 100 gives 82.
            mProgressBar.getLayoutParams().width = progress * mProgressBarMaxWidth / 100;
            taskDescription = getResources().getString(R.string.cloud_backup_description);
        } else {
            Set<String> taskKeySet = mTaskStateMap.keySet();
            progress = 100;
            for (String key : taskKeySet) {
                if (key != null && !key.equals("CloudBackup")
                    && mTaskStateMap.get(key).equals(STATE_IN_PROGRESS)) {
                    int taskProgress = mTaskProgressMap.get(key).get(0);
                    progress = (taskProgress < progress) ? taskProgress : progress;
                }
            }
            taskDescription = getResources().getString(R.string.app_updates_description);
            // Chooses the text from the key set, which also keeps completed tasks, so the wording
            // depends on the task list from onCreate rather than on current progress.
            if (taskKeySet.contains("OSUpdater") && taskKeySet.contains("AppUpdater")) {
                taskDescription = getResources().getString(R.string.os_and_app_updates_description);
            } else if (taskKeySet.contains("OSUpdater")) {
                taskDescription = getResources().getString(R.string.os_updates_description);
            }

            mProgressBar.getLayoutParams().width = progress * mProgressBarMaxWidth / 100;
        }
        mProgressBar.requestLayout();
        mTaskDescriptionTextView.setText(taskDescription);
        mTaskDescriptionTextView.requestLayout();
    }

    /**
     * Reads three theme colors by attribute id, uses black for any that are missing, and applies
     * an 8 px corner radius. On any exception, it falls back to the no-argument drawable.
     */
    private void createThemedProgressBarDrawable() {
        if (mProgressBar == null) {
            return;
        }
        try {
            Theme theme = getTheme();
            int[] colorAttrs = {16844202, 16844203, 16844204};
            TypedArray ta = theme.obtainStyledAttributes(colorAttrs);
            int startColor = ta.getColor(0, Color.BLACK); // Provide a default color
            int middleColor = ta.getColor(1, Color.BLACK); // Provide a default color
            int endColor = ta.getColor(2, Color.BLACK); // Provide a default color

            OCAnimatedGradientDrawable animDrawable = new OCAnimatedGradientDrawable(startColor, middleColor, endColor, 8);
            mProgressBar.setBackground(animDrawable);
            ta.recycle();
        } catch (Exception e) {
            Log.e(TAG, "Error creating themed drawable, falling back to defaults", e);
            OCAnimatedGradientDrawable animDrawable = new OCAnimatedGradientDrawable();
            mProgressBar.setBackground(animDrawable);
        }
    }


}
