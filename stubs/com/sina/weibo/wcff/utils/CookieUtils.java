/* Stand-in for the maker's framework library (wcff): keeps users' sign-in cookies and syncs them into the WebView. */
package com.sina.weibo.wcff.utils;

import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import com.sina.weibo.wcff.CookieContext;
import com.sina.weibo.wcff.account.model.User;
import com.sina.weibo.wcff.model.CookieData;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CookieUtils {
    private static final String[] DEFAULT_DOMAINS = {"weibo.com", "weibo.cn", "sina.com.cn"};
    private static final long LIFETIME = 24L * 60 * 60 * 1000;
    private static CookieUtils sInstance;

    private final Map<String, CookieData> cookies = new ConcurrentHashMap<>();

    public static synchronized CookieUtils getInstance(CookieContext cookieContext) {
        if (sInstance == null) {
            sInstance = new CookieUtils();
        }
        return sInstance;
    }

    public CookieData getCookieData(User user) {
        if (user == null || user.getUid() == null) {
            return null;
        }
        return cookies.get(user.getUid());
    }

    public boolean isCookieExpired(User user) {
        CookieData data = getCookieData(user);
        return data == null || data.getExpireTime() <= System.currentTimeMillis();
    }

    public void setCookieData(User user, CookieData data) {
        if (data == null) {
            cookies.remove(user.getUid());
        } else {
            cookies.put(user.getUid(), data);
        }
    }

    public void syncCookie(User user) {
        CookieData data = getCookieData(user);
        if (data == null || data.getCookies() == null) {
            return;
        }
        CookieManager manager = CookieManager.getInstance();
        for (Map.Entry<String, String> entry : data.getCookies().entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            for (String part : entry.getValue().split(";")) {
                if (!part.trim().isEmpty()) {
                    manager.setCookie("https://" + entry.getKey(), part.trim() + "; domain=" + entry.getKey());
                }
            }
        }
        manager.flush();
    }

    public void refreshCookie(User user) {
        CookieData old = getCookieData(user);
        Map<String, String> fresh = new HashMap<>();
        String cookie = "SUB=" + user.getGsid();
        if (old != null && old.getCookies() != null && !old.getCookies().isEmpty()) {
            for (String domain : old.getCookies().keySet()) {
                fresh.put(domain, cookie);
            }
        } else {
            for (String domain : DEFAULT_DOMAINS) {
                fresh.put(domain, cookie);
            }
        }
        final CookieData data = new CookieData(user.getUid(), fresh, System.currentTimeMillis() + LIFETIME);
        setCookieData(user, data);
        syncCookie(user);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                LoginHelper.notifyLoginSuccess(data);
            }
        });
    }
}
