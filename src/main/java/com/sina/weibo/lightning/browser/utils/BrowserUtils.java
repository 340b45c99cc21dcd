package com.sina.weibo.lightning.browser.utils;

import android.net.Uri;

import java.lang.reflect.Field;

public class BrowserUtils {

    /**
     * Null when the URI is opaque (e.g. mailto:) or cannot be read.
     */
    public static String getQueryParam(Uri uri, String name) {
        if (uri == null || !uri.isHierarchical()) {
            return null;
        }
        try {
            return uri.getQueryParameter(name);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads a field by reflection, private ones included, looking up the class chain. Null when
     * there is no such field.
     */
    public static Object getField(Object target, String name) {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }
}
