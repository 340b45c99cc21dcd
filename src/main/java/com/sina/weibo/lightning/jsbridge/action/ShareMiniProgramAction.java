/*
 * Handles a bridge request to share a WeChat mini program. parseData reads title, des, path, url
 * and pic from the request JSON into a ShareData, and checkParams rejects it unless title, path,
 * pic and url are all non-empty. Valid data goes to a GetShareDataTask with the fixed WECHAT
 * channel on TaskExecutor, and success is reported as soon as the task is queued.
 */
package com.sina.weibo.lightning.jsbridge.action;

import android.app.Activity;
import android.text.TextUtils;

import com.sina.weibo.lightning.foundation.share.GetShareDataTask;
import com.sina.weibo.lightning.foundation.share.ShareData;
import com.sina.weibo.lightning.foundation.share.ShareTypes;
import com.sina.weibo.lightning.jsbridge.base.AbstractBrowserAction;
import com.sina.weibo.lightning.jsbridge.StatusCode;
import com.sina.weibo.lightning.jsbridge.model.BridgeRequest;
import com.sina.weibo.wcfc.utils.Logger;
import com.sina.weibo.wcfc.common.task.TaskExecutor;
import com.sina.weibo.wcff.WeiboContext;

import org.json.JSONObject;

/**
 * 分享到微信小程序
 */

public class ShareMiniProgramAction extends AbstractBrowserAction {

    @Override
    protected void startAction(Activity activity, BridgeRequest data) {
        if (data == null) {
            return;
        }

        ShareData shareData = parseData(data.getParams());
        // A null here means checkParams has already set a failure result.
        if (shareData == null) {
            return;
        }

        if (activity instanceof WeiboContext) {
            // The channel is always WECHAT here, whatever the request contains.
            GetShareDataTask getShareDataTask = new GetShareDataTask(shareData, ShareTypes.WECHAT, (WeiboContext) activity);
            TaskExecutor.getInstance().execute(getShareDataTask);
            setSuccessfulResult(null);
        }
    }

    private ShareData parseData(String params) {
        String title = null;
        String des = null;
        String path = null;
        String url = null;
        String pic = null;
        Logger.debug("shareMiniProgram_js", "param : " + params);
        // An empty or malformed params string does not return early: it leaves every field null,
        // so checkParams then fails on all four required fields.
        if (!TextUtils.isEmpty(params)) {
            try {
                JSONObject json = new JSONObject(params);
                // optString yields an empty string for an absent key, which TextUtils.isEmpty
                // treats the same as null; des is read but never checked, so it may be empty.
                title = json.optString("title");
                des = json.optString("des");
                path = json.optString("path");
                url = json.optString("url");
                pic = json.optString("pic");
            } catch (Exception e) {
            }
        }
        ShareData data = new ShareData();
        data.title = title;
        data.desc = des;
        data.miniProPath = path;
        data.targetUrl = url;
        data.picUrl = pic;
        if (!checkParams(data)) {
            data = null;
        }
        return data;
    }

    /**
     * Every check runs even after one fails, so with several fields missing, setFailureResult is
     * called once for each, in the order title, path, pic, url. For example, {"title":"t"}
     * triggers the path, pic and url messages.
     */
    private boolean checkParams(ShareData data) {
        boolean flag = true;
        if (TextUtils.isEmpty(data.title)) {
            setFailureResult(StatusCode.STATUS_CODE_MISSING_PARAMS, "Error:title is null.");
            flag = false;
        }
        if (TextUtils.isEmpty(data.miniProPath)) {
            setFailureResult(StatusCode.STATUS_CODE_MISSING_PARAMS, "Error:path is null.");
            flag = false;
        }
        if (TextUtils.isEmpty(data.picUrl)) {
            setFailureResult(StatusCode.STATUS_CODE_MISSING_PARAMS, "Error:pic is null.");
            flag = false;
        }
        if (TextUtils.isEmpty(data.targetUrl)) {
            setFailureResult(StatusCode.STATUS_CODE_MISSING_PARAMS, "Error:url is null.");
            flag = false;
        }
        return flag;
    }
}
