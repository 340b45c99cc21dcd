/*
 * Callbacks registered with the browser context to receive state changes, activity results and
 * other numbered events with a Bundle.
 */
package com.sina.weibo.lightning.jsbridge.interfaces;

import android.content.Intent;
import android.os.Bundle;

public interface BridgeEventListener {

    void onStateChanged(int state);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onEvent(int event, Bundle bundle);
}
