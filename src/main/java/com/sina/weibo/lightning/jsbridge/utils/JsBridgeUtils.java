/*
 * Checks whether the page shown in an activity is on an allowed domain. It searches the activity's
 * view tree depth-first for a WebView and passes that WebView's current URL to
 * DomainWhitelist.isSafeUrl.
 */
package com.sina.weibo.lightning.jsbridge.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sina.weibo.lightning.jsbridge.whitelist.DomainWhitelist;

public class JsBridgeUtils {

    /**
     * Whether the page that the browser screen shows is on a safe domain.
     */
    public static boolean isDomainAllowed(Activity activity) {
        WebView webView = findWebView(activity.getWindow().getDecorView());
        // Without a WebView in the tree the answer is false, and the whitelist is not consulted.
        return webView != null && DomainWhitelist.isSafeUrl(webView.getUrl());
    }

    /**
     * Visits children in index order and returns the first WebView reached. With several WebViews,
     * only the earliest one in the tree is checked.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView webView = findWebView(group.getChildAt(i));
                if (webView != null) {
                    return webView;
                }
            }
        }
        return null;
    }
}
