/*
 * Keeps at most one full-screen view and one waiting file input at a time. The owning screen must
 * call setCustomViewContainer before a page can go full screen. It must pass its onActivityResult
 * here so the picker's answer reaches the page. It must call release when done, which closes any
 * full-screen view, answers a waiting file input with null and drops its references.
 */
package com.sina.weibo.lightning.browser.webviewclient;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.sina.weibo.lightning.browser.base.BrowserWebListener;
import com.sina.weibo.wcfc.utils.Logger;

/**
 * Forwards progress, title and full-screen views to the screen, shows a page's full-screen view
 * (video) in the custom view container, and answers a page's file input with a picker.
 */
public class WebChromeClientImpl extends WebChromeClient {

    /**
     * Request code for the picker activity; onActivityResult ignores results that carry any other
     * code.
     */
    public static final int REQUEST_FILE_CHOOSER = 2001;

    private Activity activity;
    private BrowserWebListener listener;
    private FrameLayout customViewContainer;
    private View customView;
    private CustomViewCallback customViewCallback;
    /**
     * The page's callback, waiting for the picker; a new request or release first gives the old
     * one null before replacing or dropping it.
     */
    private ValueCallback<Uri[]> filePathCallback;

    public WebChromeClientImpl(Activity activity) {
        this.activity = activity;
    }

    public void setWebClientListener(BrowserWebListener listener) {
        this.listener = listener;
    }

    public void setCustomViewContainer(FrameLayout customViewContainer) {
        this.customViewContainer = customViewContainer;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (listener != null) {
            listener.onProgressChanged(view, newProgress);
        }
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        if (listener != null) {
            listener.onReceivedTitle(view, title);
        }
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // A second full-screen request while one is showing, or having no container, is refused at
        // once by telling the page its view is already hidden.
        if (customView != null || customViewContainer == null) {
            callback.onCustomViewHidden();
            return;
        }
        customView = view;
        customViewCallback = callback;
        customViewContainer.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        customViewContainer.setVisibility(View.VISIBLE);
        if (listener != null) {
            listener.onShowCustomView(view, callback);
        }
    }

    @Override
    public void onHideCustomView() {
        // With nothing showing, a repeated call returns here, including the one release makes, so
        // the container and callback are touched only after a show set them.
        if (customView == null) {
            return;
        }
        customViewContainer.removeView(customView);
        customViewContainer.setVisibility(View.GONE);
        customView = null;
        customViewCallback.onCustomViewHidden();
        customViewCallback = null;
        if (listener != null) {
            listener.onHideCustomView();
        }
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback,
                                     FileChooserParams params) {
        // An older request still waiting is cancelled with null, so the page that asked earlier is
        // not left hanging.
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
        }
        filePathCallback = callback;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        String[] types = params != null ? params.getAcceptTypes() : null;
        intent.setType(types != null && types.length > 0 && types[0].length() > 0 ? types[0] : "*/*");
        try {
            activity.startActivityForResult(Intent.createChooser(intent, null), REQUEST_FILE_CHOOSER);
        } catch (ActivityNotFoundException e) {
            Logger.logException(e);
            // With no activity able to pick files, the callback is dropped and false tells the
            // WebView no chooser was shown.
            filePathCallback = null;
            return false;
        }
        return true;
    }

    /**
     * Hands the chosen file back to the page; a cancelled picker gives it null.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_FILE_CHOOSER || filePathCallback == null) {
            return;
        }
        Uri[] result = null;
        // RESULT_OK with a data URI gives a one-element array; every other outcome leaves null,
        // the page's cancel.
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            result = new Uri[] { data.getData() };
        }
        filePathCallback.onReceiveValue(result);
        filePathCallback = null;
    }

    public void release() {
        // Hiding the full-screen view needs the container, so it runs before the fields are
        // cleared.
        onHideCustomView();
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        }
        listener = null;
        customViewContainer = null;
        activity = null;
    }
}
