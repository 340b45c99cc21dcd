/*
 * Holds one call from the page: the action name, the message type, the callback id and the params
 * kept as raw text, plus the page URL. parse builds a request from JSON and returns null for null
 * input. The page URL is not read from the JSON and must be set separately.
 */
package com.sina.weibo.lightning.jsbridge.model;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * JSBridge请求信息的实体类
 *
 */

public class BridgeRequest {
    private String action;
    /**
     * params is kept as a string. A params value that is a nested object is stored as its JSON
     * text by optString.
     */
    private String params;
    private String callBackId;
    private String msgType;
    private String curWebUrl;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }


    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public void setCallBackId(String callBackId) {
        this.callBackId = callBackId;
    }

    public String getCurWebUrl(){
        String result = curWebUrl;
        if(!TextUtils.isEmpty(curWebUrl)){
            int hashIndex = curWebUrl.indexOf("#");
            if (hashIndex >= 0) {
                result = curWebUrl.substring(0, hashIndex);
            }
        }
        return result;
    }

    public void setCurWebUrl(String curWebUrl) {
        this.curWebUrl = curWebUrl;
    }

    public static BridgeRequest parse(JSONObject json) {
        return fromJson(json);
    }

    private static BridgeRequest fromJson(JSONObject json) {
        BridgeRequest request = null;
        if (json == null) {
            return request;
        }
        request = new BridgeRequest();
        // Each missing key becomes "" rather than null, so the getters of a parsed request never
        // return null.
        String action = json.optString("action", "");
        String msgType = json.optString("__msg_type","");
        String callBackId = json.optString("__callback_id", "");
        String params = json.optString("params", "");

        request.setAction(action);
        request.setMsgType(msgType);
        request.setCallBackId(callBackId);
        request.setParams(params);

        return request;

    }
}
