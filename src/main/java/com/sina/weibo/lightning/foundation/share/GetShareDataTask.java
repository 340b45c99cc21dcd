/*
 * Builds the outgoing text on a background thread in doInBackground and sends it on the main
 * thread in onPostExecute. WEIBO goes through the router to the composer. WECHAT and
 * WECHAT_MOMENTS target the WeChat package, and QQ and QZONE both target the QQ package with the
 * same plain-text intent.
 */
package com.sina.weibo.lightning.foundation.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.sina.weibo.router.Router;
import com.sina.weibo.wcfc.common.task.ExtendedAsyncTask;
import com.sina.weibo.wcfc.utils.Logger;
import com.sina.weibo.wcff.WeiboContext;

/**
 * Sends a share to its channel: WeChat, QQ and QZone get an ACTION_SEND for their app; Weibo
 * opens the composer. A mini program share also hands on its path and picture URL.
 */
public class GetShareDataTask extends ExtendedAsyncTask<Void, Void, String> {

    public static final String WEIXIN_PACKAGE = "com.tencent.mm";
    public static final String QQ_PACKAGE = "com.tencent.mobileqq";
    /**
     * Extra keys the receiving app reads for a mini program share; they are added only when the
     * share carries a mini program path.
     */
    public static final String EXTRA_MINI_PROGRAM_PATH = "mini_program_path";
    public static final String EXTRA_PIC_URL = "pic_url";

    private final ShareData shareData;
    private final ShareTypes shareType;
    private final WeiboContext weiboContext;

    public GetShareDataTask(ShareData shareData, ShareTypes shareType, WeiboContext weiboContext) {
        this.shareData = shareData;
        this.shareType = shareType;
        this.weiboContext = weiboContext;
    }

    /**
     * The text that goes out: the picture's URL for a picture, else the title with the link.
     */
    @Override
    protected String doInBackground(Void... params) {
        if (shareData.shareType == ShareTypes.ContentType.PICTURE) {
            return shareData.picUrl;
        }
        StringBuilder text = new StringBuilder();
        // Title and link are joined by one space, and empty parts are skipped: title A with link B
        // gives "A B", a missing title gives just B, and both missing give an empty text.
        for (String part : new String[] { shareData.title, shareData.targetUrl }) {
            if (!TextUtils.isEmpty(part)) {
                text.append(text.length() > 0 ? " " : "").append(part);
            }
        }
        return text.toString();
    }

    @Override
    protected void onPostExecute(String text) {
        Activity activity = weiboContext.getActivity();
        // The screen may have closed while the text was being built; the share is then dropped
        // silently.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (shareType == ShareTypes.WEIBO) {
            Bundle extras = new Bundle();
            // Composer text set by the page replaces the built title-and-link text.
            extras.putString("content", TextUtils.isEmpty(shareData.shareComposer) ? text : shareData.shareComposer);
            Router.getInstance().open("/composer").withExtras(extras).start(weiboContext);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.setPackage(shareType == ShareTypes.WECHAT || shareType == ShareTypes.WECHAT_MOMENTS
                ? WEIXIN_PACKAGE : QQ_PACKAGE);
        intent.putExtra(Intent.EXTRA_SUBJECT, shareData.title);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        if (!TextUtils.isEmpty(shareData.miniProPath)) {
            intent.putExtra(EXTRA_MINI_PROGRAM_PATH, shareData.miniProPath);
            // A picture URL is attached only alongside a mini program path.
            if (!TextUtils.isEmpty(shareData.picUrl)) {
                intent.putExtra(EXTRA_PIC_URL, shareData.picUrl);
            }
        }
        try {
            // The package is fixed, so if that app is not installed startActivity throws and the
            // share ends after the error is logged.
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.logException(e);
        }
    }
}
