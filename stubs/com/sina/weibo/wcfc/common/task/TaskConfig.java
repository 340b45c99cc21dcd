/* Stand-in for the maker's framework library (wcfc): task kinds. */
package com.sina.weibo.wcfc.common.task;

public class TaskConfig {
    public enum Type { NETWORK, LOCAL_IO }
}
