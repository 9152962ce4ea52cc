/*
 * Measures an ImageView to fill the offered width and derives the height from the drawable's
 * intrinsic aspect ratio. Without a usable drawable it falls back to normal ImageView measuring.
 */
package edu.solnorex.constellation.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view as wide as its layout allows, with the height that keeps the image's aspect
 * ratio.
 */
public class ResizableImageView extends ImageView {

    public ResizableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = getDrawable();
        // A zero intrinsic width would divide by zero, and drawables such as colours report -1, so
        // both cases use the standard measure.
        if (drawable == null || drawable.getIntrinsicWidth() <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // A 400x300 image offered 800 px of width measures 800x600; the height spec is not
        // consulted.
        int height = width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();
        setMeasuredDimension(width, height);
    }
}
