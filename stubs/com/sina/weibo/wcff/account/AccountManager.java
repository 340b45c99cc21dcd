/* Stand-in for the maker's framework library (wcff): the sign-in service, answering what a run or test set up in it. */
package com.sina.weibo.wcff.account;

import com.sina.weibo.wcff.account.model.JsonUserInfo;
import com.sina.weibo.wcff.account.model.User;

import java.util.HashMap;
import java.util.Map;

public class AccountManager {
    private final Map<String, User> altUsers = new HashMap<>();
    private User activeUser;
    private JsonUserInfo jsonUserInfo;

    public synchronized int getLoginState() {
        return activeUser != null ? 2 : 0;
    }

    public synchronized User getActiveUser() {
        return activeUser;
    }

    public synchronized void setActiveUser(User user) {
        activeUser = user;
    }

    public synchronized JsonUserInfo getJsonUserInfo() {
        return activeUser != null ? jsonUserInfo : null;
    }

    public synchronized void setJsonUserInfo(JsonUserInfo info) {
        jsonUserInfo = info;
    }

    public synchronized void registerAlt(String alt, User user) {
        altUsers.put(alt, user);
    }

    public synchronized User loginWithAlt(String alt, boolean thirdRegist) throws Exception {
        User user = altUsers.remove(alt);
        if (user == null) {
            throw new Exception("invalid alt");
        }
        return user;
    }
}
