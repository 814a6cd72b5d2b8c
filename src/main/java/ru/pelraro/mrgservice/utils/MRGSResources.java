/*
 * Each lookup resolves a name in the app's own package through Resources.getIdentifier with a
 * fixed type: layout, id or drawable.
 */
package ru.pelraro.mrgservice.utils;

import android.content.Context;

/**
 * Looks up the host app's resources by name; 0 when there is none.
 */
public class MRGSResources {

    public static int getLayoutByName(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getViewIdByName(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getDrawableIdByName(Context context, String name) {
        return getIdentifier(context, name, "drawable");
    }

    private static int getIdentifier(Context context, String name, String type) {
        // A null context or a null or empty name gives 0 without a lookup, the same result as a
        // name that does not exist.
        if (context == null || name == null || name.isEmpty()) {
            return 0;
        }
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
