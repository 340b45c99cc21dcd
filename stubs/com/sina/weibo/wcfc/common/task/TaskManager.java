/* Stand-in for the maker's framework library (wcfc): hands typed tasks to the TaskExecutor. */
package com.sina.weibo.wcfc.common.task;

public class TaskManager {
    private static final TaskManager INSTANCE = new TaskManager();

    public static TaskManager getInstance() {
        return INSTANCE;
    }

    public void execute(ExtendedAsyncTask task, TaskConfig.Type type) {
        TaskExecutor.getInstance().execute(task);
    }

    public void execute(ExtendedAsyncTask task, TaskConfig.Type type, String tag) {
        TaskExecutor.getInstance().execute(task, TaskDispatch.Channel.BACKGROUND, tag);
    }
}
