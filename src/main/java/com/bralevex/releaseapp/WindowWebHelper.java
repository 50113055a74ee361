package com.bralevex.releaseapp;

import android.view.Window;
import android.webkit.WebSettings;

/** 隔离 Android 10+ 才有的 setNavigationBarContrastEnforced / setForceDark 调用。 */
public abstract class WindowWebHelper {

    /** 关掉系统给导航栏加的对比度遮罩。 */
    public static void disableNavBarContrast(final Window window) {
        // This method exists only from API 29, so callers must check the SDK level.
        window.setNavigationBarContrastEnforced(false);
    }

    /** 不要系统强制深色化页面。 */
    public static void disableForceDark(final WebSettings settings) {
        // The page keeps its own colours even when the system theme is dark.
        settings.setForceDark(WebSettings.FORCE_DARK_OFF);
    }
}
