package com.bralevex.releaseapp;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

public final class InsetsListener implements View.OnApplyWindowInsetsListener {
    public final MainActivity activity;

    public InsetsListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        int top;
        int bottom;
        if (Build.VERSION.SDK_INT >= 30) {
            try {
                // Top takes the larger of bar and cutout, so content clears a notch taller than
                // the status bar.
                top = Math.max(insets.getInsets(WindowInsets.Type.systemBars()).top,
                        insets.getInsets(WindowInsets.Type.displayCutout()).top);
                bottom = insets.getInsets(WindowInsets.Type.systemBars()).bottom;
            } catch (Throwable ignored) {
                top = Math.max(insets.getStableInsetTop(), insets.getSystemWindowInsetTop());
                bottom = Math.max(insets.getStableInsetBottom(), insets.getSystemWindowInsetBottom());
            }
        } else {
            top = Math.max(insets.getStableInsetTop(), insets.getSystemWindowInsetTop());
            bottom = Math.max(insets.getStableInsetBottom(), insets.getSystemWindowInsetBottom());
        }

        activity.safeTopPx = top;
        activity.safeBottomPx = bottom;
        // The page gets the raw values before the 24dp fallback below, so it sees 0 when there is
        // no top inset.
        activity.updateSafeAreaCss(false);

        // The fallback applies to the error panel only: with no inset, top padding is 24 + 24 =
        // 48dp.
        if (top == 0) {
            top = activity.dpToPx(24);
        }

        View errorLayout = activity.errorLayout;
        if (errorLayout != null) {
            errorLayout.setPadding(
                    activity.dpToPx(24),
                    activity.dpToPx(24) + top,
                    activity.dpToPx(24),
                    activity.dpToPx(24) + bottom
            );
        }
        // Returned unconsumed, so children still see the insets.
        return insets;
    }
}
