/* Stand-in for the maker's framework library (wcfc): logging helpers over android.util.Log. */
package com.sina.weibo.wcfc.utils;

import android.util.Log;

public class Logger {
    private static final String TAG = "wcfc";

    public static void logException(Throwable t) {
        Log.w(TAG, "exception", t);
    }

    public static void logError(Throwable t) {
        Log.e(TAG, "error", t);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
    }
}
