/* Stand-in for the maker's framework library (wcff): an account's profile fields. */
package com.sina.weibo.wcff.account.model;

public class JsonUserInfo {
    public String id;
    public String screen_name;
    public String description;
    public String gender;
    public String remark;
    public String avatar_large;
    public String avatar_hd;
    public String verified_reason;
    public boolean verified;
    public int verified_type;
    public int verified_type_ext;
    public int mbtype;
    public int mbrank;
}
