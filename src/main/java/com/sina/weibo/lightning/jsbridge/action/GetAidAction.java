package com.sina.weibo.lightning.jsbridge.action;

import android.app.Activity;

import com.sina.weibo.lightning.jsbridge.JsStatusCode;
import com.sina.weibo.lightning.jsbridge.base.JsBridgeAction;
import com.sina.weibo.lightning.jsbridge.model.JsRequest;
import com.sina.weibo.lightning.jsbridge.model.JsResult;
import com.sina.weibo.wcff.config.ConfigManager;
import com.sina.weibo.wcff.config.impl.AppConfig;
import com.sina.weibo.wcff.service.ServiceManager;

import org.json.JSONException;
import org.json.JSONObject;

public class GetAidAction extends JsBridgeAction {

    @Override
    protected void startAction(Activity activity, JsRequest data) {
        ConfigManager configManager = (ConfigManager) ServiceManager.getInstance().
                get(ConfigManager.class);
        AppConfig appConfig = (AppConfig) configManager.getConfig(0);
        String aid = appConfig.getAid();
        setSuccessResult(aid);
    }

    private void setSuccessResult(String aid) {
        JsResult rResult = new JsResult();
        rResult.setStatusCode(JsStatusCode.STATUS_CODE_OK);
        rResult.setNeedCallback(false);
        JSONObject params = new JSONObject();
        try {
            params.put("aid", aid);
        } catch (JSONException je) {

        }
        rResult.setData(params);
        setResultAndFinish(rResult);
    }
}
