/* Stand-in for the maker's framework library (wcff): wraps the Context used by cookie helpers. */
package com.sina.weibo.wcff;

import android.content.Context;

public class CookieContext {
    private final Context context;

    public CookieContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
