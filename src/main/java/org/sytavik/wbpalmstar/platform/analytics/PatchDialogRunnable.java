package org.sytavik.wbpalmstar.platform.analytics;

/** A forced patch: the update dialog with no way around it, resuming what was downloaded. */
final class PatchDialogRunnable implements Runnable {
    private final AnalyticsThread thread;
    private final PatchInfo patch;

    PatchDialogRunnable(AnalyticsThread thread, String url, PatchInfo patch) {
        this.thread = thread;
        this.patch = patch;
    }

    @Override
    public void run() {
        // State 3 when a partial download can resume, else 0. Secondary 0 hides the skip button,
        // and no lock is notified.
        UpdateDialogRunnable.show(thread, patch, patch.resumable ? 3 : 0, 0, null);
    }
}
