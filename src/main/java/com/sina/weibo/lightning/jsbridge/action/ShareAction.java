/*
 * Handles a bridge request to share the current page to one third-party channel, chosen by a
 * numeric "type" in the request JSON. The share data comes from the hosting browser action, and
 * the type is converted to a ShareTypes channel. For WeChat, Moments and QQ, the code first checks
 * that the client app is installed. When the activity is a WeiboContext, it queues a
 * GetShareDataTask on TaskExecutor and reports success at once, so success means the task was
 * queued, not that sharing finished.
 */
package com.sina.weibo.lightning.jsbridge.action;

import android.app.Activity;
import android.text.TextUtils;

import com.sina.weibo.lightning.browser.R;
import com.sina.weibo.lightning.browser.base.BrowserBaseAction;
import com.sina.weibo.lightning.foundation.share.GetShareDataTask;
import com.sina.weibo.lightning.foundation.share.ShareData;
import com.sina.weibo.lightning.foundation.share.ShareTypes;
import com.sina.weibo.lightning.foundation.share.platform.QqShareManager;
import com.sina.weibo.lightning.foundation.share.platform.ShareManager;
import com.sina.weibo.lightning.jsbridge.base.AbstractBrowserAction;
import com.sina.weibo.lightning.jsbridge.StatusCode;
import com.sina.weibo.lightning.jsbridge.model.BridgeRequest;
import com.sina.weibo.wcfc.common.task.TaskExecutor;
import com.sina.weibo.wcff.WeiboContext;

import org.json.JSONObject;

/**
 * @Title: ShareAction
 * @Description: 分享到第三方平台
 */
public class ShareAction extends AbstractBrowserAction {

    public ShareAction() {
    }

    @Override
    protected void startAction(Activity activity, BridgeRequest data) {
        String params = data.getParams();
        if (TextUtils.isEmpty(params)) {
            setParamMissingResult("type");
            return;
        }

        // A malformed JSON string is swallowed here rather than ending the request, which leaves
        // paramsJson null.
        JSONObject paramsJson = null;
        try {
            paramsJson = new JSONObject(params);
        } catch (Exception e) {
        }

        // Both a parse failure and an absent "type" key end with 0, which is then passed to
        // ShareTypes.fromType like any other value.
        int type = 0;
        if (paramsJson != null) {
            type = paramsJson.optInt("type");
        }

        BrowserBaseAction action = getBrowserBaseAction();
        if (action == null) {
            setFailureResult(StatusCode.STATUS_CODE_NO_RESULT, "not support");
            return;
        }
        // The share content comes from the browser action, not from the request; the request only
        // selects the channel.
        ShareData shareData = action.getShareData();
        ShareTypes shareChannel = ShareTypes.fromType(type);
        String msg = null;
        // Only WeChat, Moments and QQ are checked for an installed app; any other channel goes
        // straight on to the task.
        switch (shareChannel) {
            case WECHAT:
            case WECHAT_MOMENTS:
                if (!ShareManager.getInstance(activity).isWeixinInstalled()) {
                    msg = activity.getResources().getString(R.string.weixin_not_installed);
                    setFailureResult(StatusCode.STATUS_CODE_NO_RESULT, msg);
                    return;
                }
                break;
            case QQ:
                if (!QqShareManager.getInstance(activity).isInstalled(activity)) {
                    msg = activity.getResources().getString(R.string.qq_not_installed);
                    setFailureResult(StatusCode.STATUS_CODE_NO_RESULT, msg);
                    return;
                }
                break;
        }
        // The task needs a WeiboContext, so it is queued and success is reported only when the
        // activity is one.
        if (activity instanceof WeiboContext) {
            GetShareDataTask getShareDataTask = new GetShareDataTask(shareData, shareChannel, (WeiboContext) activity);
            TaskExecutor.getInstance().execute(getShareDataTask);
            setSuccessfulResult(null);
        }
    }
}
