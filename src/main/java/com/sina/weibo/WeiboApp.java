package com.sina.weibo;

import android.app.Application;
import android.content.Context;

import com.sina.weibo.wcfc.utils.AppContextHolder;
import com.sina.weibo.wcff.account.AccountManager;
import com.sina.weibo.wcff.config.ConfigManager;
import com.sina.weibo.wcff.service.ServiceManager;

/**
 * The application: hands its context to the framework and registers the framework's services.
 */
public class WeiboApp extends Application {

    private static Context initializedFor;

    @Override
    public void onCreate() {
        super.onCreate();
        AppContextHolder.setContext(this);
        init();
    }

    /**
     * Registers the services once for the application; later calls do nothing.
     */
    public static synchronized void init() {
        Context context = AppContextHolder.getContext();
        if (context == null || context == initializedFor) {
            return;
        }
        ServiceManager.getInstance().register(AccountManager.class, new AccountManager());
        ServiceManager.getInstance().register(ConfigManager.class, new ConfigManager(context));
        initializedFor = context;
    }
}
