/*
 * Runs an ALT login on a background thread through the AccountManager service and reports the
 * outcome to a Callback. doInBackground calls the work-thread success callback and keeps any
 * exception in the error field. onPostExecute then reads that field to pick between the error
 * callback and the UI-thread success callback. Nothing is reported on the UI thread once the host
 * activity is gone or finishing.
 */
package com.sina.weibo.lightning.jsbridge.task;

import com.sina.weibo.lightning.foundation.base.AbstractActivity;
import com.sina.weibo.wcfc.common.task.ExtendedAsyncTask;
import com.sina.weibo.wcff.account.AccountManager;
import com.sina.weibo.wcff.account.model.User;
import com.sina.weibo.wcff.service.ServiceManager;

import java.lang.ref.WeakReference;

/**
 * Logs in with an ALT (a one-time login ticket) through the account service.
 */
public class LoginTask extends ExtendedAsyncTask<Void, Void, User> {

    public static class Params {
        public String alt;
        // whether the ALT belongs to an account that still has to be registered
        public Boolean thirdRegist;
    }

    public interface Callback {
        void handleLoginTaskError(Throwable error);

        void onLoginSuccessInWorkThread(User user);

        void onLoginSuccessInUIThread(User user);
    }

    /**
     * Held through a WeakReference. Once the host is collected or finishing, onPostExecute returns
     * early and neither UI-thread callback runs.
     */
    private WeakReference<AbstractActivity> activity;
    private Callback callback;
    private Params params;
    /**
     * Set only by doInBackground when the login or the work-thread callback throws. Non-null means
     * onPostExecute reports the error instead of the user.
     */
    private Throwable error;

    public LoginTask(AbstractActivity activity, Callback callback, Params params) {
        this.activity = new WeakReference<AbstractActivity>(activity);
        this.callback = callback;
        this.params = params;
    }

    @Override
    protected User doInBackground(Void... args) {
        try {
            AccountManager accountManager = ServiceManager.getInstance().get(AccountManager.class);
            // Boolean.TRUE.equals turns a null thirdRegist into false rather than failing on
            // unboxing.
            User user = accountManager.loginWithAlt(params.alt, Boolean.TRUE.equals(params.thirdRegist));
            // Runs on the worker thread before the user is returned. An exception thrown by this
            // callback is caught below and reported as a login error.
            callback.onLoginSuccessInWorkThread(user);
            return user;
        } catch (Exception e) {
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(User user) {
        AbstractActivity host = activity.get();
        if (host == null || host.isFinishing()) {
            return;
        }
        if (error != null) {
            callback.handleLoginTaskError(error);
        } else {
            callback.onLoginSuccessInUIThread(user);
        }
    }
}
