package com.bralevex.releaseapp;

import android.view.View;

import org.json.JSONObject;

/**
 * mode 0 shows the error panel with text; any other mode passes text to the page's __atNut hook.
 */
public final class UiUpdateTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final String text;

    public UiUpdateTask(MainActivity activity, String text, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                activity.errorLayout.setVisibility(View.VISIBLE);
                activity.statusText.setText(text);
                break;
            default:
                try {
                    // quote() turns text into a JS string literal. The && guard skips the call
                    // when the page has not defined the hook.
                    activity.webView.evaluateJavascript("window.__atNut&&window.__atNut(" + JSONObject.quote(text) + ")", null);
                } catch (Throwable ignored) { }
        }
    }
}
