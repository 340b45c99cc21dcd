/*
 * Declares the WebView client callbacks that a browser plugin implements. Each call carries the
 * host activity along with the usual WebView arguments, and the page-start and URL-override calls
 * also pass the BrowserContext. That lets a plugin reach the screen's page actions and event
 * listeners while it handles navigation, errors, SSL problems and intercepted requests.
 */
package com.sina.weibo.lightning.browser.api;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.sina.weibo.lightning.browser.base.BrowserContext;

/**
 * A WebViewClient plugin that DispatchingWebViewClient asks in turn; WebViewClientFactory creates
 * them by class name.
 */
public interface WebClientPlugin {

    void onPageStarted(Activity host, BrowserContext browserContext, WebView view, String url, Bitmap favicon);

    void onPageFinished(Activity host, WebView view, String url);

    void finishOnLocalUrl(Activity host, WebView view, String url);

    void onReceivedError(Activity host, WebView view, int errorCode, String description, String failingUrl);

    void onReceivedSslError(Activity host, WebView view, SslErrorHandler handler, SslError error);

    WebResourceResponse shouldInterceptRequest(Activity host, WebView view, String url);

    boolean shouldOverrideUrlLoading(Activity host, BrowserContext browserContext, WebView view, String url);
}
