/*
 * Builds the JSON text sent back to the page. It holds the message type, callback id and event
 * name. When a result is set, it also holds the status, the failed flag and the params.
 */
package com.sina.weibo.lightning.jsbridge.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSBridge 结果返回类
 *
 */

public class BridgeResponse {

    private String messageType;

    private String callBackId;

    private String eventName;

    private BridgeResult result;

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public void setCallBackId(String callBackId) {
        this.callBackId = callBackId;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public void setResult(BridgeResult result) {
        this.result = result;
    }

    public String toJsonString() {
        JSONObject json = new JSONObject();
        try {
            // With org.json, putting a null value removes the key, so unset fields are left out of
            // the text.
            json.put("__msg_type", messageType);
            json.put("__callback_id", callBackId);
            json.put("__event_name", eventName);
            if (result != null) {
                json.put("status", result.getStatusCode());
                json.put("failed", result.isFailed());
                // getParams also writes error_message into the params object that the result
                // keeps.
                json.put("params", result.getParams());
            }
        } catch (JSONException e) {
        }
        return json.toString();
    }
}
