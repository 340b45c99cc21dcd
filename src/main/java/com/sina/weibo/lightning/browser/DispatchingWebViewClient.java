/*
 * Fans each WebViewClient callback out to the WebClientPlugin list that WebViewClientFactory
 * builds once in the constructor, passing the activity read from the BrowserContext at that
 * moment. Notification callbacks reach every plugin in list order, while shouldInterceptRequest
 * stops at the first non-null response and shouldOverrideUrlLoading at the first plugin returning
 * true. With an empty list it intercepts nothing and overrides nothing. None of the overrides call
 * WebViewClient's own implementation.
 */
package com.sina.weibo.lightning.browser;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sina.weibo.lightning.browser.base.BrowserContext;
import com.sina.weibo.lightning.browser.api.WebClientPlugin;

import java.util.List;

public class DispatchingWebViewClient extends WebViewClient {
    private BrowserContext browserContext;
    private Activity activity;
    private List<WebClientPlugin> clients;
    
    public DispatchingWebViewClient(BrowserContext browserContext) {
        this.browserContext = browserContext;
        // Read once; plugins always receive this activity even if the context later reports
        // another.
        this.activity = browserContext.getActivity();
        this.initClients();
    }

    private void initClients() {
        clients = WebViewClientFactory.createClients();
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        // Every resource load is passed to each plugin as finishOnLocalUrl.
        for (int i = 0; i < clients.size(); i++) {
            WebClientPlugin client = clients.get(i);
             client.finishOnLocalUrl(this.activity, view, url);
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(final WebView view,
            final String url) {
        WebResourceResponse response = null;
        for (int i = 0; i < clients.size(); i++) {
            WebClientPlugin client = clients.get(i);
           // The first plugin that produces a response wins; later plugins are not asked.
           response = client.shouldInterceptRequest(activity, view, url);
           if (response != null) {
               break;
           }
        }
        return response;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean flag = false;
        for (int i = 0; i < clients.size(); i++) {
            WebClientPlugin client = clients.get(i);
            // Short-circuits at the first plugin returning true; false overall lets the WebView
            // load the URL itself.
            if (client.shouldOverrideUrlLoading(this.activity, this.browserContext, view, url)) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        for (int i = 0; i < clients.size(); i++) {
            WebClientPlugin client = clients.get(i);
            client.onPageStarted(this.activity, browserContext, view, url, favicon);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        for (int i = 0; i < clients.size(); i++) {
            WebClientPlugin client = clients.get(i);
           client.onPageFinished(activity, view, url);
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler,
            SslError error) {
        for (int i = 0; i < clients.size(); i++) {
            WebClientPlugin client = clients.get(i);
            client.onReceivedSslError(activity, view, handler, error);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode,
            String description, String failingUrl) {
        for (int i = 0; i < clients.size(); i++) {
            WebClientPlugin client = clients.get(i);
            client.onReceivedError(activity, view, errorCode, description, failingUrl);
        }
    }
}
