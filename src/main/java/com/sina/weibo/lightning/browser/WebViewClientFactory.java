/*
 * Builds a fresh list of WebClientPlugin instances from a static list of class names, which here
 * holds only CommonWeiboWebViewClient. Each class is loaded and created through its no-argument
 * constructor; classes that cannot be found, instantiated or accessed are logged and left out, so
 * the list may come back empty.
 */
package com.sina.weibo.lightning.browser;

import com.sina.weibo.lightning.browser.api.WebClientPlugin;
import com.sina.weibo.lightning.browser.webviewclient.CommonWeiboWebViewClient;
import com.sina.weibo.wcfc.utils.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WebViewClientFactory {
    private static String MANAGER_PREFIX = "com.sina.weibo.browser.manager.webviewclient.";
    private static String PAYMENT_PREFIX = "com.sina.weibo.payment.webviewclient.";
    private static List<String> clientClassNames = new ArrayList<String>();
    
    static {
        // Registration order here is the order in which DispatchingWebViewClient consults the
        // plugins.
        clientClassNames.add(CommonWeiboWebViewClient.class.getName());
    }
    
    public static List<WebClientPlugin> createClients() {
        List<WebClientPlugin> clients = new ArrayList<WebClientPlugin>();
        Iterator<String> iter = clientClassNames.iterator();
        while(iter.hasNext()) {
            String classStr = iter.next();
            WebClientPlugin client = createClient(classStr);
            if (client != null) {
                clients.add(client);
            }
        }
        
        return clients;
    }
    
    private static WebClientPlugin createClient(String classStr) {
        WebClientPlugin client = null;
        try {
            // Each call creates new instances, so every DispatchingWebViewClient gets plugins of
            // its own.
            client = (WebClientPlugin) Class.forName(classStr).newInstance();
        } catch (ClassNotFoundException e) {
            Logger.logException(e);
        } catch (InstantiationException e) {
            Logger.logException(e);
        } catch (IllegalAccessException e) {
            Logger.logException(e);
        }
        return client;
    }
}
