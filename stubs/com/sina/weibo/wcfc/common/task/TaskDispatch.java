/* Stand-in for the maker's framework library (wcfc): task dispatch channels. */
package com.sina.weibo.wcfc.common.task;

public class TaskDispatch {
    public enum Channel { BACKGROUND }
}
