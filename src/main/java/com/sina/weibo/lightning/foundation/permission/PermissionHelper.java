/*
 * Callbacks wait in a static table keyed by request code until the activity's result arrives.
 * AbstractActivity therefore forwards every permission result here; a result that never comes
 * leaves its callback waiting.
 */
package com.sina.weibo.lightning.foundation.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions: granted ones are answered at once, the others are asked for and answered
 * when the activity hands the result to onRequestPermissionsResult.
 */
public class PermissionHelper {

    private static final int REQUEST_CODE_BASE = 0x5000;

    private static final SparseArray<PermissionCallback> pending = new SparseArray<>();

    private static int nextRequest;

    /**
     * @param explain unused by this helper; kept for its callers
     */
    public static void requestPermissions(Activity activity, PermissionCallback callback, boolean explain,
                                          String[] permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            // If every permission is already held, the callback runs synchronously with the full
            // list and no dialog appears.
            callback.permissionGranted(permissions);
            return;
        }
        // The counter is taken modulo 0xff, so codes run from 0x5000 to 0x50FE and the 256th
        // request reuses the first code, replacing that callback if it is still waiting.
        int requestCode = REQUEST_CODE_BASE + (nextRequest++ % 0xff);
        pending.put(requestCode, callback);
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionCallback callback = pending.get(requestCode);
        if (callback == null) {
            return;
        }
        pending.remove(requestCode);
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            // A permission without a matching result entry counts as denied.
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        // An empty result, as the platform gives for an interrupted request, reports denial with
        // an empty list; on success the callback gets only the permissions that were actually
        // asked for.
        if (permissions.length > 0 && denied.isEmpty()) {
            callback.permissionGranted(permissions);
        } else {
            callback.permissionDenied(denied.toArray(new String[0]));
        }
    }
}
