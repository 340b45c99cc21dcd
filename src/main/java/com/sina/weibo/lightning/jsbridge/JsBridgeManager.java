/*
 * Routes bridge messages between page JavaScript and native handlers and sends their results back
 * into the page. Messages arrive either as a URI whose path is "/scene&data" with data passed
 * through Decoder (handleUri), or as a JSON object string (handleTransferData). Both paths parse a
 * JSON array into BridgeRequest objects, and only the SCENE_MESSAGEQUEUE scene is dispatched. Each
 * request passes the ApiAccessChecker before it is routed to an action call, an event register or
 * an event unregister, and every reply is posted on the main looper as a
 * javascript:WeiboJSBridge._handleMessage(...) load. Default event dispatchers start on
 * attachWebView and stop on detachWebView, page-registered ones live in a separate map, and the
 * bridge script is read from assets in the background and cached.
 */
package com.sina.weibo.lightning.jsbridge;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebView;

import com.sina.weibo.lightning.browser.base.BrowserContext;
import com.sina.weibo.lightning.browser.utils.BrowserSettings;
import com.sina.weibo.lightning.jsbridge.interfaces.ActionHandler;
import com.sina.weibo.lightning.jsbridge.interfaces.BridgeLifecycle;
import com.sina.weibo.lightning.jsbridge.model.BridgeRequest;
import com.sina.weibo.lightning.jsbridge.model.BridgeResponse;
import com.sina.weibo.lightning.jsbridge.model.BridgeResult;
import com.sina.weibo.lightning.jsbridge.whitelist.ApiAccessChecker;
import com.sina.weibo.wcfc.log.Logger;
import com.sina.weibo.wcfc.common.task.ExtendedAsyncTask;
import com.sina.weibo.wcfc.common.task.TaskDispatch;
import com.sina.weibo.wcfc.common.task.TaskExecutor;
import com.sina.weibo.wcff.codec.Decoder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 负责WebView与原生之间的JSBridge消息分发。
 */

public class JsBridgeManager {

    /**
     * Bound to the main looper; every outgoing JavaScript evaluation is posted through it,
     * whatever thread the result came from.
     */
    private Handler mainHandler;
    /**
     * Default dispatchers, instantiated once in the constructor; attachWebView inits and starts
     * them, detachWebView stops and destroys them, and entries are never removed.
     */
    private Map<String, BridgeLifecycle> eventDispatchers = new HashMap<String, BridgeLifecycle>();
    /**
     * Dispatchers started because the page registered for an event, keyed by event name, so each
     * name has at most one active instance.
     */
    private Map<String, BridgeLifecycle> activeEventDispatchers = new HashMap<String, BridgeLifecycle>();

    /**
     * Most recent load task, kept so a running load is not started twice and so destroy can cancel
     * it.
     */
    private ScriptLoadTask scriptLoadTask;
    /**
     * Only the latest listener is kept; a second requestBridgeScript call replaces the first
     * listener, so the earlier caller is not notified.
     */
    private ScriptListener scriptListener;
    /**
     * Cached script text, set only when a load returns a non-empty result; afterwards
     * requestBridgeScript answers synchronously.
     */
    private String scriptContent;

    /**
     * Set by attachWebView and cleared by detachWebView; sendResultToPage uses this view, while
     * request replies use the view passed with each request.
     */
    private WebView webView;
    private BrowserContext browserContext;
    private Runnable pendingRunnable;

    /**
     * Once set it is never reset; from then on flushMessageQueue and queued JsEvaluateRunnable
     * instances skip loading JavaScript.
     */
    private boolean destroyed;

    public interface ScriptListener {

        void onScriptReady(String script);
    }

    public JsBridgeManager(BrowserContext browserContext) {
        // Creating the handler on the main looper lets the manager be built on any thread while
        // still evaluating JavaScript on the UI thread.
        mainHandler = new Handler(Looper.getMainLooper());
        this.browserContext = browserContext;
        // The default dispatchers are only instantiated here; they receive init and start later in
        // attachWebView.
        registerDefaultEventDispatchers();
    }

    /**
    @param uri 路径形如 /scene&data，data为编码后的消息数组
    */
    public void handleUri(Activity activity, WebView webView, Uri uri) {
        // For a path "/SCENE_MESSAGEQUEUE&abc", pathArr becomes ["SCENE_MESSAGEQUEUE", "abc"], and
        // "abc" is decoded before it is parsed as a JSON array.
        String[] pathArr = parsePathParts(uri);
        if (pathArr != null) {
            String scene = pathArr[0];
            String dataStr = pathArr[1];
            // Passing true makes parseMessages run the data through Decoder first, unlike
            // handleTransferData, which passes already decoded JSON.
            List<BridgeRequest> msgList = parseMessages(dataStr, true);
            dispatchScene(activity, webView, scene, msgList);
        }
    }

    /**
     * When the script is cached, the listener is called at once on the caller's thread; otherwise
     * it is called from onPostExecute once the background read returns non-empty text.
     */
    public void requestBridgeScript(Context context, ScriptListener listener) {
        scriptListener = listener;
        if (!TextUtils.isEmpty(scriptContent)) {
            if (scriptListener != null) {
                scriptListener.onScriptReady(scriptContent);
            }
        } else {
            // A task that is still running is reused, and because onPostExecute reads the field,
            // it notifies whichever listener is newest; finished or cancelled tasks are replaced.
            if (scriptLoadTask == null || scriptLoadTask.getStatus() != ExtendedAsyncTask.Status.RUNNING) {
                scriptLoadTask = new ScriptLoadTask(context);
                TaskExecutor.getInstance().execute(scriptLoadTask, TaskDispatch.Channel.BACKGROUND, "default");
            }
        }
    }

    private void registerDefaultEventDispatchers() {
        Map<String, BridgeLifecycle> eventDispatchers = JsBridgeRegistry.createInitialEventDispatchers();
        this.eventDispatchers.putAll(eventDispatchers);
    }

    /**
     * A null view is ignored and leaves the previous view in place; otherwise every default
     * dispatcher is inited with this manager and then started.
     */
    public void attachWebView(Activity activity, WebView webView) {
        if (webView == null) {
            return;
        }

        this.webView = webView;
        startEventDispatchers(activity);
    }

    /**
     * The view argument is only checked for null: page-registered dispatchers are stopped and
     * cleared first, then the defaults, and the stored view is dropped so sendResultToPage becomes
     * a no-op.
     */
    public void detachWebView(Activity activity, WebView webView) {
        if (webView == null) {
            return;
        }

        stopAllEventDispatchers();
        stopEventDispatchers(activity);

        this.webView = null;
    }

    /**
     * Cancels the script load and silences further JavaScript evaluation, but stops no
     * dispatchers; detachWebView does that.
     */
    public void destroy() {
        destroyed = true;

        if (scriptLoadTask != null) {
            scriptLoadTask.cancel(true);
        }

        if (pendingRunnable != null) {
            mainHandler.removeCallbacks(pendingRunnable);
        }

        scriptListener = null;
    }

    /**
     * Dispatchers get this manager in init, so this is their way to push results to the page. A
     * result sent here goes out with message type "event", while replies to requests go out as
     * "callback". A denied access check sends a 403 callback in place of the event.
     */
    public void sendResultToPage(BridgeRequest data, BridgeResult result) {
        if (webView == null) {
            return;
        }

        if (!checkAccess(webView, data)) {
            return;
        }

        sendEvent(webView, data, result);
    }

    /**
     * Stores the current page URL on the request before the check runs. Only a checker result of 1
     * counts as allowed; any other value sends an ILLEGAL_ACCESS callback (code 403) and returns
     * false.
     */
    private boolean checkAccess(WebView webView, BridgeRequest data) {
        String curUrl = webView.getUrl();
        data.setCurWebUrl(curUrl);

        Context context = browserContext.getActivity();
        ApiAccessChecker apiAccessChecker = ApiAccessChecker.getInstance(context);
        boolean isValid = false;

        int accessResult = apiAccessChecker.checkAccess(data);
        if (accessResult != 1) {
            isValid = false;

            BridgeResult illegalResult = new BridgeResult();
            illegalResult.setStatusCode(StatusCode.STATUS_CODE_ILLEGAL_ACCESS);
            illegalResult.setFailed(true);
            sendCallback(webView, data, illegalResult);
        } else {
            isValid = true;
        }

        return isValid;
    }

    /**
     @param bridgeData 已经解码好的消息json字符串
     */
    public void handleTransferData(Activity activity, WebView webView, String bridgeData) {
        if (TextUtils.isEmpty(bridgeData)) {
            return;
        }

        JSONObject dataObj = null;
        try {
            dataObj = new JSONObject(bridgeData);
        } catch (JSONException e) {
            Logger.error("JSBridgeManager", "onJSBridgeTransferData", e);
        }

        if (dataObj != null) {
            // optString yields an empty string for a missing key, so a missing data gives an empty
            // list and a missing scene matches no scene.
            String scene = dataObj.optString("scene");
            String dataStr = dataObj.optString("data");
            List<BridgeRequest> msgList = parseMessages(dataStr, false);
            dispatchScene(activity, webView, scene, msgList);
        }
    }

    /**
     * Returns null unless the path splits on "&" into exactly two parts, so a data part that
     * itself contains "&" makes the whole URI ignored.
     */
    private String[] parsePathParts(Uri uri) {
        List<String> pathSegs = uri.getPathSegments();
        // A URI with no path segments, for example one whose path is empty or only "/", is
        // rejected before the split.
        if (pathSegs.size() == 0) {
            return null;
        }

        String dataPath = uri.getPath();
        if (TextUtils.isEmpty(dataPath)) {
            return null;
        }

        String[] pathArr = dataPath.split("&");
        if (pathArr == null || pathArr.length != 2) {
            return null;
        }

        String scene = pathArr[0];
        if (!TextUtils.isEmpty(scene)) {
            // replace removes every "/" in the scene, not only the leading one, so "/a/b" becomes
            // "ab".
            if (scene.startsWith("/")) {
                scene = scene.replace("/", "");
                pathArr[0] = scene;
            }
        }

        return pathArr;
    }

    /**
     * Never returns null: empty input, undecodable JSON or a non-array body all give an empty
     * list, and entries for which BridgeRequest.parse returns null are skipped.
     */
    private List<BridgeRequest> parseMessages(String data, boolean decodeBase64) {
        List<BridgeRequest> dataList = new ArrayList<BridgeRequest>();

        if (!TextUtils.isEmpty(data)) {
            if (decodeBase64) {
                byte[] bytes = Decoder.decode(data.getBytes());
                // new String(bytes) uses the platform default charset, which is UTF-8 on Android.
                data = new String(bytes);
            }

            JSONArray objArr = null;
            try {
                objArr = new JSONArray(data);//数组形式
            } catch (JSONException e) {
                Logger.printStackTrace(e);
            }

            if (objArr != null) {
                for (int i = 0; i < objArr.length(); i++) {
                    JSONObject obj = objArr.optJSONObject(i);
                    BridgeRequest jsbData = BridgeRequest.parse(obj);
                    if (jsbData != null) {
                        dataList.add(jsbData);
                    }
                }
            }
        }

        return dataList;
    }

    /**
     * Any scene other than SCENE_MESSAGEQUEUE is ignored silently, and its messages get no reply.
     */
    private void dispatchScene(Activity activity, WebView webView, String scene, List<BridgeRequest> datas) {
        if ("SCENE_MESSAGEQUEUE".equals(scene)) { //消息队列
            dispatchMessages(activity, webView, datas);
        }
    }

    private void dispatchMessages(Activity activity, WebView webView, List<BridgeRequest> datas) {
        for (int i = 0; i < datas.size(); i++) {
            BridgeRequest data = datas.get(i);
            dispatchMessage(activity, webView, data);
        }
    }

    /**
     * Each message is checked and routed on its own, so one denied or unknown message does not
     * stop the rest of the batch.
     */
    private void dispatchMessage(Activity activity, WebView webView, BridgeRequest data) {
        String curWebUrl = webView.getUrl();
        // The current page URL is stored on the request before it is handed to the access checker.
        data.setCurWebUrl(curWebUrl);

        String msgType = data.getMsgType();

        Context context = browserContext.getActivity();
        ApiAccessChecker apiAccessChecker = ApiAccessChecker.getInstance(context);
        int accessResult = apiAccessChecker.checkAccess(data);

        if (accessResult != 1) { //未授权访问
            BridgeResult result = new BridgeResult();
            result.setStatusCode(StatusCode.STATUS_CODE_ILLEGAL_ACCESS);
            result.setFailed(true);
            sendCallback(webView, data, result);
        } else {
            // A msgType other than call, register or unregister passes the check but gets no reply
            // at all.
            if ("call".equals(msgType)) {
                invokeAction(activity, webView, data);
            } else if ("register".equals(msgType)) {
                registerEvent(activity, webView, data);
            } else if ("unregister".equals(msgType)) {
                unregisterEvent(activity, webView, data);
            }
        }
    }

    /**
     * Holds one request and its view so that an action finishing later can still reply with that
     * request's callback id.
     */
    private class ActionCallback implements ActionHandler.ResultCallback {
        private WebView webView;
        private BridgeRequest data;

        public ActionCallback(WebView webView, BridgeRequest data) {
            this.webView = webView;
            this.data = data;
        }

        @Override
        public void onResult(BridgeResult callbackResult) {
            sendCallback(webView, data, callbackResult);
        }
    }

    /**
     * Each call gets a new handler instance from the registry. When the name is unknown or
     * reflection fails, the page receives ACTION_NOT_FOUND (code 501).
     */
    private void invokeAction(Activity activity, WebView webView, BridgeRequest data) {
        String action = data.getAction();

        ActionHandler jsbAction = JsBridgeRegistry.createAction(action);
        if (jsbAction != null) {
            ActionCallback listener = new ActionCallback(webView, data);
            jsbAction.startAction(activity, browserContext, data, listener);
        } else {
            //action not found
            BridgeResult result = new BridgeResult();
            result.setStatusCode(StatusCode.STATUS_CODE_ACTION_NOT_FOUND);
            result.setFailed(true);
            sendCallback(webView, data, result);
        }
    }

    /* register("event")*/
    private void registerEvent(Activity activity, WebView webView, BridgeRequest data) {
        String event = data.getAction();

        boolean isFound = false;
        BridgeLifecycle dispatcher = activeEventDispatchers.get(event);
        if (dispatcher != null) {
            isFound = true;
        } else {
            dispatcher = JsBridgeRegistry.createEventDispatcher(event);
            if (dispatcher != null) {
                activeEventDispatchers.put(event, dispatcher);
                dispatcher.init(activity, browserContext, this);
                dispatcher.start();
                isFound = true;
            }
        }

        if (isFound) {
            BridgeResult result = new BridgeResult();
            result.setStatusCode(StatusCode.STATUS_CODE_OK);
            result.setFailed(false);
            sendCallback(webView, data, result);
        } else {
            BridgeResult result = new BridgeResult();
            result.setStatusCode(StatusCode.STATUS_CODE_ACTION_NOT_FOUND);
            result.setFailed(true);
            sendCallback(webView, data, result);
        }
    }

    // unregister("event")
    private void unregisterEvent(Activity activity, WebView webView, BridgeRequest data) {
        String event = data.getAction();
        boolean isFound = false;
        BridgeLifecycle dispatcher = activeEventDispatchers.get(event);
        if (dispatcher != null) {
            dispatcher.stop();
            dispatcher.destroy();
            activeEventDispatchers.remove(event);
            isFound = true;
        }

        if (isFound) {
            BridgeResult result = new BridgeResult();
            result.setStatusCode(StatusCode.STATUS_CODE_OK);
            result.setFailed(false);
            sendCallback(webView, data, result);
        } else {
            BridgeResult result = new BridgeResult();
            result.setStatusCode(StatusCode.STATUS_CODE_ACTION_NOT_FOUND);
            result.setFailed(true);
            sendCallback(webView, data, result);
        }
    }

    /**
     * Dispatchers must not touch activeEventDispatchers from stop/destroy, because that would
     * break this HashMap iteration. The map is cleared after the loop.
     */
    public void stopAllEventDispatchers() {
        Iterator<String> keys = activeEventDispatchers.keySet().iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            BridgeLifecycle dispatcher = activeEventDispatchers.get(key);
            if (dispatcher != null) {
                dispatcher.stop();
                dispatcher.destroy();
            }
        }

        activeEventDispatchers.clear();
    }

    /**
     * Each default dispatcher receives this manager in init before start is called.
     */
    private void startEventDispatchers(Activity activity) {
        Iterator<Map.Entry<String, BridgeLifecycle>> entries = eventDispatchers.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<String, BridgeLifecycle> entry = entries.next();
            BridgeLifecycle dispatcher = entry.getValue();
            dispatcher.init(activity, browserContext, this);
            dispatcher.start();
        }
    }

    /**
     * Stops and destroys the defaults, but keeps them in the map, so a later attachWebView inits
     * and starts the same instances again.
     */
    private void stopEventDispatchers(Activity activity) {
        Iterator<Map.Entry<String, BridgeLifecycle>> entries = eventDispatchers.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<String, BridgeLifecycle> entry = entries.next();
            BridgeLifecycle dispatcher = entry.getValue();
            dispatcher.stop();
            dispatcher.destroy();
        }
    }

    /**
     * Reads the bridge script on the BACKGROUND channel and caches it in onPostExecute; an empty
     * result leaves the cache unset and notifies no one.
     */
    private class ScriptLoadTask extends ExtendedAsyncTask<String, Object, String> {

        private Context context;

        @Override
        protected String doInBackground(String... args) {
            return readBridgeScript(context);
        }

        @Override
        protected void onPostExecute(String result) {
            if (!TextUtils.isEmpty(result)) {
                scriptContent = result;
                if (scriptListener != null) {
                    scriptListener.onScriptReady(scriptContent);
                }
            }
        }

        public ScriptLoadTask(Context context) {
            this.context = context;
        }
    }

    /**
     * Lines are joined with no separator and prefixed with "javascript:" so the text can be loaded
     * as a javascript URL. If the asset cannot be opened, the error is logged and an empty string
     * is returned.
     */
    private String readBridgeScript(Context context) {
        StringBuffer sb = new StringBuffer();

        InputStream is = null;
        InputStreamReader isr = null;
        BufferedReader reader = null;
        try {
            is = context.getAssets().open("wbjs.js");
            isr = new InputStreamReader(is);
            reader = new BufferedReader(isr);
            String line = reader.readLine();
            sb.append("javascript:");
            while (line != null) {
                sb.append(line);
                line = reader.readLine();
            }
        } catch (IOException e) {
            Logger.printStackTrace(e);
        } finally {
            // The readers are closed from the outermost inward, and an IOException here is logged
            // rather than thrown.
            try {
                if (reader != null) {
                    reader.close();
                }
                if (isr != null) {
                    isr.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                Logger.printStackTrace(e);
            }
        }

        return sb.toString();
    }

    /**
     * Only the host is compared; scheme and path are ignored, so any URL whose host is exactly
     * bridge_invoke_message matches. A null or empty URL gives false. The two checks below work
     * the same way with their own hosts.
     */
    public static boolean isInvokeMessage(String url) {
        boolean isInvokeMessage = false;
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            if ("bridge_invoke_message".equals(host)) {
                isInvokeMessage = true;
            }
        }

        return isInvokeMessage;
    }

    public static boolean isTransferMessage(String url) {
        boolean isTransferMessage = false;
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            if ("bridge_transfer_data".equals(host)) {
                isTransferMessage = true;
            }
        }

        return isTransferMessage;
    }

    public static boolean isInitializeMessage(String url) {
        boolean isInitializeMessage = false;
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            if ("bridge_initialize".equals(host)) {
                isInitializeMessage = true;
            }
        }

        return isInitializeMessage;
    }

    /**
     * Asks the page to hand over its queued messages; nothing is loaded once destroy has run.
     */
    public void flushMessageQueue(WebView view) {
        String jsUrl = "javascript:WeiboJSBridge._messageQueue()";
        if (!destroyed) {
            BrowserSettings.loadJavascript(view, jsUrl, null);
        }
    }

    /**
     * destroyed is read when the runnable runs, not when it is posted, so a reply queued just
     * before destroy is still dropped.
     */
    private class JsEvaluateRunnable implements Runnable {

        private String jsFunction;
        private WebView webView;

        public JsEvaluateRunnable(WebView webView, String jsFunction) {
            this.webView = webView;
            this.jsFunction = jsFunction;
        }

        @Override
        public void run() {
            if (!destroyed) {
                BrowserSettings.loadJavascript(webView, jsFunction, null);
            }
        }
    }

    private void sendCallback(WebView webView, BridgeRequest data, BridgeResult result) {
        postMessage("callback", webView, data, result);
    }

    private void sendEvent(WebView webView, BridgeRequest data, BridgeResult result) {
        postMessage("event", webView, data, result);
    }

    /**
     * Always posts, even on the main thread, so replies reach the page asynchronously and in
     * posting order. The JSON is inlined as the call argument, giving
     * javascript:WeiboJSBridge._handleMessage({...}).
     */
    private void postMessage(String messageType, WebView webView, BridgeRequest data, BridgeResult result) {
        String jsMessage = buildMessageJson(messageType, data, result);
        String jsFunction = "javascript:WeiboJSBridge._handleMessage(" + jsMessage + ")";
        Runnable r = new JsEvaluateRunnable(webView, jsFunction);
        mainHandler.post(r);
    }

    /**
     * The request's action is echoed as the event name and its callback id as the callback id, so
     * the page can match the reply to its call or registration.
     */
    private String buildMessageJson(String messageType, BridgeRequest data, BridgeResult result) {
        String callBackId = data.getCallBackId();

        BridgeResponse message = new BridgeResponse();
        message.setMessageType(messageType);
        message.setCallBackId(callBackId);
        message.setEventName(data.getAction());
        message.setResult(result);

        return message.toJsonString();
    }
}
