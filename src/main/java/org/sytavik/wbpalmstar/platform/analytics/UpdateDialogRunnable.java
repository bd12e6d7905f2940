/*
 * Builds the update dialog for the update, patch and skip jobs. run makes a PatchInfo for the url
 * and shows the dialog, with a later button unless the update is forced, then puts the info text
 * in as the message. show inflates the layout, stores its views and the dialog on the thread, sets
 * the state and starts a DownloadTask from the primary button. A thread waiting on the lock is
 * woken when the dialog is dismissed.
 */
package org.sytavik.wbpalmstar.platform.analytics;

import android.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import org.sytavik.wbpalmstar.R;

/** The upgrade offer; run() waits on lock until the dialog closes. */
final class UpdateDialogRunnable implements Runnable {
    private final AnalyticsThread thread;
    private final String info;
    private final String url;
    private final Object lock;
    private final String forceUpdate;

    UpdateDialogRunnable(AnalyticsThread thread, String info, String url, Object lock, String forceUpdate) {
        this.thread = thread;
        this.info = info;
        this.url = url;
        this.lock = lock;
        this.forceUpdate = forceUpdate;
    }

    @Override
    public void run() {
        PatchInfo patch = new PatchInfo(thread);
        patch.url = url;
        // Only the exact text false offers a later button; null or any other value forces the
        // update.
        show(thread, patch, 0, "false".equals(forceUpdate) ? R.string.update_later : 0, lock);
        // Set after show, because show replaces messageView with the new layout's view.
        if (!TextUtils.isEmpty(info)) {
            thread.messageView.setText(info);
        }
    }

    /**
     * The update dialog of every update job, in state: primary downloads patch; secondary, when
     * secondaryText isn't 0, closes it; lock, when given, is notified when it closes.
     */
    static void show(final AnalyticsThread thread, final PatchInfo patch, int state, int secondaryText,
            final Object lock) {
        View view = LayoutInflater.from(thread.context).inflate(R.layout.platform_update_dialog, null);
        thread.titleView = view.findViewById(R.id.update_title);
        thread.messageView = view.findViewById(R.id.update_message);
        thread.progressBar = view.findViewById(R.id.update_progress);
        thread.buttonLayout = view.findViewById(R.id.update_buttons);
        thread.primaryButton = view.findViewById(R.id.update_primary);
        thread.secondaryButton = view.findViewById(R.id.update_secondary);
        final AlertDialog dialog = new AlertDialog.Builder(thread.context).setView(view).setCancelable(false).create();
        thread.alertDialog = dialog;
        AnalyticsThread.setUpdateState(thread, state);
        thread.primaryButton.setOnClickListener(v -> {
            // Each press builds a new task, since an AsyncTask runs only once; the shared
            // PatchInfo keeps the progress across presses.
            thread.updateTask = new DownloadTask(patch);
            thread.updateTask.execute();
        });
        if (secondaryText == 0) {
            thread.secondaryButton.setVisibility(View.GONE);
        } else {
            thread.secondaryButton.setText(secondaryText);
            thread.secondaryButton.setOnClickListener(v -> dialog.dismiss());
        }
        if (lock != null) {
            // The dialog cannot be cancelled, so dismissal by the secondary button or by a
            // finished download is the only close, and it wakes the waiters.
            dialog.setOnDismissListener(d -> {
                synchronized (lock) {
                    // notifyAll must hold the lock's monitor, hence the synchronized block.
                    lock.notifyAll();
                }
            });
        }
        dialog.show();
    }
}
