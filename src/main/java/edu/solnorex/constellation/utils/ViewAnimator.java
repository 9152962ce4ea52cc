/*
 * Plays a one-shot slide-left animation on a view and reports its end through a callback
 * interface.
 */
package edu.solnorex.constellation.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class ViewAnimator {

    /**
     * Called once, when the slide finishes.
     */
    public interface OnAnimationCompleteListener {
        void onAnimationComplete();
    }

    /**
     * Slides the view left by its width, then calls the listener. The view is not kept off
     * screen, so it is back in place for its next content.
     */
    public static void animateOffScreenLeft(View view, final OnAnimationCompleteListener listener) {
        // Moves along x from the view's position to minus its width. A view of width 0 that is not
        // laid out yet does not move.
        Animation animation = new TranslateAnimation(0, -view.getWidth(), 0, 0);
        // Uses the platform's medium animation time resource as the duration.
        animation.setDuration(view.getResources().getInteger(android.R.integer.config_mediumAnimTime));
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Runs at the end even though fillAfter is not set, so the view snaps back; the
                // caller swaps content while it is in place again.
                listener.onAnimationComplete();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(animation);
    }
}
