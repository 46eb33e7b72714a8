/*
 * Reads and writes single values in named private preferences files, opening the file through
 * prefs on each call. Missing keys read as an empty string, false or 0. Writes and remove use
 * apply, which returns before the disk write finishes, while removeSync uses commit and waits for
 * it.
 */
package com.calrevia.sdkbase.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept in the private preferences file named by table. With a null context reads give
 * the default and writes do nothing.
 */
public class SharedPreferencesUtils {

    /**
     * A null context is logged with the table name and gives null, which each method below checks.
     */
    private static SharedPreferences prefs(Context context, String table) {
        if (context == null) {
            JoyLogger.e(SharedPreferencesUtils.class, "context is null, table:" + table);
            return null;
        }
        // MODE_PRIVATE limits the file to this app, and within a process the system returns the
        // same SharedPreferences object for the same name.
        return context.getSharedPreferences(table, Context.MODE_PRIVATE);
    }

    public static String readString(Context context, String table, String key) {
        SharedPreferences sp = prefs(context, table);
        // A key stored with another type makes getString throw ClassCastException.
        return sp == null ? "" : sp.getString(key, "");
    }

    public static void writeString(Context context, String table, String key, String value) {
        SharedPreferences sp = prefs(context, table);
        if (sp != null)
            sp.edit().putString(key, value).apply();
    }

    public static boolean readBool(Context context, String table, String key) {
        SharedPreferences sp = prefs(context, table);
        return sp != null && sp.getBoolean(key, false);
    }

    public static void writeBool(Context context, String table, String key, boolean value) {
        SharedPreferences sp = prefs(context, table);
        if (sp != null)
            sp.edit().putBoolean(key, value).apply();
    }

    public static int readInt(Context context, String table, String key) {
        SharedPreferences sp = prefs(context, table);
        return sp == null ? 0 : sp.getInt(key, 0);
    }

    public static void writeInt(Context context, String table, String key, int value) {
        SharedPreferences sp = prefs(context, table);
        if (sp != null)
            sp.edit().putInt(key, value).apply();
    }

    public static void remove(Context context, String table, String key) {
        SharedPreferences sp = prefs(context, table);
        if (sp != null)
            sp.edit().remove(key).apply();
    }

    public static void removeSync(Context context, String table, String key) {
        SharedPreferences sp = prefs(context, table);
        // commit blocks the calling thread until the change is on disk and reports success as a
        // boolean, which is not used here.
        if (sp != null)
            sp.edit().remove(key).commit();
    }
}
