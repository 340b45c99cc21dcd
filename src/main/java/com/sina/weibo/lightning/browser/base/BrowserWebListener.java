/*
 * Gathers in one interface the callbacks a screen takes from both WebView clients: navigation,
 * error and SSL events shaped like WebViewClient's, a download start shaped like
 * DownloadListener's, and progress, title and full-screen events shaped like WebChromeClient's.
 * WebChromeClientImpl forwards progress, title and custom-view show and hide to it, and only when
 * a listener has been set.
 */
package com.sina.weibo.lightning.browser.base;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * The screen's side of the WebView clients: page, download and chrome callbacks.
 */
public interface BrowserWebListener {

    boolean shouldOverrideUrlLoading(WebView webView, String url);

    void onPageStarted(WebView view, String url, Bitmap favicon);

    void onPageFinished(WebView webView, String url);

    void onReceivedError(WebView view, int errorCode, String description, String failingUrl);

    void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error);

    void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                         long contentLength);

    void onProgressChanged(WebView view, int newProgress);

    void onReceivedTitle(WebView view, String title);

    void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback);

    void onHideCustomView();
}
