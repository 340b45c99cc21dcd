package com.sina.weibo.lightning.browser.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.sina.weibo.wcfc.utils.AppContextHolder;
import com.sina.weibo.wcfc.utils.Logger;

import java.lang.reflect.Method;

/**
 * WebView settings applied by reflection, so that a method missing on this platform version is
 * skipped, and the ways JavaScript is handed to the page.
 */
public class BrowserSettings {

    private static boolean debugMode;

    /**
     * Debug mode follows the app's build: it is on only in a debuggable build.
     */
    public static void init() {
        Context context = AppContextHolder.getContext();
        debugMode = context != null
                && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static void invokeMethod(Object target, String name) {
        invokeMethodWithArgs(target, name, new Class[0], new Object[0]);
    }

    public static void invokeBooleanMethod(Object target, String name, boolean value) {
        invokeMethodWithArgs(target, name, new Class[] { boolean.class }, new Object[] { value });
    }

    public static void invokeStaticMethod(Class<?> type, String name) {
        invoke(type, null, name, new Class[0], new Object[0]);
    }

    public static void invokeMethodWithArgs(Object target, String name, Class<?>[] types, Object[] args) {
        if (target != null) {
            invoke(target.getClass(), target, name, types, args);
        }
    }

    private static void invoke(Class<?> type, Object target, String name, Class<?>[] types, Object[] args) {
        try {
            Method method = type.getMethod(name, types);
            method.invoke(target, args);
        } catch (NoSuchMethodException e) {
            Logger.debug("BrowserSettings", name + " is not available");
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    public static void removeJavascriptInterface(WebView webView, String name) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.removeJavascriptInterface(name);
        }
    }

    public static void evaluateJavascript(WebView webView, String js, ValueCallback<String> callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(js, callback);
        } else {
            webView.loadUrl(js);
        }
    }

    /**
     * Runs a javascript: URL in the current page. It is evaluated, not loaded, where the platform
     * can, so that it never counts as a navigation of the page.
     */
    public static void loadJavascript(WebView webView, String js, ValueCallback<String> callback) {
        evaluateJavascript(webView, js, callback);
    }
}
