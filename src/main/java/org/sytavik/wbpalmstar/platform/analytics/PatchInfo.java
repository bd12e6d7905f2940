package org.sytavik.wbpalmstar.platform.analytics;

/** A package download: where it comes from and how far it got. */
final class PatchInfo {
    final AnalyticsThread thread;
    String url;
    boolean resumable;
    /**
     * Bytes written so far and bytes expected in all; int, so a package must stay under 2 GiB.
     */
    int downloaded;
    int totalSize;

    PatchInfo(AnalyticsThread thread) {
        this.thread = thread;
    }
}
