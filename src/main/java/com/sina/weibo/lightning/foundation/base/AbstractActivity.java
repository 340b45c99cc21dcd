package com.sina.weibo.lightning.foundation.base;

import com.sina.weibo.lightning.foundation.permission.PermissionHelper;

/**
 * The app's activities on top of the framework's: a WeiboContext and LogContext that also hands
 * runtime permission answers to PermissionHelper.
 */
public abstract class AbstractActivity extends com.sina.weibo.wcff.BaseActivity {

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
