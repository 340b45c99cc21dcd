/*
 * Hosts a WeiboWebView in an Activity and wires it to a JavaScript bridge, login notifications and
 * pluggable page-loading hooks. Callers construct it, call the setters for the web listener,
 * custom-view container and base action, and then call init(). The inner BrowserWebViewClient
 * sends each navigation first to the outside listener, then through the bridge URL checks, then
 * through the plugin chain, and it injects the bridge script after each page finishes. Login
 * results come from LoginHelper and from broadcasts, and are turned into integer events fanned out
 * to every registered BridgeEventListener.
 */
package com.sina.weibo.lightning.browser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.sina.weibo.lightning.browser.base.BrowserBaseAction;
import com.sina.weibo.lightning.browser.base.BrowserContext;
import com.sina.weibo.lightning.browser.base.BrowserWebListener;
import com.sina.weibo.lightning.browser.utils.BrowserSettings;
import com.sina.weibo.lightning.browser.view.WeiboWebView;
import com.sina.weibo.lightning.browser.webviewclient.WebChromeClientImpl;
import com.sina.weibo.lightning.jsbridge.JsBridgeInterface;
import com.sina.weibo.lightning.jsbridge.JsBridgeManager;
import com.sina.weibo.lightning.jsbridge.interfaces.BridgeEventListener;
import com.sina.weibo.lightning.jsbridge.resource.LocalResourceManager;
import com.sina.weibo.lightning.jsbridge.support.SslWarningHandler;
import com.sina.weibo.wcfc.utils.AppContextHolder;
import com.sina.weibo.wcfc.utils.Logger;
import com.sina.weibo.wcfc.common.reflect.Reflector;
import com.sina.weibo.wcff.BaseActivity;
import com.sina.weibo.wcff.account.AccountManager;
import com.sina.weibo.wcff.account.model.User;
import com.sina.weibo.wcff.config.ConfigManager;
import com.sina.weibo.wcff.config.impl.AppConfig;
import com.sina.weibo.wcff.service.ServiceManager;
import com.sina.weibo.wcff.device.DeviceInfo;
import com.sina.weibo.wcff.log.WebViewDebugger;
import com.sina.weibo.wcff.model.CookieData;
import com.sina.weibo.wcff.utils.LoginHelper;
import com.sina.weibo.wcff.utils.LoginHelper.LoginListenerApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public class BrowserManager implements BrowserContext {
    /**
     * Per-page key/value store, cleared on every onPageStarted, so values such as the title only
     * live for the current page.
     */
    private BrowserStorage storage = new BrowserStorage();
    /**
     * Bridge listeners keyed by a caller-chosen id; adding under an existing key replaces the
     * earlier listener.
     */
    private Map<String, BridgeEventListener> listeners = new HashMap<String, BridgeEventListener>();
    private Activity activity;
    private JsBridgeManager jsBridge;
    private WebViewClient webViewClient;
    private WeiboWebView webView;
    private FrameLayout customViewContainer;
    private WebChromeClientImpl chromeClient;
    private LoginHelper loginHelper;
    private LoginListenerApi loginListener;
    private BrowserWebListener webClient;
    private LoginReceiver loginReceiver;
    private SslWarningHandler sslErrorNotifier;
    private BrowserBaseAction baseAction;
    /**
     * Static, so ids from currentTimestamp stay distinct across every BrowserManager in the
     * process.
     */
    private static final AtomicLong lastTimestamp = new AtomicLong();
    
    public BrowserManager(Activity activity, WeiboWebView webView){
        this.activity = activity;
        this.webView = webView;
        sslErrorNotifier = new SslWarningHandler();
    }
    
    /**
     * Must be set before init(): initClients hands it to the chrome client, and the web view
     * client, download handler and page callbacks call it directly.
     */
    public void setWebClient(BrowserWebListener weiboWebClient) {
        this.webClient = weiboWebClient;
    }

    /**
     * Read only inside init(), so a container set afterwards never reaches the chrome client.
     */
    public void setCustomViewContainer(FrameLayout customViewContainer) {
        this.customViewContainer = customViewContainer;
    }

    public void setBaseAction(BrowserBaseAction baseAction) {
        this.baseAction = baseAction;
    }

    /**
     * Order matters: the bridge is created before initWebView because configureWebSettings passes
     * jsBridge to the JavaScript interface, and the bridge attaches to the view only after
     * clients, settings and login wiring are in place.
     */
    public void init() {
        BrowserSettings.init();
        jsBridge = new JsBridgeManager(this);
        initWebView();
        initLogin();
        registerLoginReceiver();
        jsBridge.attachWebView(this.activity, this.webView);
    }

    /**
     * Calls WebView.onResume by name through BrowserSettings, resumes the JavaScript timers, and
     * re-runs initLogin so login state is refreshed each time the screen returns.
     */
    public void onResume() {
        if (webView != null) {
            BrowserSettings.invokeMethod(webView, "onResume");
            webView.resumeTimers();
        }
        BrowserSettings.invokeStaticMethod(WebView.class, "enablePlatformNotifications");
        initLogin();
    }

    /**
     * Mirrors onResume and also hides any full-screen custom view the chrome client shows;
     * chromeClient is used directly, so init() must have run.
     */
    public void onPause() {
        if (webView != null) {
            BrowserSettings.invokeMethod(webView, "onPause");
        }
        BrowserSettings.invokeStaticMethod(WebView.class, "disablePlatformNotifications");
        chromeClient.onHideCustomView();
    }

    /**
     * Teardown order: release the chrome client, drop the login listener, unregister the receiver,
     * detach and then destroy the bridge, and destroy the web view last.
     */
    public void onDestroy() {
        if (chromeClient != null) {
            chromeClient.release();
        }
        if (loginHelper != null) {
            loginHelper.removeListener(loginListener);
        }
        unregisterLoginReceiver();
        jsBridge.detachWebView(this.activity, this.webView);
        jsBridge.destroy();
        releaseWebView(webView);
    }
    
    /**
     * The chrome client sees the result first, then every bridge listener gets the same request
     * code, result code and intent.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        chromeClient.onActivityResult(requestCode, resultCode, data);
        dispatchActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Tries loadUrl(String, Map) by reflection so the request carries an X-User-Agent header built
     * from device info; if that call throws for any reason, the URL is loaded plainly without the
     * header.
     */
    public void loadUrl(Context context, String url) {
        Map<String, String> headersMap = new HashMap<String, String>();
        headersMap.put("X-User-Agent", DeviceInfo.getUserAgent(context));
        try {
            Reflector reflection = new Reflector();
            reflection.invokeMethod(webView, "loadUrl", new Class[]{String.class, Map.class}, new Object[] {url, headersMap});
        } catch (Exception e) {
            Logger.logException(e);
            webView.loadUrl(url);
        }
    }

    /**
     * The listener is created and added only while loginListener is still null, so repeated
     * onResume calls do not register duplicates, while refresh runs every time; the activity must
     * be a BaseActivity or the cast throws.
     */
    private void initLogin() {
        loginHelper = LoginHelper.getInstance((BaseActivity) activity);
        if (loginListener == null) {
            loginListener = new LoginListener();
            loginHelper.addListener(loginListener);
        }
        loginHelper.refresh();
    }

    /**
     * LoginReceiver turns these two actions into events 0 and 1.
     */
    private void registerLoginReceiver() {
        loginReceiver =  new LoginReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.sina.weibo.browser.LOGIN_DONE");
        intentFilter.addAction("com.sina.weibo.browser.LOGIN_CANCELLED");
        activity.registerReceiver(loginReceiver, intentFilter);
    }

    /**
     * Skips unregistering when registerLoginReceiver never ran.
     */
    private void unregisterLoginReceiver() {
        if (loginReceiver != null) {
            activity.unregisterReceiver(loginReceiver);
        }
    }

    private void initWebView() {
        initClients();
        configureWebSettings();
    }
    
    /**
     * Builds the chrome client from the listener and container set earlier, installs the
     * dispatching client, and routes downloads to webClient through DownloadHandler.
     */
    private void initClients() {
        chromeClient = new WebChromeClientImpl(activity);
        chromeClient.setWebClientListener(webClient);
        chromeClient.setCustomViewContainer(customViewContainer);
        webViewClient = new BrowserWebViewClient(this);
        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(webViewClient);
        DownloadListener downloadListener = new DownloadHandler();
        webView.setDownloadListener(downloadListener);
    }
    
    /**
     * Enables JavaScript and applies zoom, viewport, storage, cache, cookie and debugging
     * settings; methods named by string go through BrowserSettings reflection helpers instead of
     * direct calls.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebSettings() {

        webView.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.requestFocusFromTouch();
        webView.getSettings().setJavaScriptEnabled(true);
        // Remote content debugging is turned on only on KitKat and later, and only when
        // BrowserSettings reports debug mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && BrowserSettings.isDebugMode()) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // The bridge data-transfer object is exposed to page script as WeiboJSBridgeDataTransfer
        // only on API levels above JELLY_BEAN_MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView.addJavascriptInterface(new JsBridgeInterface(activity, jsBridge, webView), "WeiboJSBridgeDataTransfer");
        }
        BrowserSettings
                .invokeBooleanMethod(webView.getSettings(), "setPluginsEnabled", true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setLayoutAlgorithm(
                WebSettings.LayoutAlgorithm.NORMAL);
        webView.getSettings().setUseWideViewPort(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.getSettings().setTextSize(
                    WebSettings.TextSize.NORMAL);
        }

        // Appends to the platform default rather than replacing it: a default of "Mozilla/5.0 ..."
        // becomes "Mozilla/5.0 ... Weibo (<device user agent>)".
        String defaultUA = webView.getSettings().getUserAgentString();
        String userAgent = defaultUA + " Weibo (" + DeviceInfo.getUserAgent(AppContextHolder.getContext()) + ")";
        webView.getSettings().setUserAgentString(userAgent);

        BrowserSettings
                .invokeBooleanMethod(webView.getSettings(), "setLoadWithOverviewMode", true);

        BrowserSettings.invokeBooleanMethod(
                webView.getSettings(), "setDisplayZoomControls", false);

        // The app's private files directory is used as the database, geolocation database and app
        // cache path alike.
        String path = activity.getFilesDir().getAbsolutePath();
        BrowserSettings.invokeBooleanMethod(webView.getSettings(),
                "setDatabaseEnabled", true);
        BrowserSettings.invokeMethodWithArgs(webView.getSettings(), "setDatabasePath",
                new Class[] { String.class }, new Object[] { path });
        BrowserSettings
                .invokeBooleanMethod(webView.getSettings(), "setDomStorageEnabled", true);

        BrowserSettings.invokeBooleanMethod(webView.getSettings(),
                "setGeolocationEnabled", true);
        BrowserSettings.invokeMethodWithArgs(webView.getSettings(),
                "setGeolocationDatabasePath", new Class[] { String.class },
                new Object[] { path });

        BrowserSettings.invokeBooleanMethod(webView.getSettings(),
                "setAppCacheEnabled", true);
        BrowserSettings.invokeMethodWithArgs(webView.getSettings(), "setAppCachePath",
                new Class[] { String.class }, new Object[] { path });
        
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // 1024 * 1024 * 8 is 8,388,608 bytes.
        BrowserSettings.invokeMethodWithArgs(webView.getSettings(),
                "setAppCacheMaxSize", new Class[] { long.class },
                new Object[] { 1024 * 1024 * 8 });

        // Removes these three interface names by string so page script cannot reach objects under
        // them.
        BrowserSettings.removeJavascriptInterface(webView, "searchBoxJavaBridge_");
        BrowserSettings.removeJavascriptInterface(webView, "accessibility");
        BrowserSettings.removeJavascriptInterface(webView, "accessibilityTraversal");
        
        // On Lollipop and later, this view accepts third-party cookies and loads mixed HTTP/HTTPS
        // content in compatibility mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        
        WebViewDebugger.attach(webView);
    }
    
    /**
     * Layers the bridge and outside listener on top of the plugin dispatch in
     * DispatchingWebViewClient; each override chooses whether the plugin chain (super) runs before
     * or after its own work.
     */
    private class BrowserWebViewClient extends DispatchingWebViewClient {
        public BrowserWebViewClient(BrowserContext browserContext) {
            super(browserContext);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view,
                String url) {
            Logger.debug("BrowserManager", "shouldInterceptRequest " + url);
            // Local resources take precedence; plugins are asked only when LocalResourceManager
            // returns no response for the URL.
            WebResourceResponse response = LocalResourceManager.getInstance().createResponse(url);
            if (response == null) {
                response = super.shouldInterceptRequest(view, url);
            }
            return response;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Precedence: the outside listener first; if it declines, bridge invoke, transfer and
            // initialize URLs are consumed here and never reach the WebView, and anything else
            // goes to the plugin chain, whose false lets the WebView load the URL.
            if (!webClient.shouldOverrideUrlLoading(view, url)) {
                if (JsBridgeManager.isInvokeMessage(url)) {
                    jsBridge.flushMessageQueue(view);
                    return true;
                } else if (JsBridgeManager.isTransferMessage(url)) {
                    Uri uri = Uri.parse(url);
                    jsBridge.handleUri(activity, view, uri);
                    return true;
                } else if (JsBridgeManager.isInitializeMessage(url)) {
                    // Initialize URLs are consumed even when the activity is finishing; only the
                    // script request is skipped then.
                    if (!activity.isFinishing()) {
                        jsBridge.requestBridgeScript(activity.getApplicationContext(), new JsFunctionCallback(activity.getApplicationContext(), view));
                    }
                    return true;
                }
                
                return super.shouldOverrideUrlLoading(view, url);
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Logger.debug("BrowserManager", "onPageStarted " + url);
            // Storage is cleared and bridge event dispatchers stopped before plugins see the new
            // page, so state from the previous page does not carry over.
            storage.clear();
            webClient.onPageStarted(view, url, favicon);
            jsBridge.stopAllEventDispatchers();
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            webClient.onPageFinished(view, url);
            // Requests the bridge script after every finished load; JsFunctionCallback then runs
            // it with the init parameters.
            if (!activity.isFinishing()) {
                jsBridge.requestBridgeScript(activity.getApplicationContext(), new JsFunctionCallback(activity.getApplicationContext(), view));
            }
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
           webClient.onReceivedError(view, errorCode, description, failingUrl);
           super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler,
                SslError error) {
            Logger.debug("BrowserManager", "onReceivedSslError " + error.getUrl());
            // Plugins run first, then the outside listener, then the SSL warning handler with the
            // activity.
            super.onReceivedSslError(view, handler, error);
            webClient.onReceivedSslError(view, handler, error);
            sslErrorNotifier.onReceivedSslError(view, handler, error, activity);
        }
        
    }
    
    /**
     * Turns the script string delivered by the bridge into a call and runs it in the view it was
     * created for.
     */
    private class JsFunctionCallback implements JsBridgeManager.ScriptListener {
        private WebView webView;
        private Context context;
        
        public JsFunctionCallback(Context context, WebView webView) {
           this.context = context;
           this.webView = webView;
        }
        
        @Override
        public void onScriptReady(String wbjs) {
            if (webView != null) {
                String param = buildInitParams(context);
                // For a script string S the evaluated code is S({"initTextPercent":100}).
                String jsFun = wbjs + "(" + param + ")";
                BrowserSettings.evaluateJavascript(webView, jsFun, null);
            }
        }
        
    }
    
    /**
     * Hands every download straight to webClient; nothing is downloaded here.
     */
    private class DownloadHandler implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent,
                String contentDisposition, String mimetype, long contentLength) {
            webClient.onDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength);
            
        }
    }
    
    /**
     * Success dispatches event 2 and then pushes the account's active user into LoginHelper; error
     * and cancel both dispatch event 3.
     */
    private class LoginListener implements LoginListenerApi {
        @Override
        public void onLoginSuccess(CookieData data) {
            dispatchEvent(2);
            // The AccountManager and active user are looked up at callback time, not cached.
            AccountManager accountManager = ServiceManager
                    .getInstance().get(AccountManager.class);
            User user = accountManager.getActiveUser();
            loginHelper.updateUser(user);
        }

        @Override
        public void onLoginError() {
            dispatchEvent(3);
        }

        @Override
        public void onLoginCancel() {
            dispatchEvent(3);
        }
    }
    
    /**
     * LOGIN_DONE becomes event 0 and LOGIN_CANCELLED event 1; any other action is ignored.
     */
    private class LoginReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sina.weibo.browser.LOGIN_DONE".equals(action)) {
               dispatchEvent(0);
            } else if ("com.sina.weibo.browser.LOGIN_CANCELLED".equals(action)) {
               dispatchEvent(1);
            }
        }
    }

    /**
     * Null until something stores this key for the current page, since onPageStarted clears
     * storage.
     */
    public String getTitle() {
        return (String) storage.get("s_k_jsbridge_title");
    }
    
    /**
     * Always yields {"initTextPercent":100}.
     */
    private String buildInitParams(Context context) {
        JSONObject obj = new JSONObject();
        int textPercent = 100;
        try {
            obj.put("initTextPercent", textPercent);
        } catch (JSONException e) {
        }
        return obj.toString();
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public BrowserBaseAction getBaseAction() {
        return baseAction;
    }

    public BrowserStorage getStorage() {
        return storage;
    }

    @Override
    public void addEventListener(String key, BridgeEventListener listener) {
        listeners.put(key, listener);
    }

    @Override
    public void removeEventListener(String key) {
        listeners.remove(key);
    }

    public void dispatchEvent(int eventType) {
        dispatchEvent(eventType, null);
    }

    /**
     * Iterates over a snapshot of the keys, so a listener may add or remove listeners inside
     * onEvent without a ConcurrentModificationException; a key removed mid-loop returns null from
     * get and is skipped, and keys added mid-loop wait for the next dispatch. Order follows
     * HashMap iteration, not insertion.
     */
    public void dispatchEvent(int eventType, Bundle data) {
        Set<String> keysSet = listeners.keySet();
        List<String> keys = new ArrayList<String>(keysSet);
        Iterator<String> iter = keys.iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            BridgeEventListener listener = listeners.get(key);
            if (listener != null) {
                listener.onEvent(eventType, data);
            }
        }
    }
    
    /**
     * Same snapshot-and-skip loop as dispatchEvent, forwarding the activity result.
     */
    public void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        Set<String> keysSet = listeners.keySet();
        List<String> keys = new ArrayList<String>(keysSet);
        Iterator<String> iter = keys.iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            BridgeEventListener listener = listeners.get(key);
            if (listener != null) {
                listener.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
    
    /**
     * Same snapshot-and-skip loop as dispatchEvent, forwarding the state value.
     */
    public void dispatchStateChanged(int state) {
        Set<String> keysSet = listeners.keySet();
        List<String> keys = new ArrayList<String>(keysSet);
        Iterator<String> iter = keys.iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            BridgeEventListener listener = listeners.get(key);
            if (listener != null) {
                listener.onStateChanged(state);
            }
        }
    }
    
    /**
     * A timestamp that is never handed out twice, so listeners added in the same millisecond
     * keep ids of their own.
     */
    public static String currentTimestamp() {
        // With last at 1000 and the clock at 1000 the result is 1001; a later clock of 1500 gives
        // 1500. updateAndGet retries under contention, so concurrent callers still receive
        // distinct values.
        return String.valueOf(lastTimestamp.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis())));
    }
    
    /**
     * Null is ignored; otherwise the view is removed from its parent, its children and download
     * listener are dropped, and only then is it destroyed.
     */
    private void releaseWebView(WebView webView) {
        if (webView != null) {
            ViewParent parent = webView.getParent();
            if (parent != null && parent instanceof ViewGroup) {
              ((ViewGroup) parent).removeView(webView);
            }
            webView.removeAllViews();
            webView.setDownloadListener(null);
            webView.destroy();
        }
    }
}
