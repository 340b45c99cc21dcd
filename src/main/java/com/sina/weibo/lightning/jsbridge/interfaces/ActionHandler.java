/*
 * Contract for a bridge action. startAction receives the activity, the browser context, the parsed
 * request and a callback through which the action reports its outcome.
 */
package com.sina.weibo.lightning.jsbridge.interfaces;

import android.app.Activity;

import com.sina.weibo.lightning.browser.base.BrowserContext;
import com.sina.weibo.lightning.jsbridge.model.BridgeRequest;
import com.sina.weibo.lightning.jsbridge.model.BridgeResult;

/**
 * JSBridge Action接口
 *
 */

public interface ActionHandler {

    interface ResultCallback {
        void onResult(BridgeResult bridgeResult);
    }

    void startAction(Activity activity, BrowserContext browserContext, BridgeRequest bridgeRequest, ResultCallback callback);
}
