/*
 * Handles a bridge request that passes new share data for the page to the hosting browser action.
 * JsBridgeShareData.parse reads the params. A JSONException or a null result ends the request with
 * a missing-params result, and a missing browser action fails with "not support".
 */
package com.sina.weibo.lightning.jsbridge.action;

import android.app.Activity;

import com.sina.weibo.lightning.browser.base.BrowserBaseAction;
import com.sina.weibo.lightning.jsbridge.base.AbstractBrowserAction;
import com.sina.weibo.lightning.jsbridge.StatusCode;
import com.sina.weibo.lightning.jsbridge.model.JsBridgeShareData;
import com.sina.weibo.lightning.jsbridge.model.BridgeRequest;

import org.json.JSONException;

/**
 * @Title: SharingContentAction
 * @Description: 分享某个链接
 */
public class SharingContentAction extends AbstractBrowserAction {

    @Override
    public void startAction(Activity activity, BridgeRequest data) {
        String params = data.getParams();
        JsBridgeShareData shareData = null;
        try {
            shareData = JsBridgeShareData.parse(params);
        } catch (JSONException e) {
        }
        if (shareData == null) {
            setParamMissingResult(null);
            return;
        }

        BrowserBaseAction action = getBrowserBaseAction();
        if (action == null) {
            setFailureResult(StatusCode.STATUS_CODE_NO_RESULT, "not support");
            return;
        }

        // Nothing is shared here; the browser action only receives the data, and success means it
        // was handed over.
        action.onJsShareDataChanged(shareData);
        setSuccessfulResult(null);
    }
}
