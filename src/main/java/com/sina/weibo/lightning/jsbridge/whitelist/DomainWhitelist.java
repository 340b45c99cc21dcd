/*
 * Holds static trust data for the bridge: trusted domains, per-domain lists of actions that other
 * sites may call, and the action and event names known to JsBridgeRegistry. Hosts are matched
 * against domains label by label from the right, so a subdomain matches its parent domain, but a
 * host that merely ends with the same characters does not.
 */
package com.sina.weibo.lightning.jsbridge.whitelist;

import android.net.Uri;
import android.text.TextUtils;

import com.sina.weibo.lightning.jsbridge.JsBridgeRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DomainWhitelist {

    private static List<String> safeDomains = new ArrayList<>();
    private static HashMap<String, ArrayList<String>> apiWhitelist = new HashMap<>();
    private static List<String> safeApis = new ArrayList<>();

    static {
        safeDomains.add("sina.cn");
        safeDomains.add("sina.com.cn");
        safeDomains.add("weibo.com");
        safeDomains.add("weibo.cn");
        safeDomains.add("duiba.com.cn");

        ArrayList<String> taobaoList = new ArrayList<>();
        taobaoList.add("setBrowserTitle");

        ArrayList<String> unicomList = new ArrayList<>();


        ArrayList<String> fansiList = new ArrayList<>();


        // The first two hosts share one list object, so an action added to it applies to both.
        apiWhitelist.put("taobao.com", taobaoList);
        apiWhitelist.put("taopiaopiao.com", taobaoList);
        apiWhitelist.put("m.10010.com", unicomList);
        apiWhitelist.put("fensi100.com", fansiList);

        // The names are copied once when the class loads; later changes to the registry's lists
        // are not seen here.
        List<String> actions = JsBridgeRegistry.getActionNames();
        List<String> dispatches = JsBridgeRegistry.getEventNames();
        safeApis.addAll(actions);
        safeApis.addAll(dispatches);
    }
    /**
     * 是否是安全域名
     */
    public static boolean isSafeUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        if (uri == null) {
            return false;
        }
        // A page on a subdomain of a listed domain passes; a URL without a host gives false.
        String host = uri.getHost();
        return matchesSafeDomain(safeDomains, host);
    }

    /**
     * 是否允许的提供特定api
     */
    public static boolean isActionAllowed(String url, String api) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        if (uri == null) {
            return false;
        }
        String host = uri.getHost();
        if (host == null) {
            return false;
        }
        Set<Map.Entry<String, ArrayList<String>>> entrySet = apiWhitelist.entrySet();
        for (Map.Entry<String, ArrayList<String>> entry : entrySet) {
            // endsWith alone would accept a host whose last label only ends with the listed text;
            // the label check rejects that, and a matching domain still needs the action in its
            // list.
            if (host.endsWith(entry.getKey()) && matchesDomainSuffix(host, entry.getKey())) {
                if (entry.getValue().contains(api)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 是否是微博提供的安全api
     */
    public static boolean isSafeAction(String api) {
        return safeApis.contains(api);
    }

    /**
     * 是否包含白名单内安全域名
     */
    private static boolean matchesSafeDomain(List<String> safeDomainList, String host) {
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        for (int i = 0; i < safeDomainList.size(); i++) {
            String safeDomain = safeDomainList.get(i);
            if (host.endsWith(safeDomain) && matchesDomainSuffix(host, safeDomain)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 安全域名与安全域名后缀是否相匹配
     */
    private static boolean matchesDomainSuffix(String host, String safeDomain) {
        // Example: m.weibo.cn splits to [m, weibo, cn] and weibo.cn to [weibo, cn]; comparing from
        // the right, cn and weibo both match, so the result is true, while notweibo.cn fails at
        // notweibo.
        String[] hostSegment = host.split("\\.");
        String[] safeHostSegment = safeDomain.split("\\.");
        // A host with fewer labels than the domain, such as a bare top-level label, cannot match.
        if (hostSegment == null || hostSegment.length < safeHostSegment.length) {
            return false;
        }
        int hostSegmentIndex = hostSegment.length - 1;
        for (int i = safeHostSegment.length - 1; i >= 0; i--) {
            String safeDomainSegment = safeHostSegment[i];
            String hostDomainSegment = hostSegment[hostSegmentIndex];
            if (!safeDomainSegment.equals(hostDomainSegment)) {
                return false;
            } else {
                hostSegmentIndex--;
            }
        }
        return true;
    }

}
