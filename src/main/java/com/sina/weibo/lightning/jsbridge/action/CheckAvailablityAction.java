/*
 * Reports to a web page, for each requested bridge API name, whether that page may use it. The
 * names come from the "api_list" array in the request params. Each name is checked against the
 * registered action and event names and then against the page URL's access rules. The answers are
 * collected in the apis map and then serialized as a single "result" object.
 */
package com.sina.weibo.lightning.jsbridge.action;

import android.app.Activity;
import android.text.TextUtils;

import com.sina.weibo.lightning.jsbridge.JsBridgeRegistry;
import com.sina.weibo.lightning.jsbridge.StatusCode;
import com.sina.weibo.lightning.jsbridge.base.AbstractBrowserAction;
import com.sina.weibo.lightning.jsbridge.model.BridgeRequest;
import com.sina.weibo.lightning.jsbridge.model.BridgeResult;
import com.sina.weibo.lightning.jsbridge.whitelist.ApiAccessChecker;
import com.sina.weibo.lightning.jsbridge.whitelist.DomainWhitelist;
import com.sina.weibo.wcfc.utils.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckAvailablityAction extends AbstractBrowserAction {

    /**
     * Maps each checked API name to its availability; a name listed twice gets one entry.
     */
    private Map<String, Boolean> apis = new HashMap<>();

    @Override
    public void startAction(Activity host, BridgeRequest jsRequest) {
        String paramsString = jsRequest.getParams();
        if (TextUtils.isEmpty(paramsString)) {
            // Empty params name no missing field, while a JSON object without an "api_list" array
            // names that key; unparsable JSON is reported as an internal error.
            setParamMissingResult(null);
        } else {
            String url = jsRequest.getCurWebUrl();
            try {
                JSONObject params = new JSONObject(paramsString);
                JSONArray apiArray = params.optJSONArray("api_list");
                if (apiArray == null) {
                    setParamMissingResult("api_list");
                    return;
                }
                checkApis(url, apiArray);
            } catch (JSONException je) {
                setFailureResult(StatusCode.STATUS_CODE_INTERNAL_ERROR, je);
            }
        }
    }

    private void checkApis(String url, JSONArray apiArray) {
        // Both registry lists are fetched once and reused for every entry, rather than once per
        // name.
        List<String> actionList = JsBridgeRegistry.getActionNames();
        List<String> dispatcherList = JsBridgeRegistry.getEventNames();
        for (int i = 0; i < apiArray.length(); i++) {
            String api = apiArray.optString(i);
            // Empty or non-string entries (optString gives "" for null) are skipped and get no key
            // in the reply.
            if (!TextUtils.isEmpty(api)) {
                boolean available = checkApiAvailablity(url, api, actionList, dispatcherList);
                apis.put(api, available);
            }
        }

        BridgeResult rResult = new BridgeResult();
        rResult.setStatusCode(StatusCode.STATUS_CODE_OK);

        try {
            JSONObject params = initResult();
            rResult.setParams(params);
            setResultAndFinish(rResult);
        } catch (JSONException je) {
            Logger.logError(je);
            setFailureResult(StatusCode.STATUS_CODE_INTERNAL_ERROR, je);
        }
    }

    private boolean checkApiAvailablity(String url, String api, List<String> actionList, List<String> dispatcherList) {
        boolean available = false;
        // A name that is neither a registered action nor a registered event is reported false
        // without any access check. Example: an unregistered "foo" maps to false.
        if (actionList.contains(api)
                || dispatcherList.contains(api)) {
            boolean isGranted = false;
            // For a whitelisted URL the answer depends on DomainWhitelist.isSafeAction for the
            // API. Any other URL asks ApiAccessChecker, and only a return value of 1 grants
            // access.
            if (DomainWhitelist.isSafeUrl(url)) {
                isGranted = DomainWhitelist.isSafeAction(api);
            } else {
                int result = ApiAccessChecker.getInstance(getActivity()).checkAccess(url, api);
                if (result == 1) {
                    isGranted = true;
                } else {
                    isGranted = false;
                }
            }
            available = isGranted;
        }
        return available;
    }

    /**
     * Produces a shape like {"result":{"getAid":true,"foo":false}}. HashMap iteration means the
     * keys come out in no fixed order.
     */
    private JSONObject initResult() throws JSONException {
        Iterator<Map.Entry<String, Boolean>> iterator = apis.entrySet().iterator();
        JSONObject result = new JSONObject();
        JSONObject resultObj = new JSONObject();
        while (iterator.hasNext()) {
            Map.Entry<String, Boolean> entry = iterator.next();
            String key = entry.getKey();
            boolean value = entry.getValue();
            resultObj.put(key, value);
        }
        result.put("result", resultObj);
        return result;
    }

}
