package com.bralevex.releaseapp;

import android.view.View;
import android.webkit.WebView;

public final class LongPressListener implements View.OnLongClickListener {
    public final MainActivity activity;

    public LongPressListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onLongClick(View view) {
        try {
            WebView.HitTestResult hitTestResult = activity.webView.getHitTestResult();
            if (hitTestResult == null) {
                return false;
            }

            // 只处理图片（IMAGE_TYPE / SRC_IMAGE_ANCHOR_TYPE）
            int type = hitTestResult.getType();
            if (type != WebView.HitTestResult.IMAGE_TYPE && type != WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                return false;
            }

            // getExtra holds the image URL. A null or empty URL returns false, so default
            // long-press handling runs.
            String extra = hitTestResult.getExtra();
            if (extra != null && extra.length() != 0) {
                MainActivity.saveImageFromUrl(activity, extra);
                // true consumes the press.
                return true;
            }
        } catch (Throwable ignored) { }
        return false;
    }
}
