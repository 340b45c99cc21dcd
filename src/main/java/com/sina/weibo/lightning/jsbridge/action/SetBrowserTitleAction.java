/*
 * Sets the browser toolbar title from the "title" field of the request's JSON params by passing it
 * to the BrowserBaseAction returned by getBrowserBaseAction. It reports success, a missing-title
 * result, or a "not support" failure when no base action exists.
 */
package com.sina.weibo.lightning.jsbridge.action;

import android.app.Activity;
import android.text.TextUtils;

import com.sina.weibo.lightning.browser.base.BrowserBaseAction;
import com.sina.weibo.lightning.jsbridge.StatusCode;
import com.sina.weibo.lightning.jsbridge.base.AbstractBrowserAction;
import com.sina.weibo.lightning.jsbridge.model.BridgeRequest;
import com.sina.weibo.wcfc.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 在toolbar显示title的文字
 */
public class SetBrowserTitleAction extends AbstractBrowserAction {

    @Override
    public void startAction(Activity activity, BridgeRequest bridgeMessage) {

        String paramsJson = bridgeMessage.getParams();
        if (TextUtils.isEmpty(paramsJson)) {
            setParamMissingResult("title");
            return;
        }
        String title = null;
        try {
            // optString yields an empty string when the key is absent, and malformed JSON leaves
            // title null, so both end at the check below as a missing title.
            title = new JSONObject(paramsJson).optString("title");
        } catch (JSONException e) {
            LogUtils.exception(e);
        }
        if (TextUtils.isEmpty(title)) {
            setParamMissingResult("title");
            return;
        }
        BrowserBaseAction baseAction = getBrowserBaseAction();
        if (baseAction == null) {
            setFailureResult(StatusCode.STATUS_CODE_NO_RESULT, "not support");
        } else {
            baseAction.onJsTitleChanged(title);
            setSuccessfulResult(null);
        }
    }
}
