/*
 * Result statuses sent back to the page, each holding a numeric code read through getCode; several
 * codes follow HTTP meanings, such as 200, 403 and 500.
 */
package com.sina.weibo.lightning.jsbridge;

public enum StatusCode {

    STATUS_CODE_OK(200),//一切常乐
    STATUS_CODE_MISSING_PARAMS(400),//缺少必要的参数
    STATUS_CODE_ILLEGAL_ACCESS(403),//非法访问
    STATUS_CODE_INTERNAL_ERROR(500),//内部错误
    STATUS_CODE_ACTION_NOT_FOUND(501),//未实现的action
    STATUS_CODE_NO_RESULT(550),//无响应
    STATUS_CODE_USER_CANCELLED(550),//用户取消操作
    STATUS_CODE_SERVICE_FORBIDDEN(553);//未开启服务

    private int code;

    StatusCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
