package com.bralevex.releaseapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * One listener serves several buttons. mode 0 retries the load, 1 opens WebView settings, 2
 * recreates, and any other value sets the diag flag and recreates.
 */
public final class ClickActionListener implements android.view.View.OnClickListener {
    public final int mode;
    public final Activity activity;

    public ClickActionListener(final Activity activity, final int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(final android.view.View view) {
        switch (mode) {
            case 0:
                final MainActivity mainActivity = (MainActivity) activity;
                // After a render-process crash the WebView has been destroyed, so only a fresh
                // activity can show a page.
                if (mainActivity.backBlocked) {
                    mainActivity.recreate();
                } else {
                    LocalServer localServer = mainActivity.localServer;
                    if (localServer != null) {
                        mainActivity.loadServerPage(localServer);
                    } else {
                        // No server yet, so ServerStartTask mode 1 starts one off the UI thread.
                        new Thread(new ServerStartTask(mainActivity, 1)).start();
                    }
                }
                return;
            case 1:
                try {
                    String packageName = null;
                    // getCurrentWebViewPackage exists only from API 26; older devices, or a failed
                    // lookup, fall back to the app list.
                    if (android.os.Build.VERSION.SDK_INT >= 26) {
                        try {
                            android.content.pm.PackageInfo packageInfo = android.webkit.WebView.getCurrentWebViewPackage();
                            if (packageInfo != null && packageInfo.packageName != null) {
                                packageName = packageInfo.packageName;
                            }
                        } catch (Throwable ignored4) {}
                    }

                    Intent intent;
                    if (packageName != null) {
                        intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, android.net.Uri.parse("package:" + packageName));
                    } else {
                        intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                    }

                    // The settings screen opens in its own task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ((MainActivity) activity).startActivity(intent);
                } catch (Throwable ignored3) {
                    ((MainActivity) activity).showToast("\u6ca1\u6253\u5f00\u8bbe\u7f6e\uff0c\u8bf7\u624b\u52a8\u5230 \u8bbe\u7f6e\u2192\u5e94\u7528\u7ba1\u7406 \u91cc\u542f\u7528\u300cAndroid System WebView\u300d");
                }
                return;
            case 2:
                try {
                    ((MainActivity) activity).recreate();
                } catch (Throwable ignored2) {
                    ((MainActivity) activity).finish();
                }
                return;
            default:
                try {
                    // apply() updates the in-memory prefs at once, so the recreated instance can
                    // read "go".
                    activity.getSharedPreferences("diag", Context.MODE_PRIVATE).edit().putBoolean("go", true).apply();
                    activity.recreate();
                } catch (Throwable ignored) {
                    try { activity.finish(); } catch (Throwable ignored2) {}
                }
        }
    }
}
