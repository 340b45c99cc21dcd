/*
 * Reuses the base browser fragment's views and web setup, then strips them to a bare transparent
 * page. The web view and the root layout get transparent backgrounds, and the toolbar and loading
 * bar are hidden.
 */
package com.sina.weibo.lightning.browser;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

public class TransparentWeiboBrowserFragment extends WeiboBrowserFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        webView.setBackgroundColor(Color.TRANSPARENT);

        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        toolBar.setVisibility(View.GONE);
        loadingBar.setVisibility(View.GONE);

        view.findViewById(R.id.ly_weibo_browser).setBackgroundColor(Color.TRANSPARENT);
        return view;
    }

    @Override
    public void onProgressChanged(WebView webView, int newProgress) {
        // The progress handler only records completion and never shows the hidden loading bar. The
        // inherited onPageStarted resets pageFinished to false for each new page.
        if (newProgress == 100) {
            pageFinished = true;
        }
    }
}
