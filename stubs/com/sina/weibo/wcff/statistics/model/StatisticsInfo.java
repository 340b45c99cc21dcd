/* Stand-in for the maker's framework library (wcff): a screen's statistics key/values. */
package com.sina.weibo.wcff.statistics.model;

import java.util.HashMap;
import java.util.Map;

public class StatisticsInfo {
    private final Map<String, String> infoMap = new HashMap<>();

    public Map<String, String> getInfoMap() {
        return infoMap;
    }
}
