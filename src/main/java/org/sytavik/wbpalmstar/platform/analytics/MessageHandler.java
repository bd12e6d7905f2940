/*
 * Runs the analytics thread's requests on the looper it is given. Message 3 dismisses the thread's
 * dialog if it is showing, 4 takes down the progress shield, and 5 starts an audit check.
 */
package org.sytavik.wbpalmstar.platform.analytics;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** The thread's messages to the UI: 3 the poll is over, 4 dismiss the shield, 5 start the audit check. */
final class MessageHandler extends Handler {
    private final AnalyticsThread thread;

    MessageHandler(AnalyticsThread thread, Looper looper) {
        super(looper);
        this.thread = thread;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 3:
                if (thread.dialog != null && thread.dialog.isShowing()) {
                    thread.dialog.dismiss();
                }
                break;
            case 4:
                thread.dismissProgress();
                break;
            case 5:
                // msg.obj holds softToken;auditType;authType. Limit -1 keeps empty fields, so a;b;
                // gives three parts with an empty auth type.
                String[] parts = ((String) msg.obj).split(";", -1);
                AnalyticsThread.startAuthTask(thread, parts[0], parts[1], parts[2]);
                break;
            default:
                break;
        }
    }
}
