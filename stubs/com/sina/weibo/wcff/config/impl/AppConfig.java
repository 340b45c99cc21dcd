/* Stand-in for the maker's framework library (wcff): app settings from assets/app_config.properties and the package. */
package com.sina.weibo.wcff.config.impl;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.sina.weibo.wcff.device.DeviceInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class AppConfig {
    private final String aid;
    private final String clientVersion;
    private final String wm;
    private final String oldWm;
    private final String from;
    private final String ua;
    private final String c;

    public AppConfig(Context context) {
        Properties props = new Properties();
        try (InputStream in = context.getAssets().open("app_config.properties")) {
            props.load(in);
        } catch (IOException e) {
            Log.w("AppConfig", "cannot read app_config.properties", e);
        }
        aid = props.getProperty("aid");
        wm = props.getProperty("wm");
        oldWm = props.getProperty("oldwm");
        from = props.getProperty("from");
        c = props.getProperty("c");
        String version = null;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("AppConfig", "package not found", e);
        }
        clientVersion = version;
        ua = DeviceInfo.getUserAgent(context);
    }

    public String getAid() {
        return aid;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public String getWm() {
        return wm;
    }

    public String getOldWm() {
        return oldWm;
    }

    public String getFrom() {
        return from;
    }

    public String getUa() {
        return ua;
    }

    public String getC() {
        return c;
    }
}
