/*
 * Writes one key-value pair to the app's default SharedPreferences, choosing the typed setter from
 * the value's runtime class. put reads the Context kept statically by init, so init has to run
 * first; BFYBaseActivity.onCreate does this before any screen hook.
 */
package com.raldator.zh.bafenyilib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Stores values in the app's default SharedPreferences. The base activity hands it the app's
 * Context before any screen is set up.
 */
public class PreferenceUtil {
    private static Context context;

    public static void init(Context appContext) {
        context = appContext;
    }

    public static void put(String key, Object value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // Everything else, Strings, Doubles and null included, is stored as String.valueOf
            // text, so a null value becomes the string "null" and a Double is stored as text
            // rather than as a number.
            editor.putString(key, String.valueOf(value));
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read right after put already sees the value.
        editor.apply();
    }
}
