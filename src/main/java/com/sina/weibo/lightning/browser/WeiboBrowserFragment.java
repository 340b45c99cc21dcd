/*
 * Shows a page in a WeiboWebView and manages the toolbar title, loading bar, error view, share
 * dialog and fullscreen container around it. onCreate takes the target url and the title and
 * share-button flags from the launching intent. onCreateView builds the views, and onViewCreated
 * creates the BrowserManager, registers this fragment as its listener and base action, and starts
 * loading. Web callbacks then update pageFinished, loadError and the titles. JS bridge callbacks
 * store a title and share data in the controller's storage, where updateTitle and getShareData
 * read them back.
 */
package com.sina.weibo.lightning.browser;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sina.weibo.lightning.browser.base.BrowserBaseAction;
import com.sina.weibo.lightning.browser.base.BrowserWebListener;
import com.sina.weibo.lightning.browser.view.WeiboWebView;
import com.sina.weibo.lightning.foundation.share.ShareData;
import com.sina.weibo.lightning.foundation.share.ShareDialogBuilder;
import com.sina.weibo.lightning.foundation.share.ShareModuleGroup;
import com.sina.weibo.lightning.foundation.share.ShareTypes;
import com.sina.weibo.lightning.jsbridge.model.JsBridgeShareData;
import com.sina.weibo.lightning.widget.LoadingBar;
import com.sina.weibo.lightning.widget.toolbar.ToolBar;
import com.sina.weibo.wcfc.utils.Logger;
import com.sina.weibo.wcfc.utils.StorageUtils;
import com.sina.weibo.wcff.log.WebViewLogger;
import com.sina.weibo.wcff.utils.UrlUtils;

/**
 * @description 自定义WebBrowser的Fragment
 */
public class WeiboBrowserFragment extends Fragment implements
        BrowserBaseAction, BrowserWebListener {

    protected WeiboWebView webView;

    private RelativeLayout webViewContainer;

    private FrameLayout customViewContainer;

    protected LoadingBar loadingBar;

    protected ToolBar toolBar;

    private ViewGroup errorView;

    private TextView errorContent;

    private Button retryButton;

    /**
     * Set by handleLoadError and cleared by onPageStarted and by retry; onPageFinished reads it to
     * choose between the error view and the web view.
     */
    private boolean loadError;

    /**
     * Becomes true once progress reaches 100 for the current page, and onPageStarted sets it back
     * to false; while it is true the loading bar stays hidden.
     */
    protected boolean pageFinished;

    private TextView closeButton;

    private TextView titleText;

    /**
     * Created in onViewCreated. The lifecycle, title and share methods use it directly, so they
     * depend on the view having been created first.
     */
    private BrowserManager controller;

    // 当前页面的url
    private String url;

    // Intent中的title
    private String intentTitle;

    // 页面自带的title
    private String pageTitle;

    // 当前显示的title
    private String title;

    // 是否隐藏分享按钮
    private boolean hideMore;

    private boolean loadPending;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.e("fragment", "onCreate");
        super.onCreate(savedInstanceState);
        FragmentActivity activity = getActivity();
        // If there is no activity or intent, url stays null and the early return also skips the
        // finish at the end.
        if (activity == null) {
            return;
        }
        Intent i = activity.getIntent();
        if (i == null) {
            return;
        }
        Uri uri = i.getData();
        // There are two launch forms. Without a hierarchical data uri, the url and title come from
        // extras. A hierarchical uri is either the page itself (http or https) or a wrapper that
        // carries the page in its url query parameter.
        if (uri == null || !uri.isHierarchical()) {
            url = i.getStringExtra("com_sina_weibo_weibobrowser_url");
            intentTitle = i.getStringExtra("title");
            if (!TextUtils.isEmpty(url)) {
                uri = Uri.parse(url);
                parseUri(uri);
            }
        } else {
            if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
                url = uri.toString();
                parseUri(uri);
            } else {
                url = uri.getQueryParameter("url");
                // The wrapper's own query is parsed first, then the inner url's query, so when
                // both carry a title the inner url's title wins.
                parseUri(uri);
                if (!TextUtils.isEmpty(url)) {
                    uri = Uri.parse(url);
                    parseUri(uri);
                }
            }
        }
        if (TextUtils.isEmpty(url)) {
            finishActivity();
        }
    }

    /**
     * Each call can only replace intentTitle with a non-empty title or switch hideMore on, never
     * off. So flags build up across calls: hide_more=1 or showmenu=0 on either uri hides the share
     * button.
     */
    private void parseUri(Uri uri) {
        String title = uri.getQueryParameter("title");

        if (!TextUtils.isEmpty(title)) {
            intentTitle = title;
        }

        String hideMore = uri.getQueryParameter("hide_more");
        if ("1".equals(hideMore)) {
            this.hideMore = true;
        }

        String showMenu = uri.getQueryParameter("showmenu");

        if ("0".equals(showMenu)) {
            this.hideMore = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.e("fragment", "onCreateView");
        View view = inflater.inflate(R.layout.weibobrowser_fragment_layout, null);
        webViewContainer = (RelativeLayout) view.findViewById(R.id.webview_container);
        webView = new WeiboWebView(getActivity());
        WebViewLogger.attach(webView);
        webViewContainer.addView(webView);
        initCustomView();

        loadingBar = (LoadingBar) view.findViewById(R.id.loading_bar);
        errorView = (ViewGroup) view.findViewById(R.id.ly_received_error);
        errorContent = (TextView) view.findViewById(R.id.tvContent);
        retryButton = (Button) view.findViewById(R.id.btRetry);

        // Retry reloads this.url. onLoadStart keeps that field set to the last page that started
        // loading, not the launch url.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadUrl();
                loadError = false;
            }
        });

        toolBar = (ToolBar) view.findViewById(R.id.tb_title);
        toolBar.setBackgroundColor(getResources().getColor(R.color.toolbar_bg_color));
        toolBar.setLeftButtonBackgroundResource(R.drawable.navigationbar_close);

        toolBar.setRightButtonBackgroundResource(R.drawable.navigationbar_more);
        // onCreate has already parsed hideMore by now. INVISIBLE keeps the button's space in the
        // toolbar.
        if (hideMore) {
            toolBar.setRightButtonVisibility(View.INVISIBLE);
        }

        View titleContent = inflater.inflate(R.layout.weibobrowser_title_content, null);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        toolBar.setTitleContentView(titleContent, params);
        titleText = (TextView) toolBar.findViewById(R.id.titleText);
        closeButton = (TextView) toolBar.findViewById(R.id.title_shutdown);
        // Closes the whole browser without stepping back through web history; goBack makes this
        // button visible once the user has navigated back.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });
        toolBar.setButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!hideMore) {
                    showShareDialog();
                }
            }
        });

        initErrorViews();
        return view;
    }

    /**
     * 初始化全屏时的自定义View的容器
     */
    protected void initCustomView() {
        customViewContainer = new FrameLayout(getActivity());
        customViewContainer.setBackgroundColor(Color.BLACK);
        customViewContainer.setVisibility(View.GONE);
        // 将自定义容器添加到最上层
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // Needs an attached activity. The container sits in the decor view, outside the fragment
        // layout, and BrowserManager receives it in onViewCreated.
        ViewGroup root = (ViewGroup) getActivity().getWindow().getDecorView();
        root.addView(customViewContainer, params);
    }

    private void showShareDialog() {
        // The host must be a WeiboBrowser or a subclass such as TransparentWeiboBrowser; any other
        // activity throws ClassCastException here.
        WeiboBrowser activity = (WeiboBrowser) getActivity();
        if (activity == null) {
            return;
        }
        ShareDialogBuilder builder = new ShareDialogBuilder(activity);
        ShareData shareData = getShareData();
        JsBridgeShareData jsBridgeShareData = (JsBridgeShareData)
                controller.getStorage().get("s_k_jsbridge_share_data");
        // JS bridge data flagged as a bridge module selects the BROWSER_JSBRIDGE share module; all
        // other cases, including missing data, use BROWSER.
        if (jsBridgeShareData != null && jsBridgeShareData.isJsBridgeModule()) {
            ShareModuleGroup.ShareModule shareModule = ShareModuleGroup.ShareModule.BROWSER_JSBRIDGE;
            shareModule.setEnabled(true);
            builder.setShareData(shareData, true)
                    .show(shareModule);
        } else {
            ShareModuleGroup.ShareModule shareModule = ShareModuleGroup.ShareModule.BROWSER;
            shareModule.setEnabled(true);
            builder.setShareData(shareData, true)
                    .show(shareModule);
        }
    }

    @Override
    public ShareData getShareData() {
        ShareData data = new ShareData();
        JsBridgeShareData shareData = (JsBridgeShareData)
                controller.getStorage().get("s_k_jsbridge_share_data");
        if (shareData != null) {
            if (!TextUtils.isEmpty(shareData.getShareUrl())) {
                data.targetUrl = shareData.getShareUrl();
            } else {
                String current = webView.getOriginalUrl();
                if (TextUtils.isEmpty(current)) {
                    current = url;
                }
                data.targetUrl = current;
            }

            if (shareData.getShareContent() != null) {
                data.title = shareData.getShareContent().getTitle();
                data.desc = shareData.getShareContent().getDescription();
                data.sms = shareData.getShareContent().getSms();

                if (!TextUtils.isEmpty(shareData.getThumbUrl())) {
                    data.picUrl = shareData.getThumbUrl();
                } else {
                    data.picUrl = shareData.getShareContent().getIcon();
                }
                data.miniProPath = shareData.getMiniProgramPath();

                // Picture precedence: sharePicUrl beats thumbUrl, which beats the content icon. A
                // non-empty sharePicUrl also switches to a picture share, so thumb "a" with pic
                // "b" gives picUrl "b" and type PICTURE.
                if (!TextUtils.isEmpty(shareData.getSharePicUrl())) {
                    data.picUrl = shareData.getSharePicUrl();
                    data.shareType = ShareTypes.ContentType.PICTURE;
                }

                data.shareComposer = shareData.getShareComposer();
            }
        } else {
            data.title = webView.getTitle();
            data.desc = getString(R.string.share_desc);
            String current = webView.getOriginalUrl();
            // This is the reverse of the bridge branch: this.url wins, and the original url is
            // used only when url is empty.
            if (!TextUtils.isEmpty(url)) {
                current = url;
            }
            data.targetUrl = current;
        }
        return data;
    }

    private void initErrorViews() {
        errorContent.setTextColor(getResources().getColor(R.color.empty_view_text_color));
        retryButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.empty_guide_button_bg));
        retryButton.setTextColor(getResources().getColor(R.color.main_button_text_color_for_light_color_button));
        loadingBar.updateTheme();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The controller needs the webView and customViewContainer built in onCreateView. Its
        // listeners are set before init, and loading starts only after init.
        controller = new BrowserManager(getActivity(), webView);
        controller.setWebClient(this);
        controller.setCustomViewContainer(customViewContainer);
        controller.setBaseAction(this);
        controller.init();

        loadUrl();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Logger.e("fragment", "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
    }

    private void finishActivity() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    private void loadUrl() {
        if (!TextUtils.isEmpty(url)) {
            controller.loadUrl(getActivity(), url);
        }
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        controller.onResume();
        // The state code is 0 on resume and 1 on pause, each sent after the controller's own
        // lifecycle call.
        controller.dispatchStateChanged(0);
    }

    @Override
    public void onPause() {
        super.onPause();
        controller.onPause();
        controller.dispatchStateChanged(1);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        controller.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        controller.onActivityResult(requestCode, resultCode, data);
    }

    private void showErrorView() {
        errorView.setVisibility(View.VISIBLE);
        webViewContainer.setVisibility(View.GONE);
    }

    private void showWebView() {
        errorView.setVisibility(View.GONE);
        webViewContainer.setVisibility(View.VISIBLE);
    }

    /**
     * This only marks the failure; the error view appears later, in onPageFinished. For example, a
     * host-lookup error on an https url sets loadError, while a failure on a sinaweibo url does
     * not.
     */
    protected void handleLoadError(WebView view, int errorCode, String description, String failingUrl) {
        // 跳转自定义协议引起的错误不算加载失败
        if (errorCode != WebViewClient.ERROR_UNSUPPORTED_SCHEME
                && (failingUrl == null || !failingUrl.startsWith("sinaweibo"))) {
            loadError = true;
        }
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (newProgress == 100) {
            pageFinished = true;
        }

        // Once progress hits 100, pageFinished stays true until the next page starts, so later
        // progress events for the same page keep the bar hidden. For example, 30 shows the bar at
        // 30, and 100 hides it.
        if (!pageFinished) {
            loadingBar.setVisibility(View.VISIBLE);
            loadingBar.setProgress(newProgress);
        } else {
            loadingBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        this.pageTitle = title;
        updateTitle();
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        // Only sets the window's fullscreen flag; the view and the callback are not used here.
        setStatusBarVisible(false);
    }

    @Override
    public void onHideCustomView() {
        setStatusBarVisible(true);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        pageFinished = false;
        loadError = false;
        onLoadStart(url);
    }

    /**
     * The loading string goes into both pageTitle and title. Until the real title arrives,
     * updateTitle therefore sees a non-empty pageTitle.
     */
    protected void onLoadStart(String url) {
        this.url = url;
        pageTitle = StorageUtils.getAppContext().getResources().getString(R.string.loadinfo);
        title = pageTitle;
        titleText.setText(title);
        loadPending = false;
    }

    /**
     * On the first history entry the order is JS title, then intent title, then page title. After
     * navigating forward, the intent title falls below the page title. On KitKat and later the
     * page title is read again from the web view. If no branch applies, title keeps its previous
     * value.
     */
    private void updateTitle() {
        String jsbridgeTitle = controller.getTitle();
        if (!webView.canGoBack()) {
            if (!TextUtils.isEmpty(jsbridgeTitle)) {
                title = jsbridgeTitle;
            } else if (!TextUtils.isEmpty(intentTitle)) {
                title = intentTitle;
            } else if (!TextUtils.isEmpty(pageTitle)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // 标题只是页面URL时不显示
                    pageTitle = webView.getTitle();
                    String url = webView.getUrl();

                    if (!TextUtils.isEmpty(pageTitle) && !TextUtils.isEmpty(url) && url.contains(pageTitle)) {
                        Uri uri = Uri.parse(url);
                        String scheme = uri.getScheme();
                        if (url.equals(pageTitle) || url.contains(scheme + "://" + pageTitle)) {
                            pageTitle = " ";
                        }
                    }
                }
                title = pageTitle;
            }
        } else if (!TextUtils.isEmpty(jsbridgeTitle)) {
            title = jsbridgeTitle;
        } else {
            if (!TextUtils.isEmpty(pageTitle)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    pageTitle = webView.getTitle();
                }
                title = pageTitle;
            } else if (!TextUtils.isEmpty(intentTitle)) {
                title = intentTitle;
            }
        }
        titleText.setText(title);
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        // An error recorded during this load switches to the error view; otherwise the web view is
        // shown again, which also clears any earlier error view.
        if (loadError) {
            showErrorView();
        } else {
            loadError = false;
            showWebView();
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        handleLoadError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                long contentLength) {
        // Only the file url is passed on, opened externally through UrlUtils; the size and type
        // are ignored.
        handleDownload(url);
    }

    private void handleDownload(String fileUrl) {
        UrlUtils.openExternal(getActivity(), fileUrl, null, null);
    }

    /**
     * setFlags(flags, mask) changes only the bits in mask, so setFlags(0, bit) clears
     * FLAG_FULLSCREEN and setFlags(bit, bit) sets it.
     */
    private void setStatusBarVisible(boolean visible) {
        int bit = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        Window window = getActivity().getWindow();
        if (visible) {
            window.setFlags(0, bit);
        } else {
            window.setFlags(bit, bit);
        }
    }

    /**
     * Returns true when it handled the back press by going back in web history, and false when
     * history is empty so the activity can close. Going back also shows the close button.
     */
    public boolean goBack() {
        boolean ret = false;
        if (webView.canGoBack()) {
            webView.goBack();

            closeButton.setVisibility(View.VISIBLE);
            ret = true;
        }
        return ret;
    }

    @Override
    public void onJsTitleChanged(String title) {
        controller.getStorage().put("s_k_jsbridge_title", title);
        updateTitle();
    }

    @Override
    public void onJsShareDataChanged(JsBridgeShareData shareData) {
        // Replaces any earlier data under the key that getShareData and showShareDialog read. It
        // takes effect at the next share, and no UI is refreshed here.
        controller.getStorage().put("s_k_jsbridge_share_data", shareData);
    }

    @Override
    public void onShareRequested() {
        // Unlike the toolbar button, this path does not check hideMore, so the page can open the
        // dialog even when the button is hidden.
        showShareDialog();
    }
}
