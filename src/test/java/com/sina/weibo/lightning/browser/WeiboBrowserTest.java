/*
 * Checks that a browser opened with a URL extra loads exactly that URL in its WebView and sends an
 * X-User-Agent header with the load.
 */
package com.sina.weibo.lightning.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WeiboBrowserTest {

    @Test
    public void opensTheUrlInItsWebView() {
        WeiboBrowser browser = BrowserTestSupport.start(WeiboBrowser.class, "https://m.weibo.cn/").get();
        ShadowWebView webView = BrowserTestSupport.shadowWebView(browser);
        assertEquals("https://m.weibo.cn/", webView.getLastLoadedUrl());
        assertTrue(webView.getLastAdditionalHttpHeaders().containsKey("X-User-Agent"));
    }
}
