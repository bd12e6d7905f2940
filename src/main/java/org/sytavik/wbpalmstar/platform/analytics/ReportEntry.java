package org.sytavik.wbpalmstar.platform.analytics;

/** A report that waits in AnalyticsThread.pendingReports. */
public final class ReportEntry {
    /**
     * Plain fields, each null until set.
     */
    public String type;
    public String time;
    public String status;
    public String extra;
}
