/*
 * Helpers for the analytics jobs. They give the time as text, an MD5 signature over joined
 * strings, and a per-install token built from a device id kept in shared preferences. They also
 * delete a folder tree while sparing one folder, and report the current network type.
 */
package org.sytavik.wbpalmstar.platform.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.sytavik.wbpalmstar.base.BDebug;

public final class AnalyticsUtil {

    /** The time as text that new Date(String) parses back. */
    public static String now() {
        // Locale.US keeps the digits and separators fixed whatever the device locale.
        return new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US).format(new Date());
    }

    /** Lowercase hex MD5 of the items joined in order. */
    public static String sign(String[] items) {
        // Items are joined with no separator, so {"ab","c"} and {"a","bc"} give the same
        // signature.
        StringBuilder joined = new StringBuilder();
        for (String item : items) {
            joined.append(item);
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(joined.toString().getBytes(StandardCharsets.UTF_8))) {
                // %02x keeps the leading zero of each byte, so the result is always 32 hex
                // characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    public static void logDebug(String msg) {
        BDebug.d("analytics", msg);
    }

    /** This install's token: the sign of the app id and a device id made once and kept in prefsName. */
    public static String buildSuffix(Context context, String appId, String prefsName) {
        // The device id is read, and on first use created and committed, so later calls in this
        // install return the same token.
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_WORLD_READABLE);
        String deviceId = prefs.getString("deviceId", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            prefs.edit().putString("deviceId", deviceId).commit();
        }
        return sign(new String[] {appId, deviceId});
    }

    /** Erases the app's data folder dir, all but its lib folder libsDir. */
    public static void eraseAllButLibs(File dir, String dirName, String libsDir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Paths are compared as exact strings, so libsDir must be in the same form as the
            // paths listFiles yields.
            if (file.getPath().equals(libsDir)) {
                continue;
            }
            if (file.isDirectory()) {
                // A folder is emptied first, since delete fails on a folder that still has
                // contents.
                eraseAllButLibs(file, dirName, libsDir);
            }
            file.delete();
        }
    }

    public static String networkType(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        // No active network gives NONE.
        if (info == null) {
            return "NONE";
        }
        // Any active type other than Wi-Fi, Ethernet included, reports MOBILE.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE";
    }
}
