/* Stand-in for the maker's framework library (wcff): a user's sign-in cookies per domain and their expiry. */
package com.sina.weibo.wcff.model;

import java.util.Map;

public class CookieData {
    private final String uid;
    private final Map<String, String> cookies;
    private final long expireTime;

    public CookieData(String uid, Map<String, String> cookies, long expireTime) {
        this.uid = uid;
        this.cookies = cookies;
        this.expireTime = expireTime;
    }

    public String getUid() {
        return uid;
    }

    public Map<String, String> getCookies() {
        return cookies;
    }

    public long getExpireTime() {
        return expireTime;
    }
}
