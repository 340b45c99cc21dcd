/*
 * Runs the browser for a person rather than checking it. It opens the browser on the start.url
 * system property, in the transparent variant when start.transparent is true. It then plays one
 * page load through the clients the code set on the WebView, prints what the title view and the
 * shadow report, and draws the laid-out window to a PNG.
 */
package com.sina.weibo.lightning.browser;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): opens the browser on -Dstart.url, plays a page load through the
 * clients that the code set on its WebView, prints the title and the loaded URL, and writes a
 * screenshot to target/browser-start.png. Left out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartBrowser {

    @Test
    public void start() throws Exception {
        String url = System.getProperty("start.url");
        Class<? extends WeiboBrowser> type = Boolean.getBoolean("start.transparent")
                ? TransparentWeiboBrowser.class : WeiboBrowser.class;
        WeiboBrowser browser = BrowserTestSupport.start(type, url).get();
        // With no usable URL the browser finishes during setup, as BrowserScreenTest shows for an
        // empty one, so there is no page to play.
        if (browser.isFinishing()) {
            System.out.println("No URL to open: the browser closed.");
            return;
        }
        WebView webView = BrowserTestSupport.webView(browser);
        ShadowWebView shadow = shadowOf(webView);
        // The URL the activity asked the WebView to load is reused for start and finish, so the
        // browser treats the events as its current page.
        String loaded = shadow.getLastLoadedUrl();
        shadow.getWebViewClient().onPageStarted(webView, loaded, null);
        // Sends 10, 40, 70 and 100. The final 100 hides the loading bar, so the picture shows a
        // finished page.
        for (int progress = 10; progress <= 100; progress += 30) {
            shadow.getWebChromeClient().onProgressChanged(webView, progress);
        }
        shadow.getWebChromeClient().onReceivedTitle(webView, webView.getTitle());
        shadow.getWebViewClient().onPageFinished(webView, loaded);
        // Runs work posted to the main looper before the title is read and the window drawn.
        BrowserTestSupport.idle();

        TextView title = browser.findViewById(R.id.titleText);
        System.out.println("Title: " + title.getText());
        System.out.println("Loaded URL: " + loaded);

        View decor = browser.getWindow().getDecorView();
        // The window has no size until it is measured and laid out. An exact 720 by 1280 gives the
        // bitmap something to draw.
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/browser-start.png");
        // The path is relative to the working directory, and FileOutputStream throws when the
        // target directory does not exist.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
