/*
 * Thin static wrappers over android.util.Log. The tag is the caller class's simple name, or
 * JoyLogger when the class is null, and a null message is logged as the text null. The httpLog
 * variants log at the same levels as i and e.
 */
package com.calrevia.sdkbase.util;

import android.util.Log;

/**
 * Logging over android.util.Log, tagged with the caller's simple class name.
 */
public class JoyLogger {

    private static String tag(Class<?> clazz) {
        return clazz == null ? "JoyLogger" : clazz.getSimpleName();
    }

    public static void i(Class<?> clazz, String msg) {
        // String.valueOf turns a null message into the text null, since Log rejects a null
        // message.
        Log.i(tag(clazz), String.valueOf(msg));
    }

    public static void w(Class<?> clazz, String msg) {
        Log.w(tag(clazz), String.valueOf(msg));
    }

    public static void e(Class<?> clazz, String msg) {
        Log.e(tag(clazz), String.valueOf(msg));
    }

    public static void e(Class<?> clazz, String msg, Throwable tr) {
        Log.e(tag(clazz), String.valueOf(msg), tr);
    }

    public static void httpLogI(Class<?> clazz, String msg) {
        Log.i(tag(clazz), String.valueOf(msg));
    }

    public static void httpLogE(Class<?> clazz, String msg) {
        Log.e(tag(clazz), String.valueOf(msg));
    }

    public static void httpLogE(Class<?> clazz, String msg, Throwable tr) {
        Log.e(tag(clazz), String.valueOf(msg), tr);
    }
}
