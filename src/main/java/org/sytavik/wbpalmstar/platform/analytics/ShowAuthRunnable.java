/*
 * When run, starts a new audit check through the thread with the soft token, audit type and auth
 * type it was made with.
 */
package org.sytavik.wbpalmstar.platform.analytics;

/** The poll got no answer: ask for the audit's outcome instead. */
final class ShowAuthRunnable implements Runnable {
    private final AnalyticsThread thread;
    private final String softToken;
    private final String auditType;
    private final String authType;

    ShowAuthRunnable(AnalyticsThread thread, String softToken, String auditType, String authType) {
        this.thread = thread;
        this.softToken = softToken;
        this.auditType = auditType;
        this.authType = authType;
    }

    @Override
    public void run() {
        AnalyticsThread.startAuthTask(thread, softToken, auditType, authType);
    }
}
