/*
 * A plain holder filled by parse from the JSON a page sends; its getters and setters only store
 * and return values. pageId, pageTitle, sheetTitle and sheetDesc can be set here but have no
 * getter. parse checks no values: each string is stored as given, and both flags come down to a
 * comparison with 1.
 */
package com.sina.weibo.lightning.jsbridge.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * H5 调起分享面板时的配置数据
 *
 */
public class JsBridgeShareData {

    private String pageId;

    private String pageTitle;

    /**
     * 分享的实际数据
     */
    private ShareContent shareContent;

    /**
     * Set from share_style and read back through isJsBridgeModule, which is its only getter.
     */
    private boolean hideBrowserTools;

    /**
     * 是否不允许分享到微信
     */
    private boolean hideWxFriends;

    private String shareUrl;

    private String sheetTitle;// JS传递过来的分享面板标题

    private String sheetDesc;// JS传递过来的分享面板描述

    private String shareComposer;

    /**
     * thumbUrl, miniProgramPath and sharePicUrl have getters but no setters; parse writes them
     * directly, so on an instance not made by parse they stay null.
     */
    private String thumbUrl;

    private String miniProgramPath;

    private String sharePicUrl;


    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public void setPageTitle(String pageTitle) {
        this.pageTitle = pageTitle;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public ShareContent getShareContent() {
        return shareContent;
    }

    public void setSheetTitle(String sheetTitle) {
        this.sheetTitle = sheetTitle;
    }

    public void setSheetDesc(String sheetDesc) {
        this.sheetDesc = sheetDesc;
    }

    public String getShareComposer() {
        return shareComposer;
    }

    /**
     * share_style 1 asks for the share sheet without the browser tools.
     */
    public boolean isJsBridgeModule() {
        return hideBrowserTools;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public String getMiniProgramPath() {
        return miniProgramPath;
    }

    public String getSharePicUrl() {
        return sharePicUrl;
    }

    public void setShareComposer(String shareComposer) {
        this.shareComposer = shareComposer;
    }

    public void setHideBrowserTools(boolean hideBrowserTools) {
        this.hideBrowserTools = hideBrowserTools;
    }

    public boolean isHideWxFriends() {
        return hideWxFriends;
    }

    public void setHideWxFriends(boolean hideWxFriends) {
        this.hideWxFriends = hideWxFriends;
    }

    /**
     * Replaces any earlier content; passing null clears it, and getShareContent then returns null.
     */
    public void setShareContent(ShareContent shareContent) {
        this.shareContent = shareContent;
    }

    /**
     * Null or empty input gives an object with all defaults. Invalid JSON throws JSONException.
     * Missing string keys become "" through optString. sheet_subtitle is stored as sheetDesc.
     */
    public static JsBridgeShareData parse(String params) throws JSONException {
        JsBridgeShareData data = new JsBridgeShareData();
        if (!TextUtils.isEmpty(params)) {
            // Malformed JSON makes the JSONObject constructor throw, and nothing here catches it,
            // so the caller gets the exception and no partly filled object.
            JSONObject json = new JSONObject(params);
            String pageId = json.optString("page_id");
            String pageTitle = json.optString("page_title");
            // The explicit default is the same value plain optString gives for an absent key, so
            // this read behaves like the others.
            String shareUrl = json.optString("share_url", "");
            String jsTitle = json.optString("sheet_title");
            String jsDesc = json.optString("sheet_subtitle");
            String shareComposer = json.optString("share_composer");
            // Both flags are true only for the value 1. Any other number, or an absent key, gives
            // false.
            boolean hideBrowserTools = json.optInt("share_style", 0) == 1;
            // optInt converts numeric strings, so the string "1" also counts as true, while a
            // boolean true falls back to 0 and gives false.
            boolean hideWxFriends = json.optInt("hide_wx_friends", 0) == 1;
            // Without an "external" object, getShareContent returns null. The description key here
            // is "desc", while ShareContent.fillFrom reads "description".
            JSONObject external = json.optJSONObject("external");
            if (external != null) {
                // Each external field is set even when its key is absent, so an empty external
                // object still yields a ShareContent whose fields are all empty strings.
                String title = external.optString("title");
                String icon = external.optString("icon");
                String desc = external.optString("desc");
                String sms = external.optString("sms");
                ShareContent shareContent = new ShareContent();
                shareContent.setTitle(title);
                shareContent.setIcon(icon);
                shareContent.setDescription(desc);
                shareContent.setSms(sms);
                data.setShareContent(shareContent);
            }
            data.setPageId(pageId);
            data.setPageTitle(pageTitle);
            data.setShareUrl(shareUrl);
            data.setSheetTitle(jsTitle);
            data.setSheetDesc(jsDesc);
            data.setShareComposer(shareComposer);
            data.setHideBrowserTools(hideBrowserTools);
            data.setHideWxFriends(hideWxFriends);
            data.thumbUrl = json.optString("thumb_url");
            data.miniProgramPath = json.optString("mini_program_path");
            data.sharePicUrl = json.optString("share_pic_url");
        }
        return data;
    }
}
