/* Stand-in for the maker's framework library (wcff): account broadcast action names. */
package com.sina.weibo.wcff.utils;

public class BroadcastActions {
    public static final String ACTION_LOGIN = "com.sina.weibo.wcff.action.LOGIN";
    public static final String ACTION_LOGIN_CANCELLED = "com.sina.weibo.wcff.action.LOGIN_CANCELLED";
    public static final String ACTION_LOGOUT = "com.sina.weibo.wcff.action.LOGOUT";
}
