package com.sina.weibo.lightning.browser.base;

import android.app.Activity;

import com.sina.weibo.lightning.jsbridge.interfaces.BridgeEventListener;

/**
 * What bridge actions and modules see of the browser: its screen, its page actions and its
 * event listeners.
 */
public interface BrowserContext {

    Activity getActivity();

    BrowserBaseAction getBaseAction();

    void addEventListener(String key, BridgeEventListener listener);

    void removeEventListener(String key);
}
