package com.sina.weibo.lightning.foundation.share;

/**
 * What is shared: a link (title, description, URL, picture) or, with shareType PICTURE, a picture.
 */
public class ShareData {
    public String targetUrl;
    public String title;
    public String desc;
    public String sms;
    public String picUrl;
    public String miniProPath;
    public ShareTypes.ContentType shareType;
    public String shareComposer;
}
