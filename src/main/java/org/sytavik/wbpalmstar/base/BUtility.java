/*
 * Gives the external storage root as an absolute path that ends in a slash.
 */
package org.sytavik.wbpalmstar.base;

import android.os.Environment;

public final class BUtility {

    public static String getSdCardRootPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
    }
}
