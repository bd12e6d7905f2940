/*
 * Guesses whether the device is rooted from the build tags and from a su binary in common system
 * folders.
 */
package org.sytavik.wbpalmstar.engine;

import android.os.Build;

import java.io.File;

public final class EUtil {
    private static final String[] SU_DIRS = {"/system/bin/", "/system/xbin/", "/system/sbin/",
            "/sbin/", "/vendor/bin/", "/su/bin/"};

    public static boolean deviceBeRoot() {
        // A build signed with test keys counts as rooted without any file check.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String dir : SU_DIRS) {
            if (new File(dir + "su").exists()) {
                return true;
            }
        }
        return false;
    }
}
