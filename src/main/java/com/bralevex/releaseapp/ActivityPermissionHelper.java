package com.bralevex.releaseapp;

import android.Manifest;
import android.app.DownloadManager;

/** 把 Activity 的存储权限与下载服务调用放在单独的小类里。 */
public abstract class ActivityPermissionHelper {

    public static void requestStoragePermissions(final MainActivity activity, final String[] permissions) {
        // The result arrives in onRequestPermissionsResult with request code 1002.
        activity.requestPermissions(permissions, 1002);
    }

    public static DownloadManager getDownloadManager(final MainActivity activity) {
        return activity.getSystemService(DownloadManager.class);
    }

    public static int checkStoragePermission(final MainActivity activity) {
        // Returns PERMISSION_GRANTED or PERMISSION_DENIED.
        return activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
}
