/*
 * Static helpers that read and write single boolean, String, int, float and long values in one
 * app-private SharedPreferences file named by APP_SHARED_STR. Each call looks the file up again
 * from the given Context, so callers keep no handle. Writers are synchronized on the class and
 * save with apply(). Readers take no lock and return a fixed default when a key is absent.
 */
package com.qcloud.hymud.utils;

import android.content.Context;

public class SharedPrefUtils {
    /**
     * Every method uses this one file, so all keys share one namespace. A key written through two
     * typed setters holds only the last value. Reading it with another type's getter throws
     * ClassCastException.
     */
    private static final String APP_SHARED_STR = "DaSenLin_Pref";

    /**
     * Returns false when lable is absent, so a stored false and a missing key read the same.
     */
    public static boolean getBoolean(Context context, String lable) {
        return context.getSharedPreferences(APP_SHARED_STR,
                Context.MODE_PRIVATE).getBoolean(lable, false);
    }

    /**
     * apply() updates the in-memory values at once and writes to disk in the background, so an
     * immediate getBoolean sees the new value, but a failed disk write is not reported.
     */
    public synchronized static void setBoolean(Context context,
                                               String lable, boolean value) {
        context.getSharedPreferences(APP_SHARED_STR,
                Context.MODE_PRIVATE).edit().putBoolean(lable, value).apply();
    }

    public static String getString(Context context, String lable) {
        // Returns null when lable is absent.
        return context.getSharedPreferences(APP_SHARED_STR,
                Context.MODE_PRIVATE).getString(lable, null);
    }

    public synchronized static void setString(Context context,
                                              String lable, String value) {
        context.getSharedPreferences(APP_SHARED_STR,
                Context.MODE_PRIVATE).edit().putString(lable, value).apply();
    }

    /**
     * Performs the same put-and-apply as setString.
     */
    public synchronized static void updateString(Context context,
                                                 String lable, String value) {
        context.getSharedPreferences(APP_SHARED_STR,
                Context.MODE_PRIVATE).edit().putString(lable, value).apply();
    }

    public static int getInt(Context context, String lable) {
        // Returns -1 when absent, so a stored -1 cannot be told apart from a missing key.
        return context.getSharedPreferences(APP_SHARED_STR,
                Context.MODE_PRIVATE).getInt(lable, -1);
    }

    public synchronized static void setInt(Context context,
                                           String lable, int value) {
        context.getSharedPreferences(APP_SHARED_STR,
                Context.MODE_PRIVATE).edit().putInt(lable, value).apply();
    }

    public synchronized static void updateInt(Context context,
                                              String lable, int value) {
        context.getSharedPreferences(APP_SHARED_STR,
                Context.MODE_PRIVATE).edit().putInt(lable, value).apply();
    }

    public static float getFloat(Context context, String lable) {
        // Returns 0 when absent.
        return context.getSharedPreferences(APP_SHARED_STR,
                Context.MODE_PRIVATE).getFloat(lable, 0);
    }

    public synchronized static void setFloat(Context context,
                                             String lable, float value) {
        context.getSharedPreferences(APP_SHARED_STR,
                Context.MODE_PRIVATE).edit().putFloat(lable, value).apply();
    }

    public synchronized static void updateFloat(Context context,
                                                String lable, float value) {
        context.getSharedPreferences(APP_SHARED_STR,
                Context.MODE_PRIVATE).edit().putFloat(lable, value).apply();
    }

    public static long getLong(Context context, String lable) {
        // Returns -1 when absent, as getInt does.
        return context.getSharedPreferences(APP_SHARED_STR,
                Context.MODE_PRIVATE).getLong(lable, -1);
    }

    public synchronized static void setLong(Context context,
                                            String lable, long value) {
        context.getSharedPreferences(APP_SHARED_STR,
                Context.MODE_PRIVATE).edit().putLong(lable, value).apply();
    }

    public synchronized static void updateLong(Context context,
                                               String lable, long value) {
        context.getSharedPreferences(APP_SHARED_STR,
                Context.MODE_PRIVATE).edit().putLong(lable, value).apply();
    }
}
