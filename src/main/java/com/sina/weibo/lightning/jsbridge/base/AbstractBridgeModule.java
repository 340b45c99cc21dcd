/*
 * Base class for bridge modules that keeps the activity, browser context and bridge manager from
 * init until destroy. The listener helpers register with the context and remove from it using one
 * stored id. dispatchEventMessage hands results to the manager. init must run before any helper or
 * destroy, because those methods use the context without a null check.
 */
package com.sina.weibo.lightning.jsbridge.base;

import android.app.Activity;

import com.sina.weibo.lightning.browser.BrowserManager;
import com.sina.weibo.lightning.browser.base.BrowserContext;
import com.sina.weibo.lightning.jsbridge.JsBridgeManager;
import com.sina.weibo.lightning.jsbridge.interfaces.BridgeEventListener;
import com.sina.weibo.lightning.jsbridge.interfaces.BridgeLifecycle;
import com.sina.weibo.lightning.jsbridge.model.BridgeRequest;
import com.sina.weibo.lightning.jsbridge.model.BridgeResult;

/**
 * Base for bridge modules. init stores the objects that the listener and dispatch helpers need,
 * and destroy releases them.
 */
public abstract class AbstractBridgeModule implements BridgeLifecycle {

    protected Activity mActivity;
    private BrowserContext mBrowserContext;
    private JsBridgeManager mJSBridgeManager;
    private String mEventListenerId;

    @Override
    public void init(Activity activity, BrowserContext browserContext, JsBridgeManager jsBridgeManager) {
        mActivity = activity;
        mBrowserContext = browserContext;
        mJSBridgeManager = jsBridgeManager;

    }

    /**
     * Each call makes a new id from BrowserManager.currentTimestamp and overwrites the stored one,
     * so removeBrowserEventListener removes only the most recent registration.
     */
    protected void addBrowserEventListener(BridgeEventListener eventListener) {
        mEventListenerId = BrowserManager.currentTimestamp();
        mBrowserContext.addEventListener(mEventListenerId, eventListener);
    }

    protected void removeBrowserEventListener() {
        mBrowserContext.removeEventListener(mEventListenerId);
    }

    @Override
    public void destroy() {
        // This runs before the context is cleared, because removal needs the context.
        removeBrowserEventListener();
        mBrowserContext = null;
        mActivity = null;
        mJSBridgeManager = null;

    }

    protected void dispatchEventMessage(BridgeRequest request, BridgeResult result) {
        // After destroy the manager is null, so a late result is dropped.
        if (mJSBridgeManager != null ) {
            mJSBridgeManager.sendResultToPage(request,result);
        }
    }
}
