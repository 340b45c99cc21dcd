package com.sina.weibo.lightning.foundation.base;

/**
 * Base of the app's screens.
 */
public class BaseActivity extends AbstractActivity {
}
