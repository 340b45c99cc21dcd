/*
 * Holds a scope and a list of allowed API names. The list starts empty, and only the scope can be
 * read here.
 */
package com.sina.weibo.lightning.jsbridge.model;

import java.util.ArrayList;
import java.util.List;

/**
 * API 权限信息
 *
 */

public class ApiPermissions {

    private String scope;

    private List<String> allowedApis;

    public ApiPermissions() {
        allowedApis = new ArrayList<>();
    }

    public String getScope() {
        return scope;
    }

}
