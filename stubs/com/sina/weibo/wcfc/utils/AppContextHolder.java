/* Stand-in for the maker's framework library (wcfc): keeps the application Context for static helpers. */
package com.sina.weibo.wcfc.utils;

import android.content.Context;

public class AppContextHolder {
    private static volatile Context sContext;

    public static void setContext(Context context) {
        Context app = context != null ? context.getApplicationContext() : null;
        sContext = app != null ? app : context;
    }

    public static Context getContext() {
        return sContext;
    }
}
