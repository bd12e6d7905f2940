/*
 * Forwards a debug message to the Android log under the caller's tag.
 */
package org.sytavik.wbpalmstar.base;

import android.util.Log;

public final class BDebug {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
