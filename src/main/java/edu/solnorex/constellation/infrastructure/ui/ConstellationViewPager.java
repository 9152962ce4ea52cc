/*
 * A ViewPager that can ignore touches and that tells its listener whether a selection came from a
 * drag. pagingEnabled gates both touch entry points. userDragging is set by the scroll-state
 * callbacks and read in onPageSelected.
 */
package edu.solnorex.constellation.infrastructure.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The book's pager. Swiping can be switched off, and page selections are reported with whether
 * the user's own swipe caused them.
 */
public class ConstellationViewPager extends ViewPager {
	private boolean pagingEnabled = true;
	private boolean userDragging = false;

	public ConstellationViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPagingEnabled(boolean pagingEnabled) {
		this.pagingEnabled = pagingEnabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// With paging off, touches are neither intercepted nor handled, so swipes go to child
		// views and the page stays put. setCurrentItem still works.
		return pagingEnabled && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return pagingEnabled && super.onTouchEvent(event);
	}

	/**
	 * A selection counts as the user's when a drag began since the pager was last idle or last
	 * reported a selection; setCurrentItem from code reports false.
	 */
	public void setConstellationOnPageChangeListener(final ConstellationOnPageChangeListener listener) {
		// Each call adds another listener instead of replacing one, and all of these listeners
		// share the single userDragging flag.
		addOnPageChangeListener(new SimpleOnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
				if (state == SCROLL_STATE_DRAGGING) {
					userDragging = true;
				} else if (state == SCROLL_STATE_IDLE) {
					userDragging = false;
				}
			}

			@Override
			public void onPageSelected(int position) {
				listener.onPageSelected(position, userDragging);
				// Cleared at once, so a selection made from code before the pager goes idle is not
				// taken for the user's.
				userDragging = false;
			}
		});
	}
}
