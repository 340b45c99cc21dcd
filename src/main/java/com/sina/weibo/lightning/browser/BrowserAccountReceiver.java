/*
 * Turns the app's account broadcasts into browser-specific ones. A login, or a login screen left
 * without logging in, is re-sent through StorageUtils.sendBroadcast under a new action string for
 * browser pages to react to. A logout is matched but sends nothing.
 */
package com.sina.weibo.lightning.browser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sina.weibo.wcfc.utils.StorageUtils;
import com.sina.weibo.wcff.utils.BroadcastActions;

/**
 * 微博浏览器的账户接收者
 */
public class BrowserAccountReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A null action matches no branch, because each comparison calls equals on the constant.
        String action = intent.getAction();
        if (BroadcastActions.ACTION_LOGIN.equals(action)) {
            // 用户已登录
            Intent i = new Intent();
            i.setAction("com.sina.weibo.browser.LOGIN_DONE");
            StorageUtils.sendBroadcast(context, i);
        } else if (BroadcastActions.ACTION_LOGIN_CANCELLED.equals(action)) {
            // 用户需要登录的时候，未登录情况下退出了登录界面
            Intent i = new Intent();
            i.setAction("com.sina.weibo.browser.LOGIN_CANCELLED");
            StorageUtils.sendBroadcast(context, i);
        } else if (BroadcastActions.ACTION_LOGOUT.equals(action)) {
            // 用户登出
        }
    }
}
