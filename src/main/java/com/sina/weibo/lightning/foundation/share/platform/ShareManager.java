package com.sina.weibo.lightning.foundation.share.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.sina.weibo.lightning.foundation.share.GetShareDataTask;

/**
 * WeChat: whether it is installed, and its authorisation. The request opens WeChat; its answer is
 * handed in by the app's WeChat entry through onAuthResponse and reaches the listener once.
 */
public class ShareManager {

    public interface ShareListener {
        void onAuthResult(boolean result, String code);
    }

    private static ShareManager instance;

    private final Context context;
    private ShareListener listener;

    private ShareManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ShareManager getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new ShareManager(context);
        }
        return instance;
    }

    public boolean isWeixinInstalled() {
        return isInstalled(context, GetShareDataTask.WEIXIN_PACKAGE);
    }

    public void setListener(ShareListener listener) {
        this.listener = listener;
    }

    /**
     * Opens WeChat to ask for authorisation; without WeChat the listener is told at once.
     */
    public void requestWeixinAuth(Activity activity) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(GetShareDataTask.WEIXIN_PACKAGE);
        if (intent == null) {
            onAuthResponse(false, null);
            return;
        }
        activity.startActivity(intent);
    }

    /**
     * WeChat's answer to the authorisation request.
     */
    public void onAuthResponse(boolean success, String code) {
        ShareListener current = listener;
        listener = null;
        if (current != null) {
            current.onAuthResult(success, code);
        }
    }

    static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
