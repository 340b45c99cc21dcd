/*
 * Answers a JS bridge request with the app's aid, read from the AppConfig that ConfigManager
 * returns for index 0. The reply is always marked successful.
 */
package com.sina.weibo.lightning.jsbridge.action;

import android.app.Activity;

import com.sina.weibo.lightning.jsbridge.StatusCode;
import com.sina.weibo.lightning.jsbridge.base.AbstractBrowserAction;
import com.sina.weibo.lightning.jsbridge.model.BridgeRequest;
import com.sina.weibo.lightning.jsbridge.model.BridgeResult;
import com.sina.weibo.wcff.config.ConfigManager;
import com.sina.weibo.wcff.config.impl.AppConfig;
import com.sina.weibo.wcff.service.ServiceManager;

import org.json.JSONException;
import org.json.JSONObject;

public class GetAidAction extends AbstractBrowserAction {

    @Override
    protected void startAction(Activity activity, BridgeRequest data) {
        ConfigManager configManager = ServiceManager.getInstance().
                get(ConfigManager.class);
        // The cast assumes getConfig(0) returns an AppConfig; any other type would throw
        // ClassCastException before a result is set.
        AppConfig appConfig = (AppConfig) configManager.getConfig(0);
        String aid = appConfig.getAid();
        setSuccessResult(aid);
    }

    /**
     * Builds {"aid":value} with status OK. If aid is null, Android's JSONObject.put drops the key,
     * so the reply has empty params.
     */
    private void setSuccessResult(String aid) {
        BridgeResult rResult = new BridgeResult();
        rResult.setStatusCode(StatusCode.STATUS_CODE_OK);
        rResult.setFailed(false);
        JSONObject params = new JSONObject();
        try {
            params.put("aid", aid);
        } catch (JSONException je) {

        }
        rResult.setParams(params);
        setResultAndFinish(rResult);
    }
}
