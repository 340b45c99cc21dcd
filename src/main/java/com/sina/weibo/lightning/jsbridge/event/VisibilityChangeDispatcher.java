/*
 * Reports changes in the page's visibility to the page as a "visibilityChange" bridge event
 * carrying {"hidden": boolean}. start registers a listener whose state callback drives the two
 * sendResult overloads, and stop removes it with removeBrowserEventListener.
 */
package com.sina.weibo.lightning.jsbridge.event;

import android.content.Intent;
import android.os.Bundle;

import com.sina.weibo.lightning.jsbridge.base.AbstractBridgeModule;
import com.sina.weibo.lightning.jsbridge.interfaces.BridgeEventListener;
import com.sina.weibo.lightning.jsbridge.model.BridgeResult;
import com.sina.weibo.lightning.jsbridge.model.BridgeRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 当前页面的 visibility 发生变化
 *
 */

public class VisibilityChangeDispatcher extends AbstractBridgeModule {
    @Override
    public void start() {
        addBrowserEventListener(new BridgeEventListener() {
            @Override
            public void onStateChanged(int newState) {
                // State 0 sends hidden false and state 1 sends hidden true; any other state sends
                // nothing, and onEvent and onActivityResult are ignored.
                if (newState == 0) {
                    sendResult(false);
                } else if (newState == 1) {
                    sendResult(true);
                }
            }

            @Override
            public void onEvent(int eventId, Bundle params) {

            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {

            }
        });
    }

    @Override
    public void stop() {
        removeBrowserEventListener();
    }

    private void sendResult(boolean state) {
        JSONObject resultObj = new JSONObject();
        try {
            resultObj.put("hidden", state);
        } catch (JSONException e) {
        }
        sendResult(resultObj);
    }

    private void sendResult(JSONObject resultObj) {
        // A new request is built for each event and carries only the action name; the JSON goes in
        // the BridgeResult passed to dispatchEventMessage.
        BridgeRequest data = new BridgeRequest();
        data.setAction("visibilityChange");
        BridgeResult result = new BridgeResult();
        result.setParams(resultObj);
        dispatchEventMessage(data, result);
    }
}
