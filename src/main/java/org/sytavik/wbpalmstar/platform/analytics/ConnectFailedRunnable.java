/*
 * Shows the dialog for a startup report that got no answer. Retry resets the agent's strategy to
 * -1, counts the retry, marks the thread running and clears its dialog wait. Exit clears the wait
 * and finishes the activity.
 */
package org.sytavik.wbpalmstar.platform.analytics;

import android.app.Activity;
import android.app.AlertDialog;

import org.sytavik.wbpalmstar.R;

/** The startup report got no answer: retry reports again, exit closes the app. */
final class ConnectFailedRunnable implements Runnable {
    private final AnalyticsThread thread;

    ConnectFailedRunnable(AnalyticsThread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        final Activity activity = (Activity) thread.context;
        new AlertDialog.Builder(activity)
                .setMessage(R.string.connect_failed_message)
                .setCancelable(false)
                .setPositiveButton(R.string.button_retry, (dialog, which) -> {
                    thread.agent.strategy = -1;
                    thread.agent.retryCount++;
                    // Both buttons clear the wait, so the thread is not left waiting on a dialog
                    // that is gone.
                    AnalyticsThread.markRunning(thread);
                    AnalyticsThread.clearDialogWaiting(thread);
                })
                .setNegativeButton(R.string.button_exit, (dialog, which) -> {
                    AnalyticsThread.clearDialogWaiting(thread);
                    activity.finish();
                })
                .show();
    }
}
