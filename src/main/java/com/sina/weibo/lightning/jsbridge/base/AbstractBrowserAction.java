/*
 * Base for bridge actions. The public startAction stores the browser context and the callback,
 * then hands off to the subclass's startAction. The subclass reports through setResult, which
 * leaves the action open, or through one of the result builders. Each builder fills a BridgeResult
 * and goes through setResultAndFinish. finish then removes the registered listener and drops the
 * context and the callback. Any later result is ignored, and getActivity returns null.
 */
package com.sina.weibo.lightning.jsbridge.base;

import android.app.Activity;
import android.text.TextUtils;

import com.sina.weibo.lightning.browser.BrowserManager;
import com.sina.weibo.lightning.browser.base.BrowserBaseAction;
import com.sina.weibo.lightning.browser.base.BrowserContext;
import com.sina.weibo.lightning.jsbridge.StatusCode;
import com.sina.weibo.lightning.jsbridge.interfaces.ActionHandler;
import com.sina.weibo.lightning.jsbridge.interfaces.BridgeEventListener;
import com.sina.weibo.lightning.jsbridge.model.BridgeRequest;
import com.sina.weibo.lightning.jsbridge.model.BridgeResult;

import org.json.JSONObject;

/**
 * JSBridge Action接口实现抽象类
 *
 */

public abstract class AbstractBrowserAction implements ActionHandler {

    /**
     * This is set on each start and cleared by finish, so it is non-null only while the action is
     * running.
     */
    private BrowserContext mBrowserContext;

    private String mEventListenerId = null;

    /**
     * This is null after finish, so setResult and setResultAndFinish do nothing once the action
     * has finished.
     */
    private ResultCallback mListener;

    /**
     * The context and callback are stored before the subclass runs, because the subclass may
     * report a result synchronously inside its own startAction.
     */
    @Override
    public void startAction(Activity activity, BrowserContext browserContext, BridgeRequest bridgeRequest, ResultCallback listener) {
        mBrowserContext = browserContext;
        mListener = listener;
        startAction(activity, bridgeRequest);
    }


    protected Activity getActivity() {
        return mBrowserContext != null ? mBrowserContext.getActivity() : null;
    }

    /**
     * Unlike getActivity, this has no null check, so calling it after finish throws a
     * NullPointerException.
     */
    protected BrowserBaseAction getBrowserBaseAction() {
        return mBrowserContext.getBaseAction();
    }


    /**
     * Only one id is stored, so finish removes only the listener that was registered last.
     */
    protected void addBrowserEventListener(BridgeEventListener eventListener) {
        mEventListenerId = BrowserManager.currentTimestamp();
        mBrowserContext.addEventListener(mEventListenerId, eventListener);
    }

    /**
     * 设置Action执行结果，不会关闭Action
     */
    protected void setResult(BridgeResult result) {
        if (mListener != null) {
            mListener.onResult(result);
        }
    }

    /**
     * 设置Action执行结果，会关闭Action
     */
    protected void setResultAndFinish(BridgeResult result) {
        if (mListener != null) {
            mListener.onResult(result);
        }
        // The callback gets the result before finish clears it.
        finish();
    }

    /**
     * Action关闭回调
     */
    protected void finish() {
        // A second result after finish finds the context already dropped.
        if (mBrowserContext != null) {
            mBrowserContext.removeEventListener(mEventListenerId);
        }
        mBrowserContext = null;
        mListener = null;
    }


    /**
     * Builds a result with failed set to false, status OK and the given params, then finishes the
     * action.
     */
    public void setSuccessfulResult(JSONObject params) {
        BridgeResult result = new BridgeResult();
        result.setParams(params);
        result.setFailed(false);
        result.setStatusCode(StatusCode.STATUS_CODE_OK);
        setResultAndFinish(result);
    }

    public void setFailureResult(StatusCode statusCode, String errorMessage) {
        BridgeResult result = new BridgeResult();
        result.setFailed(true);
        result.setStatusCode(statusCode);
        result.setErrorMessage(errorMessage);
        setResultAndFinish(result);
    }

    /**
     * A null exception leaves the error message unset, so BridgeResult.getParams adds no
     * error_message key.
     */
    public void setFailureResult(StatusCode statusCode, Exception errorMessage) {
        BridgeResult result = new BridgeResult();
        result.setFailed(true);
        result.setStatusCode(statusCode);
        if (errorMessage != null) {
            result.setErrorMessage(errorMessage.getMessage());
        }
        setResultAndFinish(result);
    }

    /**
     * For example, paramName "url" gives the message "missing 'url' parameter". A null or empty
     * name gives the message "missing parameter".
     */
    public void setParamMissingResult(String paramName) {
        BridgeResult result = new BridgeResult();
        result.setFailed(true);
        result.setStatusCode(StatusCode.STATUS_CODE_MISSING_PARAMS);
        String errorMessage = "missing parameter";
        if (!TextUtils.isEmpty(paramName)) {
            errorMessage = "missing '" + paramName + "' parameter";
        }
        result.setErrorMessage(errorMessage);
        setResultAndFinish(result);
    }

    public void setIllegalAccessResult() {
        BridgeResult result = new BridgeResult();
        result.setFailed(true);
        result.setStatusCode(StatusCode.STATUS_CODE_ILLEGAL_ACCESS);
        String errorMessage = "Illegal access";
        result.setErrorMessage(errorMessage);
        setResultAndFinish(result);
    }

    public void setCancelledResult() {
        BridgeResult result = new BridgeResult();
        result.setFailed(true);
        result.setStatusCode(StatusCode.STATUS_CODE_USER_CANCELLED);
        String errorMessage = "user cancelled";
        result.setErrorMessage(errorMessage);
        setResultAndFinish(result);
    }

    /**
     * 由子类实现处理请求
     */
    protected abstract void startAction(Activity activity, BridgeRequest bridgeRequest);


}
