/*
 * Tests how the browser's WebViewClient treats URLs the page navigates to, loads or requests.
 * Before each test, open starts a fresh browser on an m.weibo.cn page; tests call it again to
 * start over after the browser has finished. Each check reads the boolean that
 * shouldOverrideUrlLoading returns (true means the browser handled the URL itself), the next
 * started activity, the finishing state and the activity result.
 */
package com.sina.weibo.lightning.browser;

import static com.sina.weibo.lightning.browser.BrowserTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sina.weibo.lightning.jsbridge.resource.LocalResourceManager;
import com.sina.weibo.lightning.jsbridge.resource.ResourceInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PageLinksTest {
    WeiboBrowser b;
    WebView w;
    WebViewClient c;
    ShadowActivity sa;

    @Before
    public void open() {
        b = start(WeiboBrowser.class, "https://m.weibo.cn/page").get();
        w = webView(b);
        c = shadowOf(w).getWebViewClient();
        sa = shadowOf(b);
    }

    boolean go(String url) {
        return c.shouldOverrideUrlLoading(w, url);
    }

    String js() {
        return String.valueOf(shadowOf(w).getLastEvaluatedJavascript());
    }

    Intent next() {
        return sa.getNextStartedActivity();
    }

    @Test
    public void profileLink() {
        // /u/ followed by digits opens the channel screen with the id as a long extra. A
        // non-numeric or empty id is left to the WebView, and nothing is started.
        assertTrue(go("https://m.weibo.cn/u/12345?from=x"));
        Intent i = next();
        assertEquals("weibo://lightning/channel", i.getDataString());
        assertEquals("profile_channels", i.getStringExtra("channelType"));
        assertEquals(12345L, i.getLongExtra("other_uid", 0));
        assertFalse(go("https://m.weibo.cn/u/abc"));
        assertFalse(go("https://m.weibo.cn/u/"));
        assertNull(next());
    }

    @Test
    public void externalBrowser() {
        // sinainternalbrowser=external, matched regardless of case and for any scheme, hands the
        // URL to another app through ACTION_VIEW. The value internal, or an unparsable %zz, is
        // loaded in place.
        assertTrue(go("https://example.com/a?sinainternalbrowser=external"));
        Intent i = next();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://example.com/a?sinainternalbrowser=external", i.getDataString());
        assertTrue(go("rtsp://example.com/v?sinainternalbrowser=EXTERNAL"));
        assertEquals("rtsp", next().getData().getScheme());
        assertFalse(go("http://example.com/b?sinainternalbrowser=internal"));
        assertFalse(go("https://example.com/%zz"));
        assertNull(next());
    }

    @Test
    public void closeWithCallback() {
        // needcallback=1 finishes with RESULT_OK and passes the value back in the result. A plain
        // close finishes with RESULT_CANCELED.
        assertTrue(go("sinaweibo://browser/close?needcallback=1"));
        assertTrue(b.isFinishing());
        assertEquals(Activity.RESULT_OK, sa.getResultCode());
        assertEquals("1", sa.getResultIntent().getStringExtra("needcallback"));
        open();
        assertTrue(go("weibo://lightning/browser/close"));
        assertTrue(b.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, sa.getResultCode());
        open();
        // The scheme parameter is decoded and started before the browser closes.
        assertTrue(go("weibo://lightning/browser/close?scheme=weixin%3A%2F%2Fdl"));
        assertEquals("weixin://dl", next().getDataString());
        assertTrue(b.isFinishing());
    }

    @Test
    public void appSchemes() {
        // The app's own sinaweibo scheme is pinned to its own package. Other apps' schemes and
        // mailto are started without a package, and none of them finishes the browser.
        assertTrue(go("sinaweibo://browser?url=https%3A%2F%2Fweibo.com"));
        Intent i = next();
        assertEquals(b.getPackageName(), i.getPackage());
        assertEquals("sinaweibo://browser?url=https%3A%2F%2Fweibo.com", i.getDataString());
        assertTrue(go("weixin://dl/chat"));
        i = next();
        assertNull(i.getPackage());
        assertEquals("weixin://dl/chat", i.getDataString());
        assertTrue(go("mailto:a@b.c"));
        assertEquals("mailto:a@b.c", next().getDataString());
        assertFalse(b.isFinishing());
    }

    @Test
    public void localFilesFinish() {
        // Loading an http resource keeps the browser open. A file URL, matched regardless of case,
        // or a content URL finishes it.
        c.onLoadResource(w, "https://m.weibo.cn/x.js");
        assertFalse(b.isFinishing());
        c.onLoadResource(w, "FILE:///sdcard/a.html");
        assertTrue(b.isFinishing());
        open();
        c.onLoadResource(w, "content://media/1");
        assertTrue(b.isFinishing());
    }

    @Test
    public void localResources() throws Exception {
        // A one-byte file holding 7, served back through the intercepted request.
        File f = File.createTempFile("res", ".png");
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(7);
        }
        ResourceInfo info = new ResourceInfo();
        info.setMimeType("image/png");
        info.setLocalPath(f.getPath());
        // The built URL uses the webresource.example host. Intercepting it serves the file with
        // its MIME type, status 200 and CORS "*".
        String url = LocalResourceManager.getInstance().buildResourceUrl(info, "m.weibo.cn");
        assertTrue(url.startsWith("https://webresource.example/"));
        WebResourceResponse r = c.shouldInterceptRequest(w, url);
        assertEquals("image/png", r.getMimeType());
        assertEquals(200, r.getStatusCode());
        assertEquals("*", r.getResponseHeaders().get("Access-Control-Allow-Origin"));
        assertEquals(7, r.getData().read());
        // An unknown path, the same path on another host, and the bare root all return null, so
        // the WebView fetches them normally.
        assertNull(c.shouldInterceptRequest(w, "https://webresource.example/nope"));
        assertNull(c.shouldInterceptRequest(w, url.replace("webresource.example", "m.weibo.cn")));
        assertNull(c.shouldInterceptRequest(w, "https://webresource.example/"));
    }

    @Test
    public void bridgeUrlsSkipPlugins() throws Exception {
        // Each bridge URL is consumed, including a malformed percent escape, and none starts an
        // activity or finishes the browser.
        assertTrue(go("wbjsbridge://bridge_invoke_message"));
        assertTrue(go("wbjsbridge://bridge_transfer_data/SCENE_MESSAGEQUEUE&%%"));
        assertTrue(go("wbjsbridge://bridge_initialize"));
        // initialize leads to javascript containing initTextPercent only after background work, so
        // await idles the looper until it appears.
        await(() -> js().contains("initTextPercent"));
        assertNull(next());
        assertFalse(b.isFinishing());
    }
}
