/*
 * Shows short toasts from any thread by posting them to a handler on the main looper.
 */
package com.calrevia.sdkbase.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class JoyToastUtils {

    /**
     * Runs on the main looper; SDK results are posted through it.
     */
    public static Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Returns at once and the toast is made later on the main thread. A null context is logged and
     * the message dropped.
     */
    public static void showShortMessage(final Context context, final String msg) {
        if (context == null) {
            JoyLogger.e(JoyToastUtils.class, "showShortMessage() context is null");
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
