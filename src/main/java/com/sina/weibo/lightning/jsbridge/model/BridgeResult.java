/*
 * Outcome of a bridge action: an integer status, a failed flag, a params object and an error
 * message. getParams merges the error message into the params it returns.
 */
package com.sina.weibo.lightning.jsbridge.model;

import com.sina.weibo.lightning.jsbridge.StatusCode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSBridge Action执行结果
 *
 */

public class BridgeResult {

    private int statusCode;

    private boolean failed;

    private JSONObject params;

    private JSONObject rawParams;

    private String errorMessage;

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * A null code leaves the previous value, which is 0 if no code was ever set.
     */
    public void setStatusCode(StatusCode statusCode) {
        if (statusCode != null) {
            this.statusCode = statusCode.getCode();
        }
    }

    public boolean isFailed() {
        return failed;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * When no params were set, an empty object is created and kept. The error message is written
     * into the stored object itself. For example, params {"a":1} with message "x" return
     * {"a":1,"error_message":"x"}.
     */
    public JSONObject getParams() {
        JSONObject result;
        if (rawParams != null) {
            attachErrorMessage(rawParams);
            result = rawParams;
        } else {
            if (params == null) {
                params = new JSONObject();
            }
            attachErrorMessage(params);
            result = params;
        }
        return result;
    }

    private void attachErrorMessage(JSONObject target) {
        if (target != null){
            try {
                // putOpt does nothing when the message is null, so no error_message key is added.
                target.putOpt("error_message", errorMessage);
            } catch (JSONException e) {
            }
        }
    }

    public void setParams(JSONObject params) {
        this.params = params;
    }
}
