/*
 * Thin wrapper over one private SharedPreferences file named by PREFERENCES, giving typed get and
 * set by key. Getters return a fixed default for a missing key: "", 0, 0L, false or 0f.
 */
package com.fentevio.aeropaq.helpers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Example of use SaveData::getString, SaveData::setString
 */

@SuppressWarnings({"WeakerAccess", "unused"})
public class SaveData {

    public final static String PREFERENCES = "AEROPAQ_SAVE_DATA";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    // Because a missing key returns "", a stored empty string cannot be told apart from an absent
    // one. The same holds for 0 and false in the other getters.
    public static String getString(Context context, String key) {
        return getPreferences(context).getString(key, "");
    }

    public static int getInt(Context context, String key) {
        return getPreferences(context).getInt(key, 0);
    }

    public static long getLong(Context context, String key) {
        return getPreferences(context).getLong(key, 0L);
    }

    public static boolean getBoolean(Context context, String key) {
        return getPreferences(context).getBoolean(key, false);
    }

    public static float getFloat(Context context, String key) {
        return getPreferences(context).getFloat(key, 0);
    }

    // apply updates the in-memory values at once and writes to disk in the background, so a
    // following get already sees the new value.
    public static void setString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static void setBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static void setLong(Context context, String key, long value) {
        getPreferences(context).edit().putLong(key, value).apply();
    }

    public static void setInt(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    public static void setFloat(Context context, String key, float value) {
        getPreferences(context).edit().putFloat(key, value).apply();
    }

    public static void remove(Context context, String key) {
        getPreferences(context).edit().remove(key).apply();
    }

    // Clears only this file; other preference files such as "userInfo" are untouched.
    public static void clear(Context context) {
        getPreferences(context).edit().clear().apply();
    }

}
