package com.bralevex.releaseapp;

import android.webkit.ValueCallback;
import android.webkit.WebView;

public final class ScriptResultCallback implements ValueCallback<String> {
    public final MainActivity activity;
    public final boolean[] flags;
    public final WebView view;

    public ScriptResultCallback(MainActivity activity, boolean[] flags, WebView view) {
        this.activity = activity;
        this.flags = flags;
        this.view = view;
    }

    @Override
    public final void onReceiveValue(String result) {
        // Marks the script as answered, so the fallback in ExportTask mode 1 does nothing.
        flags[0] = true;
        // Continues unless the reply contains "closed"; a null result also continues.
        if (result == null || result.indexOf("closed") < 0) {
            activity.runOnUiThread(new ActionTask(activity, view, 3));
        }
    }
}
