/*
 * Hosts one WeiboBrowserFragment in the fl_root container of the weibobrowser layout.
 * setContentView runs before attachFragment so the container exists when the transaction runs.
 * Subclasses swap in a different fragment by overriding attachFragment. Back presses and activity
 * results go to the fragment, which owns the web view.
 */
package com.sina.weibo.lightning.browser;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.FrameLayout;

import com.sina.weibo.lightning.foundation.base.BaseActivity;

/**
 * @description 微博浏览器页面
 */
public class WeiboBrowser extends BaseActivity {

    /**
     * Set by attachFragment during onCreate. onBackPressed uses it without a null check, so any
     * override of attachFragment must assign it.
     */
    protected WeiboBrowserFragment fragment;

    private FrameLayout rootLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.weibobrowser);

        readIntent();
        initRootLayout();


        attachFragment();
    }

    protected void attachFragment() {
        fragment = (WeiboBrowserFragment) Fragment.instantiate(this,
                WeiboBrowserFragment.class.getName(), null);
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_root, fragment).commit();
    }

    private void initRootLayout() {
        rootLayout = (FrameLayout) findViewById(R.id.fl_root);
    }

    /**
     * read parameter from intent
     */
    private void readIntent() {
        Intent i = getIntent();
    }

    public String getCustomTitle() {
        return null;
    }

    public String getCustomUrl() {
        return null;
    }

    @Override
    public void onBackPressed() {
        // The fragment first tries to go back in web history; the activity closes normally only
        // when there is nothing left to go back to.
        if (!fragment.goBack()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
