package com.sina.weibo.lightning.jsbridge.action;

import android.app.Activity;
import android.os.Bundle;

import com.sina.weibo.lightning.browser.base.BrowserBaseAction;
import com.sina.weibo.lightning.jsbridge.JsStatusCode;
import com.sina.weibo.lightning.jsbridge.base.JsBridgeAction;
import com.sina.weibo.lightning.jsbridge.model.JsRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class GetOpenMoreMenuAction extends JsBridgeAction {

    @Override
    public void startAction(Activity host, JsRequest jsRequest) {
        BrowserBaseAction baseAction = getBrowserBaseAction();
        if (baseAction == null) {
            setFailureResult(JsStatusCode.STATUS_CODE_NO_RESULT, "not support");
        } else {
            baseAction.openMoreMenu();
            setResultData(null);
        }

    }

    private void setResultData(Bundle bundle) {
        JSONObject resultObj = new JSONObject();
        int selectedCode = 0;
        String selectedTitle = "";
        if (bundle != null) {
            selectedCode = bundle.getInt("more_item_action_code");
            selectedTitle = bundle.getString("more_item_title", "");
        }
        try {
            resultObj.put("selected_code", selectedCode);
            resultObj.put("selected_title", selectedTitle);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        setSuccessfulResult(resultObj);
    }
}
