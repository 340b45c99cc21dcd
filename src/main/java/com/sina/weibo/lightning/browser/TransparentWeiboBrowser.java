/*
 * Browser activity whose only change is to mount a TransparentWeiboBrowserFragment into fl_root,
 * giving a bare page with no toolbar, loading bar or background.
 */
package com.sina.weibo.lightning.browser;

import android.support.v4.app.Fragment;

/**
 * @description 背景透明的WebView页面
 */
public class TransparentWeiboBrowser extends WeiboBrowser {
    @Override
    protected void attachFragment() {
        fragment = (WeiboBrowserFragment) Fragment.instantiate(this,
                TransparentWeiboBrowserFragment.class.getName(), null);
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_root, fragment).commit();
    }
}
