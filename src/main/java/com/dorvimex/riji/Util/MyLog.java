/*
 * Thin wrappers over android.util.Log. String.valueOf turns a null message into "null", so Log
 * never gets null.
 */
package com.dorvimex.riji.Util;

import android.util.Log;

public class MyLog {
    private static final int CHUNK = 3000;

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    // logcat cuts long lines: print long text in chunks
    public static void LogLongPrint(String tag, String msg) {
        String s = String.valueOf(msg);
        // 7000 characters print as three lines: 0-2999, 3000-5999 and 6000-6999. An empty message
        // prints nothing.
        for (int i = 0; i < s.length(); i += CHUNK) {
            Log.i(tag, s.substring(i, Math.min(s.length(), i + CHUNK)));
        }
    }
}
