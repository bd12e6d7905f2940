/*
 * Maps resource names to layout and view ids by reflection on the generated R classes.
 */
package org.sytavik.wbpalmstar.engine.universalex;

import org.sytavik.wbpalmstar.R;

public final class EUExUtil {

    public static int getResLayoutID(String name) {
        return getResId(R.layout.class, name);
    }

    public static int getResIdID(String name) {
        return getResId(R.id.class, name);
    }

    private static int getResId(Class<?> type, String name) {
        try {
            // getInt(null) reads the static field; a name with no such field gives 0, which is no
            // valid resource id.
            return type.getField(name).getInt(null);
        } catch (ReflectiveOperationException e) {
            return 0;
        }
    }
}
