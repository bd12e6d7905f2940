/*
 * Shows a dialog that cannot be cancelled, whose one button finishes the activity, for when there
 * is no network at start.
 */
package org.sytavik.wbpalmstar.platform.analytics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import org.sytavik.wbpalmstar.R;

/** No network at start: the app can't run, and closes. */
final class ExitRunnable implements Runnable {
    private final Context context;

    /**
     * The context must be an Activity, since the exit button casts it.
     */
    ExitRunnable(AnalyticsThread thread, Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        new AlertDialog.Builder(context)
                .setMessage(R.string.exit_message_network)
                .setCancelable(false)
                .setPositiveButton(R.string.button_exit, (dialog, which) -> ((Activity) context).finish())
                .show();
    }
}
