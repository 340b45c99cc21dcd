/*
 * Handles a bridge request to share a link or a picture from the page to a channel the page picks.
 * parseData reads the JSON into a ShareData and into the shareTo and shareContentType fields,
 * checkParams validates what the content type needs, and share routes links to shareUrl and
 * pictures to sharePic. Those two map shareTo to a ShareTypes channel and queue a GetShareDataTask
 * on TaskExecutor, except that a link with shareTo 1 opens the share dialog instead. Each
 * rejection goes through setFailureResult, and success is reported once the task is queued or the
 * dialog is shown.
 */
package com.sina.weibo.lightning.jsbridge.action;

import android.app.Activity;
import android.text.TextUtils;

import com.sina.weibo.lightning.foundation.share.GetShareDataTask;
import com.sina.weibo.lightning.foundation.share.ShareData;
import com.sina.weibo.lightning.foundation.share.ShareDialogBuilder;
import com.sina.weibo.lightning.foundation.share.ShareModuleGroup;
import com.sina.weibo.lightning.foundation.share.ShareTypes;
import com.sina.weibo.lightning.jsbridge.base.AbstractBrowserAction;
import com.sina.weibo.lightning.jsbridge.StatusCode;
import com.sina.weibo.lightning.jsbridge.model.BridgeRequest;
import com.sina.weibo.wcfc.utils.Logger;
import com.sina.weibo.wcfc.common.task.TaskExecutor;
import com.sina.weibo.wcff.WeiboContext;

import org.json.JSONObject;

/**
 * @Title: ShareToClientAction
 * @Package com.sina.weibo.lightning.jsbridge.action
 */
public class ShareToClientAction extends AbstractBrowserAction {
    /**
     * These fields are filled by parseData and read later by checkParams, share, shareUrl and
     * sharePic, so parseData must run first. A key missing from the JSON gives 0 through optInt,
     * and 0 matches no supported value.
     */
    private int shareTo = -1;
    /**
     * 1 selects the link path and 2 the picture path in checkParams and share; checkParams rejects
     * any other value, so share never runs with one.
     */
    private int shareContentType;

    @Override
    protected void startAction(Activity activity, BridgeRequest data) {
        if (data == null) {
            return;
        }

        // parseData returns null after setting a failure result, and share then does nothing, so
        // no separate null check is needed here.
        ShareData shareData = parseData(data.getParams());
        share(shareData);
    }

    private ShareData parseData(String params) {
        String title = null;
        String content = null;
        String imgUrl = null;
        String webPageUrl = null;
        String composerContent = null;
        Logger.debug("shareToClient_js", "param : " + params);
        // An empty string fails with a missing-params status and malformed JSON with an
        // internal-error status, both before any ShareData is built.
        if (!TextUtils.isEmpty(params)) {
            try {
                JSONObject json = new JSONObject(params);
                // optInt returns 0 for a missing key, so a request without shareContentType fails
                // in checkParams, and one without shareTo reaches the default branch of shareUrl
                // or sharePic.
                shareTo = json.optInt("shareTo");
                shareContentType = json.optInt("shareContentType");
                title = json.optString("title");
                content = json.optString("description");
                imgUrl = json.optString("imageUrl");
                webPageUrl = json.optString("shareUrl");
                composerContent = json.optString("composerContent");
            } catch (Exception e) {
                setFailureResult(StatusCode.STATUS_CODE_INTERNAL_ERROR, "Error:json error.");
                return null;
            }
        } else {
            setFailureResult(StatusCode.STATUS_CODE_MISSING_PARAMS, "Error:json null.");
            return null;
        }
        ShareData data = new ShareData();
        data.title = title;
        data.desc = content;
        data.targetUrl = webPageUrl;
        data.picUrl = imgUrl;
        data.shareComposer = composerContent;
        if (!checkParams(data)) {
            data = null;
        }
        return data;
    }

    /**
     * A link (1) needs title and shareUrl, while a picture (2) needs only imageUrl; description
     * and composerContent are never required. For example, {"shareContentType":1,"title":"t"}
     * fails with the url message only.
     */
    private boolean checkParams(ShareData data) {
        boolean flag = true;
        if (shareContentType == 1) {
            if (TextUtils.isEmpty(data.title)) {
                setFailureResult(StatusCode.STATUS_CODE_MISSING_PARAMS, "Error:title is null.");
                flag = false;
            }
            if (TextUtils.isEmpty(data.targetUrl)) {
                setFailureResult(StatusCode.STATUS_CODE_MISSING_PARAMS, "Error:url is null.");
                flag = false;
            }
        } else if (shareContentType == 2) {
            if (TextUtils.isEmpty(data.picUrl)) {
                setFailureResult(StatusCode.STATUS_CODE_MISSING_PARAMS, "Error:pic is null.");
                flag = false;
            }
        } else {
            setFailureResult(StatusCode.STATUS_CODE_MISSING_PARAMS, "Error:shareContentType not support.");
            flag = false;
        }
        return flag;
    }

    private void share(ShareData shareData) {
        if (shareData == null) {
            return;
        }
        if (shareContentType == 1) {
            shareUrl(shareData);
        } else if (shareContentType == 2) {
            sharePic(shareData);
        }
    }

    /**
     * shareTo maps 2 to WeChat, 3 to Moments, 4 to QQ and 5 to QZone. For 1, the share dialog is
     * shown and no task is queued: the user picks the channel there.
     */
    private void shareUrl(ShareData shareData) {
        ShareTypes shareChannel = ShareTypes.WEIBO;
        switch (shareTo) {
            case 1:
                // The user picks the channel in the dialog, so success is reported without queuing
                // a task.
                new ShareDialogBuilder(getActivity()).setShareData(shareData, true).show(ShareModuleGroup.ShareModule.BROWSER_JSBRIDGE);
                setSuccessfulResult(null);
                return;
            case 2:
                shareChannel = ShareTypes.WECHAT;
                break;
            case 3:
                shareChannel = ShareTypes.WECHAT_MOMENTS;
                break;
            case 4:
                shareChannel = ShareTypes.QQ;
                break;
            case 5:
                shareChannel = ShareTypes.QZONE;
                break;
            default:
                setFailureResult(StatusCode.STATUS_CODE_MISSING_PARAMS, "Error:shareTo is error.");
                return;
        }

        // The task needs a WeiboContext, so it is queued and success is reported only when the
        // activity is one.
        if (getActivity() instanceof WeiboContext) {
            GetShareDataTask getShareDataTask = new GetShareDataTask(shareData, shareChannel, (WeiboContext) getActivity());
            TaskExecutor.getInstance().execute(getShareDataTask);
            setSuccessfulResult(null);
        }
    }

    /**
     * The content type is marked PICTURE before the switch, so it is set on shareData even when
     * shareTo is then rejected. Pictures go only to WeChat (2), Moments (3) or QQ (4). A shareTo
     * of 1 or 5 is refused as unsupported with an internal-error status, while unknown values get
     * missing-params. For example, shareTo 3 with an imageUrl queues a WECHAT_MOMENTS task.
     */
    private void sharePic(ShareData shareData) {
        ShareTypes shareChannel = ShareTypes.WECHAT;
        shareData.shareType = ShareTypes.ContentType.PICTURE;
        switch (shareTo) {
            case 2:
                break;
            case 3:
                shareChannel = ShareTypes.WECHAT_MOMENTS;
                break;
            case 4:
                shareChannel = ShareTypes.QQ;
                break;
            case 1:
            case 5:
                setFailureResult(StatusCode.STATUS_CODE_INTERNAL_ERROR, "not support.");
                return;
            default:
                setFailureResult(StatusCode.STATUS_CODE_MISSING_PARAMS, "Error:shareTo is error.");
                return;
        }

        if (getActivity() instanceof WeiboContext) {
            GetShareDataTask getShareDataTask = new GetShareDataTask(shareData, shareChannel, (WeiboContext) getActivity());
            TaskExecutor.getInstance().execute(getShareDataTask);
            setSuccessfulResult(null);
        }
    }
}
