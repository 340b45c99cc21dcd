package com.sina.weibo.lightning.browser.base;

import com.sina.weibo.lightning.foundation.share.ShareData;
import com.sina.weibo.lightning.jsbridge.model.JsBridgeShareData;

/**
 * Page actions that the browser screen carries out for the bridge.
 */
public interface BrowserBaseAction {

    ShareData getShareData();

    void onJsTitleChanged(String title);

    void onJsShareDataChanged(JsBridgeShareData shareData);

    void onShareRequested();
}
