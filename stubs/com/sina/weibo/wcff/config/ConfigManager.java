/* Stand-in for the maker's framework library (wcff): gives out app configuration objects by type. */
package com.sina.weibo.wcff.config;

import android.content.Context;

import com.sina.weibo.wcff.config.impl.AppConfig;

public class ConfigManager {
    private final Context context;
    private AppConfig appConfig;

    public ConfigManager(Context context) {
        this.context = context;
    }

    public synchronized Object getConfig(int type) {
        if (type != 0) {
            return null;
        }
        if (appConfig == null) {
            appConfig = new AppConfig(context);
        }
        return appConfig;
    }
}
