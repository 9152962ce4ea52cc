/*
 * A view Animation that collapses a toolbar placed in a LinearLayout by changing its bottom margin
 * on every frame.
 */
package edu.solnorex.constellation.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

/**
 * Slides an open toolbar's bottom margin from 0 to minus its height, then hides it.
 */
public class ToolbarCloseAnimation extends Animation {
    private final View toolbar;
    private final LinearLayout.LayoutParams params;
    /**
     * Read at construction, so the toolbar must already be laid out; with a height of 0 the margin
     * never moves.
     */
    private final int height;

    public ToolbarCloseAnimation(View toolbar, int duration) {
        this.toolbar = toolbar;
        this.params = (LinearLayout.LayoutParams) toolbar.getLayoutParams();
        this.height = toolbar.getHeight();
        setDuration(duration);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // With a height of 80 at time 0.5, the margin is -40. requestLayout applies the new margin
        // each frame, and at time 1.0 the view becomes GONE so it stops taking space.
        params.bottomMargin = (int) (-height * interpolatedTime);
        if (interpolatedTime >= 1.0f) {
            toolbar.setVisibility(View.GONE);
        }
        toolbar.requestLayout();
    }
}
