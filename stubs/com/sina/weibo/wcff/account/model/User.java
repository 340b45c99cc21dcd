/* Stand-in for the maker's framework library (wcff): a signed-in account. */
package com.sina.weibo.wcff.account.model;

public class User {
    private final String uid;
    private final String gsid;
    private final String gotoScheme;

    public User(String uid, String gsid, String gotoScheme) {
        this.uid = uid;
        this.gsid = gsid;
        this.gotoScheme = gotoScheme;
    }

    public String getUid() {
        return uid;
    }

    public String getGsid() {
        return gsid;
    }

    public String getGoto_scheme() {
        return gotoScheme;
    }
}
