/*
 * Logs the user in from an ALT that a web page passes through the JS bridge. startAction reads the
 * alt and thirdregist params, checks the activity type and the domain permission, then runs a
 * LoginTask with this action as its callback. LoginTask reports back through the callback methods.
 * The work-thread one stores the user, the UI-thread one records the result and either opens the
 * fill-info screen or returns an OK result, and handleLoginTaskError records and reports a
 * failure. The activity is stored in mActivity before the task starts, and every callback reads it
 * back from there.
 */
package com.sina.weibo.lightning.jsbridge.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.sina.weibo.lightning.foundation.account.manager.AccountManager;
import com.sina.weibo.lightning.foundation.base.AbstractActivity;
import com.sina.weibo.lightning.jsbridge.StatusCode;
import com.sina.weibo.lightning.jsbridge.base.AbstractBrowserAction;
import com.sina.weibo.lightning.jsbridge.model.BridgeRequest;
import com.sina.weibo.lightning.jsbridge.model.BridgeResult;
import com.sina.weibo.lightning.jsbridge.task.LoginTask;
import com.sina.weibo.lightning.jsbridge.utils.JsBridgeUtils;
import com.sina.weibo.wcfc.common.task.ExtendedAsyncTask;
import com.sina.weibo.wcfc.utils.LogUtils;
import com.sina.weibo.wcff.account.model.User;

import java.lang.ref.WeakReference;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;

public class LoginWithALTAction extends AbstractBrowserAction implements LoginTask.Callback {

    /**
     * Held weakly so the running login task does not keep the activity alive; the callbacks that
     * check it treat a cleared reference as gone.
     */
    private WeakReference<AbstractActivity> mActivity;
    private String alt;
    // ALT是否需要注册。 true:需要; false:不需要
    private Boolean thirdregist;
    // 免密登录Task
    private LoginTask mLoginTask;

    @Override
    protected void startAction(Activity activity, BridgeRequest bridgeMessage) {

        String paramsJson = bridgeMessage.getParams();
        // Fills alt and thirdregist from the JSON; a missing alt key yields an empty string, which
        // the next check rejects.
        parseALT(paramsJson);

        if (TextUtils.isEmpty(alt)) {
            setFailureResult(StatusCode.STATUS_CODE_MISSING_PARAMS, "Error:ALT is null.");
            return;
        }
        if (activity == null || !(activity instanceof AbstractActivity)) {
            setFailureResult(StatusCode.STATUS_CODE_MISSING_PARAMS,
                    "Error:Make sure the Activity is com.sina.weibo.lightning.foundation.base.AbstractActivity");
            return;
        }
        if (!JsBridgeUtils.isDomainAllowed(activity)) {
            setFailureResult(StatusCode.STATUS_CODE_SERVICE_FORBIDDEN, "service for selected domain is denied");
            return;
        }
        // A second request while the task runs is dropped here without any result being set for
        // it.
        if (isLoginTaskRunning()) {
            return;
        }
        mActivity = new WeakReference<AbstractActivity>((AbstractActivity) activity);
        try {
            LoginTask.Params param = new LoginTask.Params();
            param.alt = alt;
            param.thirdRegist = thirdregist;
            // The action passes itself as the callback, so the task's outcome comes back through
            // the methods below.
            mLoginTask = new LoginTask(mActivity.get(), this, param);
            mLoginTask.execute();
            //Task 创建失败
        } catch (RejectedExecutionException e) {
            // Reached when the executor refuses the task, which is reported as an internal error.
            setFailureResult(StatusCode.STATUS_CODE_INTERNAL_ERROR, "Error:Some exceptions occured in LoginTask.");
            return;
        }
    }

    /**
     * 解析Json中的ALT
     */
    private void parseALT(String paramsJson) {
        // Empty params or JSON that fails to parse leave both fields as they were from any earlier
        // call; optBoolean yields false when thirdregist is absent.
        if (!TextUtils.isEmpty(paramsJson)) {
            try {
                JSONObject params = new JSONObject(paramsJson);
                alt = params.optString("alt");
                thirdregist = params.optBoolean("thirdregist");
            } catch (Exception e) {
            }
        }
    }

    /**
     * 判断登录Task是否正在执行
     */
    private boolean isLoginTaskRunning() {
        // True only while the task is in RUNNING status, so a finished or never-created task lets
        // a new login start.
        return mLoginTask != null && mLoginTask.getStatus() == ExtendedAsyncTask.Status.RUNNING;
    }

    @Override
    public void handleLoginTaskError(Throwable error) {
        // Records a failed "h5" login with the error message before reporting the failure to the
        // page.
        AccountManager.recordLoginResult("h5", false, error.getMessage(), mActivity.get());
        setFailureResult(StatusCode.STATUS_CODE_SERVICE_FORBIDDEN, "Error:" + error.getMessage());
    }

    @Override
    public void onLoginSuccessInUIThread(User user) {
        AccountManager.recordLoginResult("h5", true, "", mActivity.get());
        String followScheme = user.getGoto_scheme();
        // A non-empty goto_scheme sends the user to the fill-info screen instead of returning a
        // normal result.
        if (!TextUtils.isEmpty(followScheme) && mActivity != null && mActivity.get() != null) {
            LogUtils.debug("alt_login", "login alt result goto_scheme:" + followScheme);
            // commit writes synchronously, so follow_scheme is stored before the fill-info
            // activity is started.
            SharedPreferences accountPreferences = mActivity.get().getSharedPreferences(
                    "com.sina.weibo.lighting.action.account_new", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = accountPreferences.edit();
            editor.putString("follow_scheme", followScheme);
            editor.commit();
            LogUtils.debug("alt_login", "verify start fillinfo");
            // Targets the fill-info activity by explicit package and class name; the "from" extra
            // carries this action's canonical class name.
            Intent fillInfo = new Intent().setClassName("com.sina.weibolite",
                    "com.sina.weibo.lightning.account.NewFillUserInfoActivity");
            fillInfo.putExtra("from", this.getClass().getCanonicalName());
            mActivity.get().startActivity(fillInfo);
            accountPreferences.edit().putBoolean("sms_first_login", false).apply();
            LogUtils.debug("alt_login", "verify end fillinfo");
            // Ends the action without building a BridgeResult on this path.
            finish();
        } else {
            BridgeResult rep = new BridgeResult();
            rep.setStatusCode(StatusCode.STATUS_CODE_OK);
            rep.setFailed(false);
            setResultAndFinish(rep);
        }

    }

    @Override
    public void onLoginSuccessInWorkThread(User user) {
        // Adds the account only when the activity is still alive and the user has a non-empty
        // gsid; otherwise nothing is stored.
        if (mActivity == null || mActivity.get() == null || user == null || TextUtils.isEmpty(user.getGsid())) {
            return;
        }
        AccountManager.addUser(mActivity.get(), user);
    }

}
