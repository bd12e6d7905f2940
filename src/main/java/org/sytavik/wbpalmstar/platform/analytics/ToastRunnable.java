/*
 * Shows the message as a long toast in the thread's context, which is read once when the runnable
 * is built.
 */
package org.sytavik.wbpalmstar.platform.analytics;

import android.content.Context;
import android.widget.Toast;

final class ToastRunnable implements Runnable {
    private final Context context;
    private final String msg;

    ToastRunnable(AnalyticsThread thread, String msg) {
        this.context = thread.context;
        this.msg = msg;
    }

    @Override
    public void run() {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }
}
