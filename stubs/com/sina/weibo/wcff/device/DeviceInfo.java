/* Stand-in for the maker's framework library (wcff): builds the client's user agent from device and package. */
package com.sina.weibo.wcff.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class DeviceInfo {
    public static String getUserAgent(Context context) {
        String packageName = context.getPackageName();
        String version = null;
        try {
            version = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        if (version == null) {
            version = "unknown";
        }
        return Build.MANUFACTURER + "-" + Build.MODEL + "__" + packageName + "__" + version
                + "__android__" + Build.VERSION.RELEASE;
    }
}
