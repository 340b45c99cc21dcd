/*
 * Static helpers: one reports whether external storage is mounted and the app's manifest requests
 * write access to it, the other reads a whole file into memory and returns null instead of
 * throwing when reading fails.
 */
package com.sina.weibo.lightning.jsbridge.support;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileUtils {
    /**
     * True only when the storage state is exactly MEDIA_MOUNTED, so a read-only mount fails, and
     * the write permission is declared; any other state returns false without the package lookup.
     */
    public static boolean isExternalStorageWritable(Context context) {
        boolean result = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            result = hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return result;
    }

    /**
     * Looks at the permissions the package requests in its manifest, not whether they were granted
     * at runtime; an empty permission name or a failed package lookup gives false.
     */
    private static boolean hasPermission(Context context, String permission) {
        try {
            if (!TextUtils.isEmpty(permission)) {
                String packageName = context.getPackageName();
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
                String[] requestedPermissions = packageInfo.requestedPermissions;
                for (int i = 0; i < requestedPermissions.length; i++) {
                    if (permission.equals(requestedPermissions[i])) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return false;
    }

    /**
     * Reads in 1024-byte chunks into a growing in-memory buffer; the result is null when the file
     * cannot be opened or a read fails, so callers must check for null.
     */
    public static byte[] readFileBytes(String filePath) {
        byte[] buffer = null;
        FileInputStream input = null;
        ByteArrayOutputStream output = null;
        try {
            File file = new File(filePath);
            input = new FileInputStream(file);
            output = new ByteArrayOutputStream(1024);
            byte[] temp = new byte[1024];
            int n = 0;
            while ((n = input.read(temp)) != -1) {
                output.write(temp, 0, n);
            }
            input.close();
            output.close();
            // Closing a ByteArrayOutputStream leaves its contents in place, so the bytes can still
            // be taken after close.
            buffer = output.toByteArray();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return buffer;
    }
}
