package com.bralevex.releaseapp;

import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public final class FileChooserClient extends WebChromeClient {
    public final MainActivity activity;

    public FileChooserClient(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onShowFileChooser(final WebView view, final ValueCallback callback, final FileChooserParams params) {
        // Only one chooser may be pending. The previous one is cancelled with null, or its page
        // input would never get an answer.
        if (activity.fileCallback != null) {
            activity.fileCallback.onReceiveValue(null);
        }
        activity.fileCallback = callback;
        try {
            // The result comes back under request code 1001.
            activity.startActivityForResult(params.createIntent(), 1001);
            return true;
        } catch (final Exception ignored) {
            activity.fileCallback = null;
            // false tells WebView the chooser was not shown.
            return false;
        }
    }
}
