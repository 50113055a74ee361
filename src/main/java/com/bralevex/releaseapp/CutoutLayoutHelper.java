package com.bralevex.releaseapp;

import android.view.WindowManager;

/** 让窗口内容延伸到刘海所在的短边区域。 */
public abstract class CutoutLayoutHelper {
    public static void useShortEdgeCutout(final WindowManager.LayoutParams params) {
        // Only the params object changes; the caller must apply it to the window.
        params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
}
