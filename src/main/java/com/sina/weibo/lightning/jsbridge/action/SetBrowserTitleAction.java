package com.sina.weibo.lightning.jsbridge.action;

import android.app.Activity;
import android.text.TextUtils;

import com.sina.weibo.lightning.browser.action.BrowserBaseAction;
import com.sina.weibo.lightning.jsbridge.BridgeConstants;
import com.sina.weibo.lightning.jsbridge.base.BaseAction;
import com.sina.weibo.lightning.jsbridge.model.BridgeMessage;
import com.sina.weibo.wcfc.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 在toolbar显示title的文字
 */
public class SetBrowserTitleAction extends BaseAction {

    @Override
    public void startAction(Activity activity, BridgeMessage bridgeMessage) {

        String paramsJson = bridgeMessage.getParams();
        if (TextUtils.isEmpty(paramsJson)) {
            setParamMissingResult("title");
            return;
        }
        String title = null;
        try {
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
            setFailureResult(BridgeConstants.STATUS_CODE_NO_RESULT, "not support");
        } else {
            baseAction.setTitle(title);
            setSuccessfulResult(null);
        }
    }
}
