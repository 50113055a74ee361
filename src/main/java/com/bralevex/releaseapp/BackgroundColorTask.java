/*
 * Animates the activity's root layout background toward an opaque version of a given color, after
 * reapplying immersive flags. It reads the current color only when the background is a plain color
 * drawable; otherwise it sets the target directly.
 */
package com.bralevex.releaseapp;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.drawable.ColorDrawable;
import android.widget.FrameLayout;

public final class BackgroundColorTask implements Runnable {

    @Override
    public final void run() {
        holder.activity.applyImmersiveFlags();

        // OR-ing in a full alpha byte turns 0x336699 into 0xFF336699, so callers may pass RGB
        // alone.
        int target = 0xFF000000 | color;  // opaque ARGB
        final FrameLayout root = holder.activity.rootLayout;
        if (root == null) {
            return;
        }
        final int from = root.getBackground() instanceof ColorDrawable
                ? ((ColorDrawable) root.getBackground()).getColor() : target;
        if (from == target) {
            root.setBackgroundColor(target);
            return;
        }
        ValueAnimator anim = ValueAnimator.ofObject(new ArgbEvaluator(), from, target);
        anim.setDuration(220);
        anim.addUpdateListener(new ColorAnimatorListener(root));
        anim.start();
    }

    public final ActivityHolder holder;
    public final int color;

    public BackgroundColorTask(final ActivityHolder holder, int color) {
        this.holder = holder;
        this.color = color;
    }
}
