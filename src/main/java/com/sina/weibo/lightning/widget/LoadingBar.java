/*
 * A horizontal ProgressBar on a 0 to 100 scale, whose tint is read from a color resource each time
 * updateTheme is called.
 */
package com.sina.weibo.lightning.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.sina.weibo.lightning.browser.R;

/**
 * The thin page-loading progress bar under the title bar.
 */
public class LoadingBar extends ProgressBar {

    public LoadingBar(Context context, AttributeSet attrs) {
        // The horizontal style is passed as the default style attribute, so the bar draws as a
        // line rather than a spinner.
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        setMax(100);
    }

    public void updateTheme() {
        setProgressTintList(ColorStateList.valueOf(getResources().getColor(R.color.loading_bar_color)));
    }
}
