/* Stand-in for the maker's framework library (wcfc): runs tasks on the AsyncTask thread pool. */
package com.sina.weibo.wcfc.common.task;

import android.os.AsyncTask;

public class TaskExecutor {
    private static final TaskExecutor INSTANCE = new TaskExecutor();

    public static TaskExecutor getInstance() {
        return INSTANCE;
    }

    /**
     * Tasks run without arguments: a null array, since an empty Object[] cannot stand for the
     * task's own parameter array type.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void execute(ExtendedAsyncTask task) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) null);
    }

    public void execute(ExtendedAsyncTask task, TaskDispatch.Channel channel, String tag) {
        execute(task);
    }
}
