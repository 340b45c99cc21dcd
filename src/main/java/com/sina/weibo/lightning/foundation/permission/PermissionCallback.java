/*
 * Told the outcome of one PermissionHelper request: granted or denied.
 */
package com.sina.weibo.lightning.foundation.permission;

public interface PermissionCallback {

    void permissionGranted(String[] permissions);

    void permissionDenied(String[] permissions);
}
