/*
 * Answers a JS bridge request with the logged-in user's profile, taken from AccountManager's
 * JsonUserInfo. It fails with STATUS_CODE_NO_RESULT when there is no user info. Otherwise a fixed
 * set of thirteen profile fields is copied into the reply.
 */
package com.sina.weibo.lightning.jsbridge.action;

import android.app.Activity;

import com.sina.weibo.WeiboApp;
import com.sina.weibo.lightning.jsbridge.StatusCode;
import com.sina.weibo.lightning.jsbridge.base.AbstractBrowserAction;
import com.sina.weibo.lightning.jsbridge.model.BridgeRequest;
import com.sina.weibo.lightning.jsbridge.model.BridgeResult;
import com.sina.weibo.wcff.account.AccountManager;
import com.sina.weibo.wcff.account.model.JsonUserInfo;
import com.sina.weibo.wcff.service.ServiceManager;

import org.json.JSONException;
import org.json.JSONObject;

public class GetUserInfoAction extends AbstractBrowserAction {

    @Override
    protected void startAction(Activity activity, BridgeRequest data) {
        // WeiboApp.init runs before the AccountManager lookup through ServiceManager.
        WeiboApp.init();
        AccountManager accountManager = ServiceManager.getInstance().
                get(AccountManager.class);
        JsonUserInfo jsonUserInfo = accountManager.getJsonUserInfo();
        // A null JsonUserInfo is reported as a failure with the message "jsonUserInfo == null"
        // instead of an empty success.
        if (jsonUserInfo != null) {
            setSuccessResult(jsonUserInfo);
        } else {
            setFailureResult(StatusCode.STATUS_CODE_NO_RESULT, "jsonUserInfo == null");
        }

    }

    private void setSuccessResult(JsonUserInfo userInfo) {
        BridgeResult rResult = new BridgeResult();
        rResult.setStatusCode(StatusCode.STATUS_CODE_OK);
        rResult.setFailed(false);
        JSONObject params = new JSONObject();
        // Fields are copied as they are. With Android's JSONObject, a null String field such as
        // remark removes its key instead of sending null.
        try {
            params.put("id", userInfo.id);
            params.put("screen_name", userInfo.screen_name);
            params.put("description", userInfo.description);
            params.put("gender", userInfo.gender);
            params.put("verified", userInfo.verified);
            params.put("verified_type", userInfo.verified_type);
            params.put("remark", userInfo.remark);
            params.put("avatar_large", userInfo.avatar_large);
            params.put("avatar_hd", userInfo.avatar_hd);
            params.put("verified_reason", userInfo.verified_reason);
            params.put("verified_type_ext", userInfo.verified_type_ext);
            params.put("mbtype", userInfo.mbtype);
            params.put("mbrank", userInfo.mbrank);
        } catch (JSONException je) {
            je.printStackTrace();
            // On a JSONException the failure result is sent and the method returns, so rResult is
            // never delivered and the two results cannot both be set.
            setFailureResult(StatusCode.STATUS_CODE_INTERNAL_ERROR, je);
            return;
        }
        rResult.setParams(params);
        setResultAndFinish(rResult);
    }
}
