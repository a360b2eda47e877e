/*
 * Reads and writes single int and boolean values in one private preferences file, opening it
 * through the application context on every call, so an Activity can be passed without the class
 * holding on to it. Writes use commit(), which blocks until the value is written.
 */
package com.xxx.sdk.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small values kept across runs in the SDK's own SharedPreferences file.
 */
public class StoreUtils {

    private static final String PREFS_NAME = "x_sdk_store";

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static int getInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).commit();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).commit();
    }
}
