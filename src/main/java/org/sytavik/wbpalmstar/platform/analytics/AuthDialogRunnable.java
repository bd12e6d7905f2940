/*
 * Shows, on the UI thread, the blocking authorization dialog with the server's message and code.
 * It first marks the thread as blocked, then stores the builder and the shown dialog on the
 * thread. Retry starts a new audit check with the same token and types; exit finishes the
 * activity.
 */
package org.sytavik.wbpalmstar.platform.analytics;

import android.app.Activity;
import android.app.AlertDialog;

import org.sytavik.wbpalmstar.R;

/** The authorization dialog: the app stays blocked until the terminal is authorized. */
final class AuthDialogRunnable implements Runnable {
    private final AnalyticsThread thread;
    private final String message;
    private final int code;
    private final String softToken;
    private final String auditType;
    private final String authType;

    AuthDialogRunnable(AnalyticsThread thread, String message, int code, String softToken, String auditType,
            String authType) {
        this.thread = thread;
        this.message = message;
        this.code = code;
        this.softToken = softToken;
        this.auditType = auditType;
        this.authType = authType;
    }

    @Override
    public void run() {
        AnalyticsThread.markAuthBlocked(thread);
        final Activity activity = (Activity) thread.context;
        thread.dialogBuilder = new AlertDialog.Builder(activity)
                .setTitle(R.string.mam_auth_title)
                .setMessage(message + " (" + code + ")")
                .setCancelable(false)
                .setPositiveButton(R.string.button_retry,
                        (dialog, which) -> AnalyticsThread.startAuthTask(thread, softToken, auditType, authType))
                .setNegativeButton(R.string.button_exit, (dialog, which) -> activity.finish());
        // Kept on the thread so that message 3 to MessageHandler can dismiss it.
        thread.dialog = thread.dialogBuilder.show();
    }
}
