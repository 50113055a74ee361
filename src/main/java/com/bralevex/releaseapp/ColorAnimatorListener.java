package com.bralevex.releaseapp;

public final class ColorAnimatorListener implements android.animation.ValueAnimator.AnimatorUpdateListener {
    public final android.view.View view;

    public ColorAnimatorListener(final android.widget.FrameLayout target) {
        this.view = target;
    }

    @Override
    public final void onAnimationUpdate(final android.animation.ValueAnimator anim) {
        // The animated value must be an Integer colour, e.g. from ValueAnimator.ofArgb.
        this.view.setBackgroundColor(((Integer) anim.getAnimatedValue()).intValue());
    }
}
