/* Stand-in for the maker's router library: turns a route into an in-app VIEW Intent and starts it. */
package com.sina.weibo.router;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.sina.weibo.wcff.WeiboContext;

public class Router {
    private static final Router INSTANCE = new Router();

    public static Router getInstance() {
        return INSTANCE;
    }

    public Request open(Uri uri) {
        return new Request(uri);
    }

    public Request open(String route) {
        Uri uri = route != null && route.startsWith("/") ? Uri.parse("weibo://lightning" + route) : Uri.parse(route);
        return new Request(uri);
    }

    public Request build(String route) {
        return open(route);
    }

    public static class Request {
        private final Uri uri;
        private final Bundle extras = new Bundle();
        private int flags;
        private int requestCode = -1;
        private boolean hasTransition;
        private int enterAnim;
        private int exitAnim;

        Request(Uri uri) {
            this.uri = uri;
        }

        public Request withExtras(Bundle bundle) {
            if (bundle != null) {
                extras.putAll(bundle);
            }
            return this;
        }

        public Request with(Bundle bundle) {
            return withExtras(bundle);
        }

        public Request withFlags(int flags) {
            this.flags |= flags;
            return this;
        }

        public Request withTransition(int enterAnim, int exitAnim) {
            this.hasTransition = true;
            this.enterAnim = enterAnim;
            this.exitAnim = exitAnim;
            return this;
        }

        public Request requestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public Intent buildIntent(Context context) {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setPackage(context.getPackageName());
            intent.putExtras(extras);
            intent.addFlags(flags);
            return intent;
        }

        public boolean start(Activity activity) {
            Intent intent = buildIntent(activity);
            try {
                if (requestCode != -1) {
                    activity.startActivityForResult(intent, requestCode);
                } else {
                    activity.startActivity(intent);
                }
            } catch (ActivityNotFoundException e) {
                Log.w("Router", "no activity for " + uri, e);
                return false;
            }
            if (hasTransition) {
                activity.overridePendingTransition(enterAnim, exitAnim);
            }
            return true;
        }

        public boolean start(WeiboContext context) {
            return start(context.getActivity());
        }

        public boolean navigate(WeiboContext context) {
            return start(context);
        }

        public boolean navigateWithActivity(Activity activity) {
            return start(activity);
        }
    }
}
