package com.bralevex.releaseapp;

import android.webkit.WebSettings;

/** 隔离 WebSettings.setAlgorithmicDarkeningAllowed 调用。 */
public abstract class WebDarkeningHelper {
    /**
     * This calls an Android 13+ API, so callers must check the SDK level before calling.
     */
    public static void disableAlgorithmicDarkening(final WebSettings settings) {
        settings.setAlgorithmicDarkeningAllowed(false);
    }
}
