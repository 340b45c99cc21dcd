/*
 * Acts as the default WebClientPlugin for the in-app browser. Page start, page finish, load errors
 * and SSL errors are ignored, and shouldInterceptRequest never replaces a response. Local file or
 * content URLs finish the host activity. shouldOverrideUrlLoading checks each URL in turn: a
 * mobile profile link goes to the native channel page; a special or rtsp URL goes to the system
 * browser or back to the WebView; a close link ends the browser; anything else is handed to
 * SchemeUtils.
 */
package com.sina.weibo.lightning.browser.webviewclient;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.sina.weibo.lightning.browser.base.BrowserContext;
import com.sina.weibo.lightning.browser.api.WebClientPlugin;
import com.sina.weibo.lightning.browser.utils.BrowserUtils;
import com.sina.weibo.router.Router;
import com.sina.weibo.wcff.WeiboContext;
import com.sina.weibo.wcff.utils.SchemeUtils;
import com.sina.weibo.wcff.utils.UrlUtils;

import java.util.List;

public class CommonWeiboWebViewClient implements WebClientPlugin {

    @Override
    public void onPageStarted(Activity host, BrowserContext browserContext, WebView view, String url, Bitmap favicon) {
    }

    @Override
    public void onPageFinished(Activity host, WebView view, String url) {
    }

    @Override
    public void finishOnLocalUrl(Activity host, WebView view, String url) {
        String lowerUrl = url.toLowerCase();
        if (lowerUrl.startsWith("file://") || lowerUrl.startsWith("content://")) {
            host.finish();
        }
    }

    @Override
    public void onReceivedError(Activity host, WebView view, int errorCode, String description, String failingUrl) {
    }

    @Override
    public void onReceivedSslError(Activity host, WebView view, SslErrorHandler handler, SslError error) {
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(Activity host, WebView view, String url) {
        return null;
    }

    @Override
    public boolean shouldOverrideUrlLoading(Activity host, BrowserContext browserContext, WebView view, String url) {
        boolean result = false;
        // Only the scheme tests further down use lowerUrl; the profile-link and close-link tests
        // compare the original url and are case-sensitive.
        String lowerUrl = url.toLowerCase();
        Uri uri = Uri.parse(url);

        //weibo.cn的个人页面url改为直接跳转用户主页
        if (url.startsWith("https://m.weibo.cn/u/")) {
            List<String> segmentList = uri.getPathSegments();
            if (segmentList.size() >= 2) { // pathSegments.get(0)为"u",pathSegments.get(1)为uid
                String uid = segmentList.get(1);
                if (!TextUtils.isEmpty(uid)) {
                    try {
                        // A non-numeric uid such as "abc" throws here. The exception is caught
                        // below and the URL continues through the remaining checks instead of
                        // being consumed.
                        long otherUid = Long.parseLong(uid);

                        Bundle extras = new Bundle();
                        extras.putString("channelType", "profile_channels");
                        extras.putLong("other_uid", otherUid);

                        // The same route and extras are started either way; only the start
                        // overload differs, taking a WeiboContext when the host is one and a plain
                        // Activity otherwise.
                        if (host instanceof WeiboContext) {
                            WeiboContext weiboContext = (WeiboContext) host;
                            Router.getInstance().open(Uri.parse("weibo://lightning/channel")).withExtras(extras).start(weiboContext);
                        } else {
                            Router.getInstance().open(Uri.parse("weibo://lightning/channel")).withExtras(extras).start(host);
                        }
                        return true;
                    } catch (NumberFormatException ne) {
                        ne.printStackTrace();
                    }
                }
            }
        }

        // For these URLs the result is true only when sinainternalbrowser=external is present; the
        // URL then reopens in the system browser with that parameter re-appended. Otherwise false
        // is returned and the WebView loads the URL itself.
        if (UrlUtils.isSpecialUrl(url) || lowerUrl.startsWith("rtsp://")) {
            String mainBrowserStr = BrowserUtils.getQueryParam(uri, "sinainternalbrowser");
            if ("external".equalsIgnoreCase(mainBrowserStr)) {
                //使用系统浏览器打开链接
                Bundle bundle = new Bundle();
                bundle.putString("sinainternalbrowser", "external");
                String newUrl = UrlUtils.appendParams(url, bundle);
                UrlUtils.openExternal(host, newUrl, null, null);
                result = true;
            }
            return result;
        } else {
            // Both close schemes end the browser activity and return true, so the WebView never
            // tries to load them.
            if (url.startsWith("sinaweibo://browser/close") || url.startsWith("weibo://lightning/browser/close")) {
                String scheme = BrowserUtils.getQueryParam(uri, "scheme");
                // The scheme parameter is opened through SchemeUtils.open only when it is
                // non-empty and SchemeUtils.canOpen returns false for it.
                if (!TextUtils.isEmpty(scheme) && !SchemeUtils.canOpen(scheme, host)) {
                    SchemeUtils.open(host, scheme);
                }

                String iscallback = BrowserUtils.getQueryParam(uri, "needcallback");
                // The result is set before finish() so that it reaches the caller. It is set only
                // when needcallback is exactly "1"; without that, the activity finishes with
                // whatever result it already had.
                if ("1".equals(iscallback)) {
                    Intent intent = new Intent();
                    intent.putExtra("needcallback", iscallback);
                    host.setResult(Activity.RESULT_OK, intent);
                }
                host.finish();
                return true;
            }
        }
        // When canOpen returns true the URL is reported as handled without calling open; otherwise
        // the return value of SchemeUtils.open decides whether the WebView skips loading.
        result = SchemeUtils.canOpen(url, host) ? true : SchemeUtils.open(host, url);
        return result;
    }

}
