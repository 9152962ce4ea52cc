/*
 * A view Animation that expands a toolbar placed in a LinearLayout by easing its negative bottom
 * margin back to zero.
 */
package edu.solnorex.constellation.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

/**
 * Shows a collapsed toolbar and slides its bottom margin from the hidden (negative) value to 0.
 */
public class ToolbarOpenAnimation extends Animation {
    private final View toolbar;
    private final LinearLayout.LayoutParams params;
    private final int hiddenMargin;

    public ToolbarOpenAnimation(View toolbar, int duration) {
        this.toolbar = toolbar;
        this.params = (LinearLayout.LayoutParams) toolbar.getLayoutParams();
        // The start is whatever margin the toolbar has now, such as the -80 a close animation
        // leaves. With a margin of 0 nothing moves.
        this.hiddenMargin = params.bottomMargin;
        setDuration(duration);
        // Made visible at once so the toolbar is laid out while its margin shrinks; a GONE view
        // would not show the change.
        toolbar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // With a hidden margin of -80 at time 0.25, the margin becomes (int) -60 = -60, and it
        // reaches 0 at time 1.0.
        params.bottomMargin = (int) (hiddenMargin * (1 - interpolatedTime));
        toolbar.requestLayout();
    }
}
