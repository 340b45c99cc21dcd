/* Stand-in for the maker's framework library (wcff): logs WebViews as they are attached. */
package com.sina.weibo.wcff.log;

import android.util.Log;
import android.webkit.WebView;

public class WebViewLogger {
    public static void attach(WebView view) {
        Log.d("WebViewLogger", "WebView attached, user agent: " + view.getSettings().getUserAgentString());
    }
}
