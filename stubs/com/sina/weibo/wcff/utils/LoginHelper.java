/* Stand-in for the maker's framework library (wcff): tells listeners when an account has signed in. */
package com.sina.weibo.wcff.utils;

import android.content.Context;
import android.text.TextUtils;

import com.sina.weibo.wcff.CookieContext;
import com.sina.weibo.wcff.account.AccountManager;
import com.sina.weibo.wcff.account.model.User;
import com.sina.weibo.wcff.model.CookieData;
import com.sina.weibo.wcff.service.ServiceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class LoginHelper {
    public interface LoginListenerApi {
        void onLoginSuccess(CookieData data);

        void onLoginError();

        void onLoginCancel();
    }

    private static final Map<Context, LoginHelper> INSTANCES = new WeakHashMap<>();

    private final Context context;
    private final List<LoginListenerApi> listeners = new ArrayList<>();
    private String baselineUid;

    private LoginHelper(Context context) {
        this.context = context;
        User user = activeUser();
        baselineUid = user != null ? user.getUid() : null;
    }

    public static LoginHelper getInstance(Context context) {
        synchronized (INSTANCES) {
            LoginHelper helper = INSTANCES.get(context);
            if (helper == null) {
                helper = new LoginHelper(context);
                INSTANCES.put(context, helper);
            }
            return helper;
        }
    }

    private static User activeUser() {
        AccountManager manager = ServiceManager.getInstance().get(AccountManager.class);
        return manager != null ? manager.getActiveUser() : null;
    }

    public synchronized void addListener(LoginListenerApi listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(LoginListenerApi listener) {
        listeners.remove(listener);
    }

    private synchronized List<LoginListenerApi> copyListeners() {
        return new ArrayList<>(listeners);
    }

    public void refresh() {
        User user = activeUser();
        if (user == null || TextUtils.equals(user.getUid(), baselineUid)) {
            return;
        }
        CookieData data = CookieUtils.getInstance(new CookieContext(context)).getCookieData(user);
        for (LoginListenerApi listener : copyListeners()) {
            listener.onLoginSuccess(data);
        }
    }

    public void updateUser(User user) {
        baselineUid = user != null ? user.getUid() : null;
    }

    public static void notifyLoginSuccess(CookieData data) {
        List<LoginHelper> helpers;
        synchronized (INSTANCES) {
            helpers = new ArrayList<>(INSTANCES.values());
        }
        for (LoginHelper helper : helpers) {
            for (LoginListenerApi listener : helper.copyListeners()) {
                listener.onLoginSuccess(data);
            }
        }
    }
}
