package com.sina.weibo.lightning.jsbridge.interfaces;

import android.app.Activity;

import com.sina.weibo.lightning.browser.base.BrowserContext;
import com.sina.weibo.lightning.jsbridge.JsBridgeManager;

/**
 * Module 生命周期接口
 *
 */
public interface BridgeLifecycle {

    /**
     * Called first, with the objects the module uses until destroy.
     */
    void init(Activity activity, BrowserContext browserContext, JsBridgeManager jsBridgeManager);

    void start();

    void stop();

    /**
     * Last lifecycle call. Implementations release their references here.
     */
    void destroy();
}
