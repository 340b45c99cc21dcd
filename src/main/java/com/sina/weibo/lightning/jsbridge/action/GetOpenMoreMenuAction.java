/*
 * Answers a JS bridge request by asking the browser to show its share menu. The reply is sent at
 * once and does not wait for a selection.
 */
package com.sina.weibo.lightning.jsbridge.action;

import android.app.Activity;
import android.os.Bundle;

import com.sina.weibo.lightning.browser.base.BrowserBaseAction;
import com.sina.weibo.lightning.jsbridge.StatusCode;
import com.sina.weibo.lightning.jsbridge.base.AbstractBrowserAction;
import com.sina.weibo.lightning.jsbridge.model.BridgeRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class GetOpenMoreMenuAction extends AbstractBrowserAction {

    @Override
    public void startAction(Activity host, BridgeRequest jsRequest) {
        BrowserBaseAction baseAction = getBrowserBaseAction();
        // Without a BrowserBaseAction the call fails with STATUS_CODE_NO_RESULT and "not support",
        // and no menu is requested.
        if (baseAction == null) {
            setFailureResult(StatusCode.STATUS_CODE_NO_RESULT, "not support");
        } else {
            baseAction.onShareRequested();
            // A null bundle is passed, so the reply is always
            // {"selected_code":0,"selected_title":""}.
            setResultData(null);
        }

    }

    private void setResultData(Bundle bundle) {
        JSONObject resultObj = new JSONObject();
        int selectedCode = 0;
        String selectedTitle = "";
        // A bundle would supply the code and title of the chosen item; a missing title falls back
        // to "".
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
