/*
 * Reads and writes single values in the private "settings" SharedPreferences file. DeviceStore
 * also uses this file through preferences().
 */
package com.cyvatra.linkdr.linkdr20.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small values kept in the app's one SharedPreferences file.
 */
public class PreferenceHelper {
    private static final String FILE_NAME = "settings";

    /**
     * Package-private so DeviceStore in the same package can reach the shared file.
     */
    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void putInt(Context context, String key, int value) {
        // apply() writes to disk in the background, but getInt sees the new value at once.
        preferences(context).edit().putInt(key, value).apply();
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return preferences(context).getInt(key, defaultValue);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        preferences(context).edit().putBoolean(key, value).apply();
    }

    /** The stored value, false when none. */
    public static boolean getBoolean(Context context, String key) {
        // The default is false when the key was never set.
        return preferences(context).getBoolean(key, false);
    }
}
