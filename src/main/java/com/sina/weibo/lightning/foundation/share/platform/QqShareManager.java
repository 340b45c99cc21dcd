/*
 * Reports whether QQ is installed by looking up its package. A single shared instance is created
 * lazily, and the Context passed to getInstance is not kept.
 */
package com.sina.weibo.lightning.foundation.share.platform;

import android.content.Context;

import com.sina.weibo.lightning.foundation.share.GetShareDataTask;

public class QqShareManager {

    private static QqShareManager instance;

    public static synchronized QqShareManager getInstance(Context context) {
        if (instance == null) {
            instance = new QqShareManager();
        }
        return instance;
    }

    public boolean isInstalled(Context context) {
        return ShareManager.isInstalled(context, GetShareDataTask.QQ_PACKAGE);
    }
}
