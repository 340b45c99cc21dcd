/* Stand-in for the maker's framework library (wcff): base activity holding the screen's statistics info. */
package com.sina.weibo.wcff;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

import com.sina.weibo.wcff.log.LogContext;
import com.sina.weibo.wcff.statistics.model.StatisticsInfo;

public class BaseActivity extends FragmentActivity implements WeiboContext, LogContext {
    private final StatisticsInfo statisticsInfo = new StatisticsInfo();

    @Override
    public StatisticsInfo getStatisticsInfo() {
        return statisticsInfo;
    }

    @Override
    public Activity getActivity() {
        return this;
    }
}
