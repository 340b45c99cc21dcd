/*
 * Extends the platform WebView to add two things. Scroll changes are forwarded to one optional
 * listener. After every touch, the zoom buttons controller is read from a hidden field by
 * reflection and hidden. The reload and getUrl overrides only delegate to the superclass.
 */
package com.sina.weibo.lightning.browser.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ZoomButtonsController;

import com.sina.weibo.lightning.browser.utils.BrowserUtils;

public class WeiboWebView extends WebView {

    /**
     * Holds at most one listener; setting a new one replaces the old, and null turns forwarding
     * off.
     */
    private OnScrollChangedListener scrollListener;

    public WeiboWebView(Context context) {
        super(context);
    }

    public WeiboWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The superclass handles the touch first and may show the zoom controls; hiding them
        // afterwards keeps them off screen, while the superclass's return value is passed through
        // unchanged.
        boolean result = super.onTouchEvent(event);
        hideZoomButtons();
        return result;
    }

    public void setScrollChangedListener(OnScrollChangedListener listener) {
        scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The superclass runs first. The listener then gets the same four values: the new
        // horizontal and vertical scroll offsets, followed by the old ones.
        if (scrollListener != null) {
            scrollListener.onScrolled(l, t, oldl, oldt);
        }
    }

    private void hideZoomButtons() {
        // BrowserUtils.getField reads the field by name. If it yields null or an object that is
        // not a ZoomButtonsController, nothing is done, so a WebView without that field is left
        // alone.
        Object object = BrowserUtils.getField(this, "mZoomButtonsController");
        if (object != null) {
            if (object instanceof ZoomButtonsController) {
                ZoomButtonsController zoomButtonsController = (ZoomButtonsController) object;
                zoomButtonsController.setVisible(false);
            }
        }
    }

    @Override
    public void reload() {
        super.reload();
    }

    @Override
    public String getUrl() {
        return super.getUrl();
    }

    public interface OnScrollChangedListener {

        public void onScrolled(int l, int t, int oldl, int oldt);

    }

}
