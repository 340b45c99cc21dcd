/* Stand-in for the maker's framework library (wcfc): logging helpers over android.util.Log. */
package com.sina.weibo.wcfc.log;

import android.util.Log;

public class Logger {
    private static final String TAG = "wcfc";

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void printStackTrace(Throwable t) {
        Log.w(TAG, "exception", t);
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
    }
}
