/*
 * Answers a JS bridge call by starting a WeChat authorization through the shared ShareManager.
 * This action is registered as the share listener, and the bridge reply is sent from the auth
 * callback rather than from startAction.
 */
package com.sina.weibo.lightning.jsbridge.action;

import android.app.Activity;
import android.app.Dialog;

import com.sina.weibo.lightning.foundation.share.platform.ShareManager;
import com.sina.weibo.lightning.jsbridge.base.AbstractBrowserAction;
import com.sina.weibo.lightning.jsbridge.model.BridgeRequest;
import com.sina.weibo.wcfc.utils.StorageUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class BindWeixinAction extends AbstractBrowserAction implements ShareManager.ShareListener {


    private Dialog mPgDialog;

    @Override
    public void startAction(Activity host, BridgeRequest jsRequest) {
        ShareManager shareManager = ShareManager.getInstance(StorageUtils.getContext());
        // The listener must be set before the auth request, or the callback could not reach this
        // action.
        shareManager.setListener(this);
        shareManager.requestWeixinAuth(host);
    }


    @Override
    public void onAuthResult(boolean result, String code) {
        JSONObject params = new JSONObject();
        try {
            // Example: a successful auth with code "abc" replies {"success":1,"msg":"abc"}; a
            // failed one sends success 0.
            params.put("success", result ? 1 : 0);
            params.put("msg", code);
        } catch (JSONException e) {

        }
        setSuccessfulResult(params);
    }
}
