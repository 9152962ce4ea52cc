/*
 * Feeds every touch passing through the layout to a GestureDetector and reports a leftward, mostly
 * horizontal fling to a listener. Each event still goes on to the children through normal
 * dispatch, so the layout never consumes the touches itself.
 */
package edu.solnorex.constellation.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * The side-panel container. A clear horizontal fling to the left over it is reported to the
 * listener; taps and vertical scrolls still reach the panel's lists.
 */
public class SwipeLinearLayout extends LinearLayout {

    public interface OnSwipeListener {
        void onSwipeLeft();
    }

    private OnSwipeListener onSwipeListener;
    private final GestureDetector gestureDetector;

    public SwipeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only onFling is overridden; every other gesture keeps the no-op defaults of
        // SimpleOnGestureListener.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // e1 can be null when the down event was not seen. velocityX < 0 means leftward.
                // The horizontal travel must exceed twice the vertical: 120 px across with 50 down
                // qualifies, 120 across with 70 down does not.
                if (e1 != null && onSwipeListener != null && velocityX < 0
                        && Math.abs(e2.getX() - e1.getX()) > 2 * Math.abs(e2.getY() - e1.getY())) {
                    onSwipeListener.onSwipeLeft();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Passing null turns reporting off, because onFling checks for it.
     */
    public void setOnSwipeListener(OnSwipeListener onSwipeListener) {
        this.onSwipeListener = onSwipeListener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The detector sees the event first and its result is ignored, so a reported swipe does
        // not stop the children from getting the same events.
        gestureDetector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }
}
