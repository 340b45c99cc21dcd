/* Stand-in for the maker's framework library (wcff): turns on WebView debugging in debuggable builds. */
package com.sina.weibo.wcff.log;

import android.content.pm.ApplicationInfo;
import android.webkit.WebView;

public class WebViewDebugger {
    public static void attach(WebView view) {
        ApplicationInfo info = view.getContext().getApplicationInfo();
        if (info != null && (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }
}
