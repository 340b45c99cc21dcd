package com.sina.weibo.lightning.jsbridge;

import static android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE;
import static com.sina.weibo.lightning.browser.BrowserTestSupport.*;
import static org.junit.Assert.*;

import android.os.Bundle;
import android.util.Base64;
import android.widget.TextView;

import com.sina.weibo.lightning.browser.BrowserManager;
import com.sina.weibo.lightning.browser.R;
import com.sina.weibo.lightning.browser.WeiboBrowser;
import com.sina.weibo.lightning.browser.utils.BrowserSettings;
import com.sina.weibo.lightning.jsbridge.whitelist.ApiAccessChecker;
import com.sina.weibo.lightning.jsbridge.whitelist.DomainWhitelist;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {
    /**
     * The exact reply script expected for GET_AID: a callback message for id x with status 200 and
     * the fixed aid of the test build.
     */
    static final String AID = "javascript:WeiboJSBridge._handleMessage({\"__msg_type\":\"callback\",\"__callback_id\":\"x\",\"__event_name\":\"getAid\",\"status\":200,\"failed\":false,\"params\":{\"aid\":\"local-browser-aid\"}})";
    /**
     * A getAid call message with callback id x, spliced into the payloads below.
     */
    static final String GET_AID = "{\"action\":\"getAid\",\"__msg_type\":\"call\",\"__callback_id\":\"x\"}";
    /**
     * Kept so tests can drive lifecycle steps such as pause, resume and destroy.
     */
    ActivityController<WeiboBrowser> c;
    WeiboBrowser b;

    @Before
    public void setUp() {
        c = start(WeiboBrowser.class, "https://m.weibo.cn/");
        b = c.get();
    }

    String js() {
        return shadowWebView(b).getLastEvaluatedJavascript();
    }

    void mark() {
        webView(b).evaluateJavascript("m", null);
    }

    /**
     * Delivers a URL as a navigation would, then idles so any dispatched reply is evaluated before
     * assertions.
     */
    void url(String u) {
        shadowWebView(b).getWebViewClient().shouldOverrideUrlLoading(webView(b), u);
        idle();
    }

    /**
     * NO_WRAP keeps the encoded payload on one line so it can sit inside a URL.
     */
    String b64(String s) {
        return Base64.encodeToString(s.getBytes(), Base64.NO_WRAP);
    }

    JsBridgeInterface jsi() {
        return (JsBridgeInterface) shadowWebView(b).getJavascriptInterface("WeiboJSBridgeDataTransfer");
    }

    String title() {
        return ((TextView) b.findViewById(R.id.titleText)).getText().toString();
    }

    /**
     * Slices the status out of a raw reply between "\"status\":" (9 characters) and ",\"failed";
     * for ...\"status\":403,\"failed\"... it yields 403, so failed must directly follow status.
     */
    String status(WeiboBrowser w, String action) {
        String r = call(w, action, "{\"title\":\"T\"}");
        return r.substring(r.indexOf("\"status\":") + 9, r.indexOf(",\"failed"));
    }

    /**
     * After onPageFinished the injected script is a self-invoking function called with
     * initTextPercent 100; a later bridge_initialize URL evaluates the same script again, since it
     * replaces the mark.
     */
    @Test
    public void scriptRunsInNodeAndReachesNative() throws Exception {
        shadowWebView(b).getWebViewClient().onPageFinished(webView(b), "https://m.weibo.cn/");
        await(() -> js() != null && js().startsWith("javascript:("));
        String s = js();
        assertTrue(s.endsWith("})({\"initTextPercent\":100})"));
        mark();
        shadowWebView(b).getWebViewClient().shouldOverrideUrlLoading(webView(b), "wbjsbridge://bridge_initialize");
        assertEquals(s, js());
        // Node runs the script with window set to globalThis and a transfer interface that prints
        // whatever the script sends. It invokes getAid with a callback that prints status and aid,
        // then evaluates every stdin line so native replies can be fed back.
        Process p = new ProcessBuilder("node", "-e", "var window=globalThis;window.WeiboJSBridgeDataTransfer={transferData:function(d){console.log(d)}};"
                + s + ";WeiboJSBridge.invoke('getAid',{},function(p,f,s){console.log(s+' '+p.aid)});"
                + "require('readline').createInterface({input:process.stdin}).on('line',eval)").start();
        BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
        // The first printed line is the queued call as the script sends it, with a generated
        // callback id starting with cb_.
        String msg = r.readLine();
        assertTrue(msg, msg.startsWith("{\"scene\":\"SCENE_MESSAGEQUEUE\",\"data\":[{\"action\":\"getAid\",\"params\":{},\"__msg_type\":\"call\",\"__callback_id\":\"cb_"));
        // Handing that line to the native interface dispatches getAid; its reply script is then
        // written to Node's stdin.
        jsi().transferData(msg);
        idle();
        p.getOutputStream().write((js() + "\n").getBytes());
        // Closing stdin ends the readline input so the Node process can exit and waitFor returns.
        p.getOutputStream().close();
        // This output proves the native reply matched the script's generated callback id.
        assertEquals("200 local-browser-aid", r.readLine());
        p.waitFor();
    }

    /**
     * Both the bridge_invoke_message URL and the interface's invoke method make native code
     * request the page queue by evaluating _messageQueue(); the mark proves the second evaluation
     * really happened.
     */
    @Test
    public void invokeFlushesQueue() {
        url("wbjsbridge://bridge_invoke_message");
        assertEquals("javascript:WeiboJSBridge._messageQueue()", js());
        mark();
        jsi().invoke();
        idle();
        assertEquals("javascript:WeiboJSBridge._messageQueue()", js());
    }

    /**
     * Each call in a SCENE_MESSAGEQUEUE batch is dispatched: setBrowserTitle changes the title bar
     * and getAid replies. The URL form carries the base64 array after "&", while the interface
     * form carries plain JSON with scene and data.
     */
    @Test
    public void transferDispatchesEachCall() {
        url("wbjsbridge://bridge_transfer_data/SCENE_MESSAGEQUEUE&" + b64("[{\"action\":\"setBrowserTitle\",\"params\":{\"title\":\"T\"},\"__msg_type\":\"call\"}," + GET_AID + "]"));
        assertEquals("T", title());
        assertEquals(AID, js());
        mark();
        jsi().transferData("{\"scene\":\"SCENE_MESSAGEQUEUE\",\"data\":[{\"action\":\"setBrowserTitle\",\"params\":{\"title\":\"U\"},\"__msg_type\":\"call\"}," + GET_AID + "]}");
        idle();
        assertEquals("U", title());
        assertEquals(AID, js());
    }

    /**
     * The first payload must still dispatch getAid. Each later input must evaluate nothing, so "m"
     * stays last: a trailing extra segment, an empty, malformed or undecodable payload, an unknown
     * scene, no payload at all, truncated JSON, and a send of type other.
     */
    @Test
    public void parsingRules() {
        // "/a/b&x": every slash of the scene is dropped; entries that are not objects are skipped
        url("wbjsbridge://bridge_transfer_data/SCENE_/MESSAGEQUEUE&" + b64("[1," + GET_AID + "]"));
        assertEquals(AID, js());
        mark();
        // An extra "&" segment after a valid payload makes the whole URL ignored.
        url("wbjsbridge://bridge_transfer_data/SCENE_MESSAGEQUEUE&" + b64("[" + GET_AID + "]") + "&x");
        url("wbjsbridge://bridge_transfer_data/SCENE_MESSAGEQUEUE&");
        url("wbjsbridge://bridge_transfer_data/SCENE_MESSAGEQUEUE&" + b64("{bad"));
        url("wbjsbridge://bridge_transfer_data/SCENE_MESSAGEQUEUE&W");
        url("wbjsbridge://bridge_transfer_data/SCENE_MESSAGEQUEUE&" + "W3siYWN0aW9uIjoiZ2V0QWlkIn1d=W3t9XQ");
        url("wbjsbridge://bridge_transfer_data/OTHER&" + b64("[" + GET_AID + "]"));
        url("wbjsbridge://bridge_transfer_data");
        jsi().transferData("{\"scene\":\"SCENE_MESSAGEQUEUE\",\"data\":[" + GET_AID);
        jsi().transferData("{\"scene\":\"OTHER\",\"data\":[" + GET_AID + "]}");
        idle();
        assertEquals("m", js());
        assertEquals("m", send(b, "other", "getAid", null));
    }

    /**
     * An unlisted host gets 403 for getAid; a listed partner host may call setBrowserTitle but not
     * getAid; outside debug mode an unknown action on the home page is 403, not 501.
     */
    @Test
    public void accessByPage() {
        assertEquals("403", status(start(WeiboBrowser.class, "https://evil.example/").get(), "getAid"));
        WeiboBrowser t = start(WeiboBrowser.class, "https://h5.m.taobao.com/a").get();
        assertEquals("200", status(t, "setBrowserTitle"));
        assertEquals("403", status(t, "getAid"));
        assertEquals("403", status(b, "nope"));
    }

    /**
     * isSafeUrl accepts an allowed domain or its subdomain over http or https. It rejects a host
     * that merely ends with the name as text, one that only begins with it, a bare top-level name
     * and a string with no scheme. checkAccess returns 1 for allowed and 0 for denied, including
     * for an empty URL.
     */
    @Test
    public void accessRules() {
        assertTrue(DomainWhitelist.isSafeUrl("https://m.weibo.cn/x"));
        assertTrue(DomainWhitelist.isSafeUrl("http://weibo.com"));
        assertFalse(DomainWhitelist.isSafeUrl("https://xweibo.cn/"));
        assertFalse(DomainWhitelist.isSafeUrl("https://weibo.cn.evil.com/"));
        assertFalse(DomainWhitelist.isSafeUrl("https://cn/"));
        assertFalse(DomainWhitelist.isSafeUrl("weibo.cn"));
        // Per-action partner rules: one listed partner domain may set the title, while a lookalike
        // host and an unlisted host may not.
        assertTrue(DomainWhitelist.isActionAllowed("https://taopiaopiao.com/", "setBrowserTitle"));
        assertFalse(DomainWhitelist.isActionAllowed("https://nottaobao.com/", "setBrowserTitle"));
        assertFalse(DomainWhitelist.isActionAllowed("https://m.10010.com/", "setBrowserTitle"));
        ApiAccessChecker a = ApiAccessChecker.getInstance(b);
        assertEquals(1, a.checkAccess("https://m.weibo.cn/", "visibilityChange"));
        assertEquals(1, a.checkAccess("https://taobao.com/", "setBrowserTitle"));
        assertEquals(0, a.checkAccess("https://m.weibo.cn/", "nope"));
        assertEquals(0, a.checkAccess("https://taobao.com/", "getAid"));
        assertEquals(0, a.checkAccess("", "getAid"));
    }

    /**
     * With the debuggable flag set, any page gets 200 for a known action and 501 for an unknown
     * one, and checkAccess allows even a null URL; the finally block clears the flag and rebuilds
     * settings so other tests are unaffected.
     */
    @Test
    public void debugLetsAllThrough() {
        b.getApplicationInfo().flags |= FLAG_DEBUGGABLE;
        try {
            WeiboBrowser e = start(WeiboBrowser.class, "https://evil.example/").get();
            assertEquals("200", status(e, "getAid"));
            assertEquals("501", status(e, "nope"));
            assertEquals(1, ApiAccessChecker.getInstance(b).checkAccess(null, "nope"));
        } finally {
            b.getApplicationInfo().flags &= ~FLAG_DEBUGGABLE;
            BrowserSettings.init();
        }
    }

    /**
     * After registering visibilityChange, pause pushes an event with hidden true and resume one
     * with hidden false. After unregistering, pause evaluates nothing and a second unregister
     * answers 501. Without any registration, dispatchEvent 4 with font_size 120 reaches the page
     * as _fontSettingChanged with percent 120.
     */
    @Test
    public void events() {
        assertTrue(send(b, "register", "visibilityChange", null).contains("\"status\":200"));
        c.pause();
        idle();
        assertTrue(js().endsWith("\"__msg_type\":\"event\",\"__event_name\":\"visibilityChange\",\"status\":0,\"failed\":false,\"params\":{\"hidden\":true}})"));
        c.resume();
        idle();
        assertTrue(js().endsWith("{\"hidden\":false}})"));
        assertTrue(send(b, "unregister", "visibilityChange", null).contains("\"status\":200"));
        mark();
        c.pause();
        idle();
        assertEquals("m", js());
        assertTrue(send(b, "unregister", "visibilityChange", null).contains("\"status\":501"));
        Bundle f = new Bundle();
        f.putInt("font_size", 120);
        manager(b).dispatchEvent(4, f);
        idle();
        assertTrue(js().endsWith("\"__event_name\":\"_fontSettingChanged\",\"status\":0,\"failed\":false,\"params\":{\"percent\":120}})"));
    }

    @Test
    public void nothingAfterDestroy() {
        send(b, "register", "visibilityChange", null);
        // Manager and WebView shadow are captured before destroy so they can still be used and
        // checked afterwards.
        BrowserManager m = manager(b);
        ShadowWebView w = shadowWebView(b);
        mark();
        // No idle runs between this call and destroy, so its reply work is still pending when the
        // activity is torn down, and it must never reach the page.
        jsi().transferData("{\"scene\":\"SCENE_MESSAGEQUEUE\",\"data\":[" + GET_AID + "]}");
        c.pause().stop().destroy();
        idle();
        assertEquals("m", w.getLastEvaluatedJavascript());
        Bundle f = new Bundle();
        f.putInt("font_size", 120);
        m.dispatchEvent(4, f);
        m.dispatchStateChanged(0);
        idle();
        assertEquals("m", w.getLastEvaluatedJavascript());
    }
}
