/* Stand-in for the maker's framework library (wcff): URL checks, query parameters and opening URLs outside the app. */
package com.sina.weibo.wcff.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

public class UrlUtils {
    public static boolean isSpecialUrl(String url) {
        if (url == null) {
            return false;
        }
        String lower = url.toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public static String appendParams(String url, Bundle params) {
        if (url == null || params == null || params.isEmpty()) {
            return url;
        }
        Uri uri = Uri.parse(url);
        Uri.Builder builder = uri.buildUpon();
        boolean changed = false;
        for (String key : params.keySet()) {
            Object value = params.get(key);
            if (value != null && uri.getQueryParameter(key) == null) {
                builder.appendQueryParameter(key, String.valueOf(value));
                changed = true;
            }
        }
        return changed ? builder.build().toString() : url;
    }

    public static void openExternal(Context context, String url, String mimeType, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse(url);
        if (mimeType != null) {
            intent.setDataAndType(uri, mimeType);
        } else {
            intent.setData(uri);
        }
        if (packageName != null) {
            intent.setPackage(packageName);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w("UrlUtils", "no activity for " + url, e);
        }
    }
}
