package com.ixterio.animalsgame;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;

/**
 * Presses the view in (scales it down and back) so a tap is seen before its action runs.
 */
public class ClickAnimator {

    private final AnimatorSet animatorSet = new AnimatorSet();

    public ClickAnimator(Context context, View view, final AnimationEndListener listener) {
        animatorSet.playTogether(ObjectAnimator.ofFloat(view, View.SCALE_X, 1f, 0.85f, 1f),
                ObjectAnimator.ofFloat(view, View.SCALE_Y, 1f, 0.85f, 1f));
        // The system's short animation time, so the press feels like the rest of the device.
        animatorSet.setDuration(context.getResources().getInteger(android.R.integer.config_shortAnimTime));
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                listener.animationEnd();
            }
        });
        animatorSet.start();
    }

    public boolean isRunning() {
        return animatorSet.isRunning();
    }
}
