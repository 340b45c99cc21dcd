package com.sina.weibo.lightning.jsbridge.action;

import android.app.Activity;
import android.app.Dialog;

import com.sina.weibo.lightning.foundation.share.core.ShareManager;
import com.sina.weibo.lightning.jsbridge.base.JsBridgeAction;
import com.sina.weibo.lightning.jsbridge.model.JsRequest;
import com.sina.weibo.wcfc.utils.StorageUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class BindWeixinAction extends JsBridgeAction implements ShareManager.ShareListener {


    private Dialog mPgDialog;

    @Override
    public void startAction(Activity host, JsRequest jsRequest) {
        ShareManager shareManager = ShareManager.getInstance(StorageUtils.getContext());
        shareManager.setListener(this);
    }


    @Override
    public void onAuthResult(boolean result, String code) {
        JSONObject params = new JSONObject();
        try {
            params.put("success", result ? 1 : 0);
            params.put("msg", code);
        } catch (JSONException e) {

        }
        setSuccessfulResult(params);
    }
}
