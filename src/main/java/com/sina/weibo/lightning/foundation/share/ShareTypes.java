package com.sina.weibo.lightning.foundation.share;

/**
 * The channels a share goes to, numbered as pages name them.
 */
public enum ShareTypes {
    WEIBO(1), WECHAT(2), WECHAT_MOMENTS(3), QQ(4), QZONE(5);

    public enum ContentType {
        PICTURE
    }

    private final int type;

    ShareTypes(int type) {
        this.type = type;
    }

    /**
     * An unknown number gives WEIBO, never null.
     */
    public static ShareTypes fromType(int type) {
        for (ShareTypes shareType : values()) {
            if (shareType.type == type) {
                return shareType;
            }
        }
        return WEIBO;
    }
}
