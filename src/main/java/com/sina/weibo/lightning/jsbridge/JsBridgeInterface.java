/*
 * Exposes methods that page JavaScript can call through a WebView JavaScript interface, and hands
 * each call to the bridge manager on the activity's UI thread. invoke asks the manager to pull the
 * page's queued messages, and transferData passes a JSON string on for parsing and dispatch.
 */
package com.sina.weibo.lightning.jsbridge;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.sina.weibo.wcfc.log.Logger;

public class JsBridgeInterface {

    private JsBridgeManager mJSBridgeManager;
    private WebView view;
    private Activity activity;

    public JsBridgeInterface(Activity activity, JsBridgeManager jsBridgeManager, WebView view) {
        this.activity = activity;
        this.mJSBridgeManager = jsBridgeManager;
        this.view = view;
    }

    @JavascriptInterface
    public void processHTML(String url, final String html) {
    }

    @JavascriptInterface
    public void invoke() {
        // Methods marked with JavascriptInterface run on a WebView worker thread, so the WebView
        // and the manager are only touched after this hop to the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.debug("jsbridge", "invoke");
                mJSBridgeManager.flushMessageQueue(view);
            }
        });
    }

    @JavascriptInterface
    public void transferData(final String data) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.debug("jsbridge", "transferData=" + data);
                if (mJSBridgeManager != null) {
                    mJSBridgeManager.handleTransferData(activity, view, data);
                }
            }
        });
    }
}
