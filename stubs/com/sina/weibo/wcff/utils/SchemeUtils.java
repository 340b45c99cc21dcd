/* Stand-in for the maker's framework library (wcff): opens scheme URLs in the app or with the system's handler. */
package com.sina.weibo.wcff.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.sina.weibo.router.Router;

public class SchemeUtils {
    public static boolean canOpen(String url, Activity host) {
        if (TextUtils.isEmpty(url) || host == null) {
            return false;
        }
        Intent intent = Router.getInstance().open(url).buildIntent(host);
        if (host.getPackageManager().resolveActivity(intent, 0) == null) {
            return false;
        }
        return Router.getInstance().open(url).start(host);
    }

    public static boolean open(Activity host, String url) {
        if (TextUtils.isEmpty(url) || UrlUtils.isSpecialUrl(url)) {
            return false;
        }
        try {
            host.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        } catch (ActivityNotFoundException e) {
            Log.w("SchemeUtils", "no activity for " + url, e);
            return false;
        }
    }
}
