package com.sina.weibo.lightning.foundation.account.manager;

import android.content.Context;

import com.sina.weibo.wcfc.utils.LogUtils;
import com.sina.weibo.wcff.account.model.User;
import com.sina.weibo.wcff.log.LogContext;
import com.sina.weibo.wcff.service.ServiceManager;

/**
 * The app's account helpers on top of the framework's account service.
 */
public class AccountManager {

    /**
     * Writes a login result to the log: where the login came from, whether it worked and why not.
     */
    public static void recordLoginResult(String from, boolean success, String message, LogContext logContext) {
        String screen = logContext != null ? logContext.getClass().getSimpleName() : "";
        LogUtils.info("login_result", "from=" + from + " success=" + success + " message=" + message
                + " screen=" + screen);
    }

    /**
     * Makes the user the active account.
     */
    public static void addUser(Context context, User user) {
        com.sina.weibo.wcff.account.AccountManager accountManager = ServiceManager.getInstance()
                .get(com.sina.weibo.wcff.account.AccountManager.class);
        accountManager.setActiveUser(user);
    }
}
