/* Stand-in for the maker's framework library (wcff): a screen that carries statistics info. */
package com.sina.weibo.wcff;

import android.app.Activity;

import com.sina.weibo.wcff.statistics.model.StatisticsInfo;

public interface WeiboContext {
    StatisticsInfo getStatisticsInfo();

    Activity getActivity();
}
