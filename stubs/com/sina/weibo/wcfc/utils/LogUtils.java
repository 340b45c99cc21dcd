/* Stand-in for the maker's framework library (wcfc): logging helpers over android.util.Log. */
package com.sina.weibo.wcfc.utils;

import android.util.Log;

public class LogUtils {
    private static final String TAG = "wcfc";

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void exception(Throwable t) {
        Log.w(TAG, "exception", t);
    }
}
