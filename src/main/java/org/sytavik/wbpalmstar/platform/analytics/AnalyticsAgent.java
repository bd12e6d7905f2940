/*
 * Holds what the analytics thread sends: queues of lines, update records, authorization records
 * and error lines, plus the report strategy and retry count. Static switches, all on by default,
 * turn its jobs on or off. buildReport joins the app id, device model, OS release and app version
 * with semicolons, and buildErrorReport drains the error queue into one text. isReady tells
 * whether a network connection is up.
 */
package org.sytavik.wbpalmstar.platform.analytics;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/** What the app records for the analytics thread, and the switches of its jobs. */
public final class AnalyticsAgent {
    public static boolean blockRooted = true;
    public static boolean widgetStatusCheck = true;
    public static boolean patchEnabled = true;
    public static boolean forceUpdateEnabled = true;
    public static boolean pushEnabled = true;
    public static boolean paramsEnabled = true;
    public static boolean loopEnabled = true;

    public final List<String> pendingLines = new ArrayList<String>();
    /** Update records: id at [0]. */
    public final List<String[]> pendingUpdates = new ArrayList<String[]>();
    /** Authorization records of five items: id at [1]. */
    public final List<String[]> pendingAuths = new ArrayList<String[]>();
    public final List<String> pendingErrors = new ArrayList<String>();
    /**
     * -1 until a strategy is set; a retry from the connect-failed dialog puts it back to -1.
     */
    public int strategy = -1;
    public String appId;
    /**
     * Raised by one on each retry from the connect-failed dialog.
     */
    public int retryCount;
    private final Context context;

    public AnalyticsAgent(Context context, String appId) {
        this.context = context;
        this.appId = appId;
    }

    public static boolean isReady(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Example: app id A, model M, release 13 and version 2.1 give A;M;13;2.1. When the package
     * lookup fails, the version part is empty and the report ends in a semicolon.
     */
    public String buildReport() {
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return appId + ";" + Build.MODEL + ";" + Build.VERSION.RELEASE + ";" + version;
    }

    public String buildErrorReport() {
        StringBuilder report = new StringBuilder();
        // Reading and clearing happen under the list's lock, so a line added meanwhile lands in
        // this report or in the next one, provided every writer also locks pendingErrors.
        synchronized (pendingErrors) {
            for (String line : pendingErrors) {
                // Each line ends with a carriage return: lines x and y give x\ry\r, and an empty
                // queue gives an empty string.
                report.append(line).append("\r");
            }
            pendingErrors.clear();
        }
        return report.toString();
    }
}
