/*
 * Shows the update dialog for a patch with a skip button that closes it, opening in state 3 when
 * part of it is already downloaded.
 */
package org.sytavik.wbpalmstar.platform.analytics;

import org.sytavik.wbpalmstar.R;

/** A patch that may be skipped. */
final class PatchSkipRunnable implements Runnable {
    private final AnalyticsThread thread;
    private final PatchInfo patch;

    PatchSkipRunnable(AnalyticsThread thread, PatchInfo patch, String url) {
        this.thread = thread;
        this.patch = patch;
    }

    @Override
    public void run() {
        UpdateDialogRunnable.show(thread, patch, patch.resumable ? 3 : 0, R.string.update_skip, null);
    }
}
