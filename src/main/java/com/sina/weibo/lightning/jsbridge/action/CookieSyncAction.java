/*
 * Answers a JS bridge request for a valid login cookie. If the user is not logged in, the login
 * screen is opened and no answer is sent at once. If the stored cookie is present and unexpired,
 * it is synced and the uid is returned immediately. Otherwise a refresh is started, and the answer
 * comes later through the registered event listener.
 */
package com.sina.weibo.lightning.jsbridge.action;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.sina.weibo.lightning.jsbridge.StatusCode;
import com.sina.weibo.lightning.jsbridge.base.AbstractBrowserAction;
import com.sina.weibo.lightning.jsbridge.interfaces.BridgeEventListener;
import com.sina.weibo.lightning.jsbridge.model.BridgeRequest;
import com.sina.weibo.lightning.jsbridge.model.BridgeResult;
import com.sina.weibo.router.Router;
import com.sina.weibo.wcff.CookieContext;
import com.sina.weibo.wcff.WeiboContext;
import com.sina.weibo.wcff.account.AccountManager;
import com.sina.weibo.wcff.account.model.User;
import com.sina.weibo.wcff.model.CookieData;
import com.sina.weibo.wcff.service.ServiceManager;
import com.sina.weibo.wcff.utils.CookieUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CookieSyncAction extends AbstractBrowserAction {

    private Dialog mPgDialog;

    @Override
    public void startAction(Activity host, BridgeRequest jsRequest) {
        // The listener is registered before any check, so an answer that depends on a cookie
        // refresh or a login can still arrive through onEvent after startAction returns.
        CookieBrowserEventListener listener = new CookieBrowserEventListener(host);
        addBrowserEventListener(listener);

        String dataParams = jsRequest.getParams();
        boolean hasForceUpdateData = parseNeedForceUpdate(dataParams);
        //检测登录的合法性
        boolean isLoginValid = checkLoginValid(host, hasForceUpdateData);
        // Only a login state other than 2 leads here. The login route is opened with
        // FLAG_ACTIVITY_CLEAR_TOP, and this method sends no bridge result itself.
        if (!isLoginValid) {
            if (host instanceof WeiboContext) {
                WeiboContext weiboContext = (WeiboContext) host;
                Router.getInstance().open("/account/login").withFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start(weiboContext);
            } else {
                Router.getInstance().open("/account/login").withFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start(host);
            }
        }
    }

    /**
     * Empty, malformed or non-object params all give false. Otherwise the value comes from
     * "needForceUpdate", defaulting to false when the key is missing.
     */
    private boolean parseNeedForceUpdate(String dataParams) {
        boolean result = false;
        if (!TextUtils.isEmpty(dataParams)) {
            JSONObject param = null;
            try {
                param = new JSONObject(dataParams);
            } catch (Exception e) {

            }
            if (param == null) {
                result = false;
            } else {
                result = param.optBoolean("needForceUpdate", false);
            }
        }
        return result;
    }

    /**
     * Returns false only when the login state is not 2. In state 2 it returns true whether the
     * cookie was answered at once or a refresh was started.
     */
    private boolean checkLoginValid(Activity host, boolean hasForceUpdateData) {
        boolean result = true;
        AccountManager accountManager = ServiceManager.getInstance().get(AccountManager.class);
        int loginState = accountManager.getLoginState();
        if (loginState != 2) {
            result = false;
        } else {
            User user = accountManager.getActiveUser();
            CookieContext cookieContext = new CookieContext(ServiceManager.getInstance().getAppContext());
            // A forced update always refreshes, even when the cookie is still valid; no result is
            // set here, so the answer has to come from the listener.
            if (hasForceUpdateData) {
                CookieUtils.getInstance(cookieContext).refreshCookie(user);
            } else {
                // The cookie is synced before the result is set, so the uid is only sent back
                // after syncCookie has run.
                boolean isCookieValid = isCookieValid(host, user);
                if (isCookieValid) {//直接返回cookie
                    setAndSyncCookie(host, user);
                    setResult(host, user, true);
                } else {
                    CookieUtils.getInstance(cookieContext).refreshCookie(user);
                }
            }
        }
        return result;
    }

    /**
     * Both conditions must hold: cookie data must exist and must not be expired. Missing data with
     * a false expiry flag still counts as invalid.
     */
    private boolean isCookieValid(Context host, User user) {
        CookieContext cookieContext = new CookieContext(ServiceManager.getInstance().getAppContext());
        CookieData cookieData = CookieUtils.getInstance(cookieContext).getCookieData(user);
        boolean isExpired = CookieUtils.getInstance(cookieContext).isCookieExpired(user);
        return cookieData != null && !isExpired;
    }

    /**
     * Example: a valid cookie with a user whose uid is "123" gives status OK and {"uid":"123"}. A
     * null user or an empty uid turns the result into an internal error, "user is not valid!",
     * even though the cookie was valid.
     */
    private void setResult(Activity host, User user, boolean isCookieValid) {
        BridgeResult rResult = new BridgeResult();

        if (!isCookieValid) {
            rResult.setStatusCode(StatusCode.STATUS_CODE_INTERNAL_ERROR);
            rResult.setFailed(true);
            rResult.setErrorMessage("cookie loading failed!");
        } else {
            rResult.setStatusCode(StatusCode.STATUS_CODE_OK);
            rResult.setFailed(false);
            if (user == null || TextUtils.isEmpty(user.getUid())) {
                rResult.setStatusCode(StatusCode.STATUS_CODE_INTERNAL_ERROR);
                rResult.setFailed(true);
                rResult.setErrorMessage("user is not valid!");
            } else {
                JSONObject params = new JSONObject();
                try {
                    String uid = user.getUid();
                    params.put("uid", uid);
                    rResult.setParams(params);
                } catch (JSONException je) {
                    rResult.setStatusCode(StatusCode.STATUS_CODE_INTERNAL_ERROR);
                    rResult.setFailed(true);
                    rResult.setErrorMessage(je.getMessage());
                }
            }
        }

        setResultAndFinish(rResult);
    }

    private void setAndSyncCookie(Context host, User user) {
        CookieContext cookieContext = new CookieContext(ServiceManager.getInstance().getAppContext());
        CookieUtils.getInstance(cookieContext).syncCookie(user);
    }

    /**
     * Holds the host activity so that later events can build their result against it.
     */
    private class CookieBrowserEventListener implements BridgeEventListener {

        private Activity mActivity;

        public CookieBrowserEventListener(Activity activity) {
            mActivity = activity;
        }

        @Override
        public void onStateChanged(int state) {

        }

        @Override
        public void onEvent(int event, Bundle bundle) {
            // Event 1 cancels the call. Event 2 answers with the current active user, or fails
            // when there is none. Event 3 always fails. Any other event value is ignored and
            // leaves the call open.
            if (event == 1) {
                setCancelledResult();
            } else if (event == 2) {
                AccountManager accountManager = ServiceManager.getInstance().get(AccountManager.class);
                User user = accountManager.getActiveUser();
                if (user != null) {
                    setResult(mActivity, user, true);
                } else {
                    setResult(mActivity, null, false);
                }
            } else if (event == 3) {
                setResult(mActivity, null, false);
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {

        }
    }

}
