/*
 * Robolectric tests of the browser screen. Each test opens WeiboBrowser with an Intent and calls
 * the WebViewClient and WebChromeClient that the code set, imitating page starts, progress,
 * titles, errors and SSL problems. It then checks views, started activities and dialogs. open
 * stores the controller, activity, WebView and its shadow in fields, so every helper acts on the
 * most recently opened screen.
 */
package com.sina.weibo.lightning.browser;

import static com.sina.weibo.lightning.browser.BrowserTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sina.weibo.wcff.device.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class BrowserScreenTest {
    /**
     * The Intent extra that carries the URL to open, the same key BrowserTestSupport.start uses.
     */
    static final String K = "com_sina_weibo_weibobrowser_url";
    ActivityController<? extends WeiboBrowser> a;
    WeiboBrowser b;
    WebView w;
    ShadowWebView s;

    /**
     * Replaces all four fields. A second open in one test leaves the earlier screen unreachable
     * through the helpers.
     */
    WeiboBrowser open(Class<? extends WeiboBrowser> t, Intent i) {
        a = start(t, i);
        b = a.get();
        w = webView(b);
        s = shadowOf(w);
        return b;
    }

    WeiboBrowser open(String url) {
        return open(WeiboBrowser.class, new Intent().putExtra(K, url));
    }

    Intent data(String u) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(u));
    }

    View v(int id) {
        return b.findViewById(id);
    }

    String title() {
        return ((TextView) v(R.id.titleText)).getText().toString();
    }

    WebViewClient c() {
        return s.getWebViewClient();
    }

    WebChromeClient ch() {
        return s.getWebChromeClient();
    }

    Intent next() {
        return shadowOf(b).getNextStartedActivity();
    }

    @Test
    public void opensUrlFromExtraDataOrUrlParam() {
        open(WeiboBrowser.class, new Intent().putExtra(K, "https://m.weibo.cn/a").putExtra("title", "T"));
        String ua = DeviceInfo.getUserAgent(b);
        assertEquals("https://m.weibo.cn/a", s.getLastLoadedUrl());
        // The device user agent is both sent as an X-User-Agent header and appended to the
        // WebView's own user agent string as " Weibo (ua)".
        assertEquals(ua, s.getLastAdditionalHttpHeaders().get("X-User-Agent"));
        assertTrue(w.getSettings().getUserAgentString().endsWith(" Weibo (" + ua + ")"));
        // The "title" extra wins over whatever title the page reports.
        ch().onReceivedTitle(w, w.getTitle());
        assertEquals("T", title());
        open(WeiboBrowser.class, data("http://example.com/b"));
        assertEquals("http://example.com/b", s.getLastLoadedUrl());
        open(WeiboBrowser.class, data("sinaweibo://browser?url=" + Uri.encode("https://weibo.com/c")));
        assertEquals("https://weibo.com/c", s.getLastLoadedUrl());
        // An empty extra, a browser link without url, or empty data each make the activity finish
        // during setup.
        assertTrue(open("").isFinishing());
        assertTrue(open(WeiboBrowser.class, data("sinaweibo://browser")).isFinishing());
        assertTrue(open(WeiboBrowser.class, data("")).isFinishing());
    }

    @Test
    public void transparentHidesBars() {
        open(TransparentWeiboBrowser.class, new Intent().putExtra(K, "https://m.weibo.cn/t"));
        // Progress 50 would show the loading bar on the normal screen. Here the bar stays GONE
        // together with the title bar.
        ch().onProgressChanged(w, 50);
        assertEquals("https://m.weibo.cn/t", s.getLastLoadedUrl());
        assertEquals(View.GONE, v(R.id.tb_title).getVisibility());
        assertEquals(View.GONE, v(R.id.loading_bar).getVisibility());
        // Both the root layout and the WebView get background color 0, so the page underneath
        // shows through.
        assertEquals(0, ((ColorDrawable) v(R.id.ly_weibo_browser).getBackground()).getColor());
        assertEquals(0, s.getBackgroundColor());
    }

    @Test
    public void titleOrder() {
        open("https://m.weibo.cn/p?title=Q");
        c().onPageStarted(w, w.getUrl(), null);
        // While a page is starting, the title shows the loading string.
        assertEquals(b.getString(R.string.loadinfo), title());
        ch().onReceivedTitle(w, w.getTitle());
        assertEquals("Q", title());
        // A setBrowserTitle bridge call overrides the title taken from the URL's title parameter.
        call(b, "setBrowserTitle", "{\"title\":\"J\"}");
        assertEquals("J", title());
        // Once the WebView can go back, neither the URL parameter nor the bridge title is kept:
        // the title shown equals the WebView's URL.
        s.setCanGoBack(true);
        c().onPageStarted(w, w.getUrl(), null);
        ch().onReceivedTitle(w, w.getTitle());
        assertEquals(w.getUrl(), title());
        open("https://m.weibo.cn/q");
        c().onPageStarted(w, w.getUrl(), null);
        ch().onReceivedTitle(w, w.getTitle());
        // With no title parameter and no bridge title, the shown title is blank once trimmed.
        assertEquals("", title().trim());
    }

    @Test
    public void loadingBarAndErrorView() {
        open("https://m.weibo.cn/e");
        View bar = v(R.id.loading_bar);
        // Any progress below 100 shows the bar at that value. Progress 100 hides it.
        ch().onProgressChanged(w, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, ((android.widget.ProgressBar) bar).getProgress());
        ch().onProgressChanged(w, 100);
        assertEquals(View.GONE, bar.getVisibility());
        // Errors reported for URLs other than the current page, here app schemes, leave the error
        // view hidden.
        c().onReceivedError(w, WebViewClient.ERROR_UNSUPPORTED_SCHEME, "x", "weixin://a");
        c().onReceivedError(w, -2, "x", "sinaweibo://b");
        c().onPageFinished(w, w.getUrl());
        assertEquals(View.GONE, v(R.id.ly_received_error).getVisibility());
        // Only an error for the current page swaps the WebView container for the error layout when
        // the page finishes.
        c().onReceivedError(w, -2, "x", w.getUrl());
        c().onPageFinished(w, w.getUrl());
        assertEquals(View.VISIBLE, v(R.id.ly_received_error).getVisibility());
        assertEquals(View.GONE, v(R.id.webview_container).getVisibility());
        // Loads about:blank first, so the next assertion proves that retry reloads the original
        // URL rather than just repeating the last load.
        w.loadUrl("about:blank");
        v(R.id.btRetry).performClick();
        assertEquals("https://m.weibo.cn/e", s.getLastLoadedUrl());
        c().onPageFinished(w, w.getUrl());
        assertEquals(View.VISIBLE, v(R.id.webview_container).getVisibility());
        // An error followed by the start of a different page does not show the error view: the new
        // page clears the error state.
        c().onReceivedError(w, -2, "x", w.getUrl());
        c().onPageStarted(w, "https://m.weibo.cn/f", null);
        c().onPageFinished(w, "https://m.weibo.cn/f");
        assertEquals(View.VISIBLE, v(R.id.webview_container).getVisibility());
    }

    @Test
    public void backAndClose() {
        open("https://m.weibo.cn/b");
        // With history, back navigates once and shows the close button instead of finishing. The
        // close button then finishes the activity.
        s.setCanGoBack(true);
        b.onBackPressed();
        assertEquals(1, s.getGoBackInvocations());
        assertEquals(View.VISIBLE, v(R.id.title_shutdown).getVisibility());
        assertFalse(b.isFinishing());
        v(R.id.title_shutdown).performClick();
        assertTrue(b.isFinishing());
        // Without history, back finishes the activity at once.
        open("https://m.weibo.cn/c").onBackPressed();
        assertTrue(b.isFinishing());
        // Child 0 of the title bar is the left button, which finishes the screen.
        open("https://m.weibo.cn/d");
        ((ViewGroup) v(R.id.tb_title)).getChildAt(0).performClick();
        assertTrue(b.isFinishing());
    }

    /**
     * The more button, child 2 of the title bar.
     */
    View more() {
        return ((ViewGroup) v(R.id.tb_title)).getChildAt(2);
    }

    @Test
    public void moreSharesPageOrBridgeData() {
        open("https://m.weibo.cn/s");
        // By default the share dialog is titled with the page title, and its last item starts an
        // activity with the page URL.
        more().performClick();
        ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(w.getTitle(), d.getTitle());
        assertEquals(b.getString(R.string.share_desc), b.fragment.getShareData().desc);
        d.clickOnItem(d.getItems().length - 1);
        assertEquals("https://m.weibo.cn/s", next().getDataString());
        // Bridge share data replaces the default. Its external.title becomes the dialog title,
        // share_style 1 gives five items, and share_url becomes the target URL.
        call(b, "setSharingContent", "{\"share_url\":\"https://weibo.com/x\",\"share_style\":1,\"external\":{\"title\":\"ST\"}}");
        more().performClick();
        d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("ST", d.getTitle());
        assertEquals(5, d.getItems().length);
        assertEquals("https://weibo.com/x", b.fragment.getShareData().targetUrl);
        // hide_more=1 on the page URL, or showmenu=0 on a browser link, makes the more button
        // INVISIBLE, so it still takes its place in the bar.
        open("https://m.weibo.cn/h?hide_more=1");
        assertEquals(View.INVISIBLE, more().getVisibility());
        open(WeiboBrowser.class, data("sinaweibo://browser?showmenu=0&url=https%3A%2F%2Fweibo.com"));
        assertEquals(View.INVISIBLE, more().getVisibility());
    }

    @Test
    public void fullScreenView() {
        open("https://m.weibo.cn/v");
        View video = new View(b);
        int[] n = {0};
        // n counts how often the custom-view callback is called. Hiding calls it once, detaches
        // the view and clears FLAG_FULLSCREEN.
        ch().onShowCustomView(video, () -> n[0]++);
        int fs = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        assertEquals(View.VISIBLE, ((View) video.getParent()).getVisibility());
        assertEquals(fs, b.getWindow().getAttributes().flags & fs);
        ch().onHideCustomView();
        assertEquals(1, n[0]);
        assertNull(video.getParent());
        assertEquals(0, b.getWindow().getAttributes().flags & fs);
        ch().onShowCustomView(video, () -> n[0]++);
        // Pausing while a custom view is shown hides it too, which raises the count to 2.
        a.pause();
        assertEquals(2, n[0]);
        assertNull(video.getParent());
    }

    @Test
    public void fileChooserAndDownload() {
        open("https://m.weibo.cn/f");
        Uri[][] got = new Uri[1][];
        ValueCallback<Uri[]> cb = r -> got[0] = r;
        // The chooser is sent as ACTION_CHOOSER for a result. RESULT_OK with data answers with
        // that one Uri, and a cancelled result answers null.
        assertTrue(ch().onShowFileChooser(w, cb, null));
        Intent picker = shadowOf(b).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        Uri f = Uri.parse("content://media/1");
        shadowOf(b).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(f));
        assertArrayEquals(new Uri[] {f}, got[0]);
        ch().onShowFileChooser(w, cb, null);
        shadowOf(b).receiveResult(shadowOf(b).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(got[0]);
        // A download is handed to another app as ACTION_VIEW on the download URL.
        s.getDownloadListener().onDownloadStart("https://m.weibo.cn/a.apk", "", "", "", 1);
        Intent i = next();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://m.weibo.cn/a.apk", i.getDataString());
    }

    /**
     * Records which handler method ran: 0 none, 1 proceed, 2 cancel. The overrides do not call
     * super.
     */
    static class H extends SslErrorHandler {
        int r;

        public void proceed() {
            r = 1;
        }

        public void cancel() {
            r = 2;
        }
    }

    H ssl() {
        H h = new H();
        // Reports an SSL error with primary error 3 for the page's own URL.
        c().onReceivedSslError(w, h, new SslError(3, new SslCertificate("a", "b", "c", "d"), w.getUrl()));
        return h;
    }

    @Test
    public void sslWarning() {
        open("https://m.weibo.cn/ssl");
        // Two errors share one warning dialog. Its negative "continue" button proceeds both
        // handlers, hence 1*10+1 = 11.
        H h1 = ssl(), h2 = ssl();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(b.getString(R.string.ssl_warning), shadowOf(d).getMessage());
        assertEquals(b.getString(R.string.ssl_continue), d.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(11, h1.r * 10 + h2.r);
        // After continuing, later errors on the same page proceed at once without a dialog.
        assertEquals(1, ssl().r);
        h1 = new H();
        // An error for another host is neither proceeded nor cancelled, and a dialog stays
        // showing.
        c().onReceivedSslError(w, h1, new SslError(3, new SslCertificate("a", "b", "c", "d"), "https://example.com/"));
        assertEquals(0, h1.r);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        open("https://m.weibo.cn/ssl2");
        h1 = ssl();
        d = ShadowAlertDialog.getLatestAlertDialog();
        // Back on the dialog cancels the handler and dismisses the dialog. Later errors on that
        // screen are cancelled at once.
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(2, h1.r);
        assertFalse(d.isShowing());
        assertEquals(2, ssl().r);
        open("https://m.weibo.cn/ssl3");
        h1 = ssl();
        // The positive button cancels as well.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, h1.r);
    }
}
