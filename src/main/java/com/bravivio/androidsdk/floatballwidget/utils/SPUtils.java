/*
 * Reads and writes boolean flags in one private SharedPreferences file. Writes use apply, so they
 * are visible to get at once and reach disk later.
 */
package com.bravivio.androidsdk.floatballwidget.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The float ball's stored flags (menu items shown, red dots).
 */
public class SPUtils {

    private static final String FILE_NAME = "float_ball_sp";

    private static SharedPreferences getPref(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void put(Context context, String key, boolean value) {
        getPref(context).edit().putBoolean(key, value).apply();
    }

    public static boolean get(Context context, String key, boolean defaultValue) {
        return getPref(context).getBoolean(key, defaultValue);
    }

    /**
     * Drops every flag, so each later get returns the default its caller passes.
     */
    public static void clear(Context context) {
        getPref(context).edit().clear().apply();
    }
}
