/* Stand-in for the maker's framework library (wcfc): app context access, broadcasts and storage state. */
package com.sina.weibo.wcfc.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

public class StorageUtils {
    public static Context getAppContext() {
        return AppContextHolder.getContext();
    }

    public static Context getContext() {
        return AppContextHolder.getContext();
    }

    public static void sendBroadcast(Context context, Intent intent) {
        context.sendBroadcast(intent);
    }

    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
