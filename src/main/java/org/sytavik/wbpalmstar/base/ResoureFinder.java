/*
 * Looks up string resources by name at run time through one shared instance.
 */
package org.sytavik.wbpalmstar.base;

import android.content.Context;

public final class ResoureFinder {
    private static final ResoureFinder instance = new ResoureFinder();

    public static ResoureFinder getInstance() {
        return instance;
    }

    /**
     * The name is resolved in the app's own package; an unknown name yields id 0, which getString
     * rejects with an exception.
     */
    public String getString(Context context, String name) {
        return context.getString(context.getResources().getIdentifier(name, "string",
                context.getPackageName()));
    }
}
