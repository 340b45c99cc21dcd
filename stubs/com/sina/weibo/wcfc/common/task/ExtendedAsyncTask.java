/* Stand-in for the maker's framework library (wcfc): the framework's AsyncTask base type. */
package com.sina.weibo.wcfc.common.task;

import android.os.AsyncTask;

public abstract class ExtendedAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
