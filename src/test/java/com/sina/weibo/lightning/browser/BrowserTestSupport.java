package com.sina.weibo.lightning.browser;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sina.weibo.lightning.browser.utils.BrowserUtils;
import com.sina.weibo.lightning.jsbridge.JsBridgeInterface;

import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the browser as the program does (an Intent to the activity) and reaches its WebView.
 */
public class BrowserTestSupport {

    public static <T extends WeiboBrowser> ActivityController<T> start(Class<T> type, String url) {
        Intent intent = new Intent();
        intent.putExtra("com_sina_weibo_weibobrowser_url", url);
        return start(type, intent);
    }

    public static <T extends WeiboBrowser> ActivityController<T> start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper until background work (AsyncTask) has brought the condition about.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * The browser's BrowserManager, which the fragment keeps to itself.
     */
    public static BrowserManager manager(WeiboBrowser browser) {
        return (BrowserManager) BrowserUtils.getField(browser.fragment, "controller");
    }

    public static WebView webView(WeiboBrowser browser) {
        return find(browser.getWindow().getDecorView());
    }

    public static ShadowWebView shadowWebView(WeiboBrowser browser) {
        return shadowOf(webView(browser));
    }

    /**
     * Sends one bridge message as the page's script does (through the JS interface) and returns
     * the javascript that the WebView was last asked to run. params is JSON text or null.
     */
    public static String send(WeiboBrowser browser, String msgType, String action, String params) {
        String message = "{\"action\":\"" + action + "\",\"__msg_type\":\"" + msgType
                + "\",\"__callback_id\":\"cb_1\"" + (params == null ? "" : ",\"params\":" + params) + "}";
        JsBridgeInterface bridge = (JsBridgeInterface) shadowWebView(browser).getJavascriptInterface("WeiboJSBridgeDataTransfer");
        bridge.transferData("{\"scene\":\"SCENE_MESSAGEQUEUE\",\"data\":[" + message + "]}");
        idle();
        return shadowWebView(browser).getLastEvaluatedJavascript();
    }

    public static String call(WeiboBrowser browser, String action, String params) {
        return send(browser, "call", action, params);
    }

    /**
     * The message of a callback javascript that the browser ran: _handleMessage({...}).
     */
    public static JSONObject reply(String js) throws JSONException {
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.length() - 1));
    }

    private static WebView find(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
