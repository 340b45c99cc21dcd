/*
 * Decides whether a JS bridge action may run for the page URL that made the request, answering 1
 * or 0. Checks run in order: debug mode, exempt actions, trusted domains with registry actions,
 * per-domain action lists in DomainWhitelist, and finally a lookup from the exact page URL to an
 * app key and from that key to the app's allowed actions. A single shared instance holds the
 * lookup maps.
 */
package com.sina.weibo.lightning.jsbridge.whitelist;

import android.content.Context;
import android.text.TextUtils;

import com.sina.weibo.lightning.browser.utils.BrowserSettings;
import com.sina.weibo.lightning.jsbridge.model.ApiPermissions;
import com.sina.weibo.lightning.jsbridge.model.ApiTicketInfo;
import com.sina.weibo.lightning.jsbridge.model.BridgeRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApiAccessChecker {
    private Context context;
    private static ApiAccessChecker instance;
    private Map<String, ApiPermissions> pageConfigs;
    private Map<String, ApiTicketInfo> appApis;
    private List<String> exemptActions;

    private ApiAccessChecker(Context context) {
        // The application context is kept so that the shared instance does not hold on to an
        // Activity.
        this.context = context.getApplicationContext();
        this.pageConfigs = new HashMap<>();
        this.appApis = new HashMap<>();
        this.exemptActions = new ArrayList<>();
        init();
    }

    /**
     * Only the first caller's context is used; later calls return the same object.
     */
    public static ApiAccessChecker getInstance(Context context) {
        if (instance == null) {
            instance = new ApiAccessChecker(context);
        }
        return instance;
    }

    private void init() {
    }

    public int checkAccess(BridgeRequest data) {
        String curUrl = data.getCurWebUrl();
        String action = data.getAction();
        return checkAccess(curUrl, action);
    }

    // Returns 1 when the action may be called from the page, 0 otherwise
    public int checkAccess(String curUrl, String action) {
        if (isBrowserDebug()) {
            return 1;
        }
        int result = 1;
        // Exempt actions pass before the URL is looked at, so they are allowed even with an empty
        // URL.
        if (exemptActions.contains(action)) {
            return result;
        }
        if (TextUtils.isEmpty(curUrl)) {
            return 0;
        } else {
            if (DomainWhitelist.isSafeUrl(curUrl) && DomainWhitelist.isSafeAction(action)) {
                return result;
            } else if (DomainWhitelist.isActionAllowed(curUrl, action)) {
                return result;
            } else {
                // Keyed by the full URL string, so the same page with a different query or
                // fragment finds no entry and is refused.
                ApiPermissions config = pageConfigs.get(curUrl);
                if (config == null) {
                    return 0;
                }
                String appKey = config.getScope();
                if (TextUtils.isEmpty(appKey)) {
                    return 0;
                }
                ApiTicketInfo ticketInfo = appApis.get(appKey);
                if (ticketInfo == null) {
                    return 0;
                }
                List<String> apis = ticketInfo.getApis();
                if (apis.contains(action)) {
                    return result;
                } else {
                    return 0;
                }
            }
        }
    }

    public static boolean isBrowserDebug() {
        return BrowserSettings.isDebugMode();
    }

}
