/*
 * Forwards font size changes from the browser to the page as a "_fontSettingChanged" bridge event.
 * start registers a listener that reacts only to event id 4 and reads the "font_size" int from its
 * bundle. The value then passes through the two sendResult overloads, which wrap it as {"percent":
 * value} and dispatch it with dispatchEventMessage.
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
 * @Title: BrowserTextSizeChangeDispatcher
 * @Description: 文字大小改变事件分发器
 */
public class BrowserTextSizeChangeDispatcher extends AbstractBridgeModule {

    @Override
    public void start() {
        addBrowserEventListener(new BridgeEventListener() {
            @Override
            public void onStateChanged(int newState) {}

            @Override
            public void onEvent(int eventId, Bundle params) {
                switch (eventId) {
                    // font size changed
                    case 4:
                        // A bundle without "font_size" sends 0; for example, font_size 120 becomes
                        // {"percent":120}.
                        int percent = params.getInt("font_size", 0);
                        sendResult(percent);
                        break;
                }
            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
            }
        });
    }

    @Override
    public void stop() {
    }

    private void sendResult(int state) {
        JSONObject resultObj = new JSONObject();
        try {
            resultObj.put("percent", state);
        } catch (JSONException e) {
        }
        sendResult(resultObj);
    }

    private void sendResult(JSONObject resultObj) {
        // The request carries only the event name; the params travel in the BridgeResult.
        BridgeRequest data = new BridgeRequest();
        data.setAction("_fontSettingChanged");
        BridgeResult result = new BridgeResult();
        result.setParams(resultObj);
        dispatchEventMessage(data, result);
    }
}
