/*
 * Shows tutorial slides in a full-screen ViewPager with a circle page indicator, locked to
 * landscape on large or larger screens and to portrait otherwise. Touches on the pager go to a
 * GestureDetector whose double-tap listener closes the tutorial on a confirmed single tap, while
 * swipes still reach the pager. A back press closes it the same way. Both exits pass the optional
 * destination extra to the injected TutorialFlow, which is given this activity during onCreate.
 */
package edu.solnorex.constellation.activities;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.GestureDetector.OnDoubleTapListener;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;

import com.google.inject.Inject;
import com.viewpagerindicator.CirclePageIndicator;

import edu.solnorex.constellation.R;
import edu.solnorex.constellation.actionbar.RoboActionBarActivity;
import edu.solnorex.constellation.adapters.TutorialPagerAdapter;
import edu.solnorex.constellation.flows.TutorialFlow;
import edu.solnorex.constellation.utils.ScreenUtil;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

/**
 * Tutorial activity displaying each tutorial step as a slide and providing
 * finishing callback for finished tutorial
 * 
 */
public class TutorialActivity extends BaseActivity {
	/**
	 * Intent extra key for an optional activity class that is handed to the tutorial flow when the
	 * tutorial closes.
	 */
	public static final String DESTINATION_EXTRA = "Destination";

	@Inject
	private TutorialPagerAdapter tutorialPagerAdapter;

	@Inject
	private TutorialFlow tutorialFlow;

	@InjectView(R.id.tutorialViewPager)
	private ViewPager tutorialViewPager;

	@InjectView(R.id.indicator)
	private CirclePageIndicator indicator;

	/**
	 * Optional, so it stays null when the launching intent has no destination, and that null is
	 * passed to closeTutorial unchanged.
	 */
	@InjectExtra(value = DESTINATION_EXTRA, optional = true)
	private Class<? extends RoboActionBarActivity> destinationActivity;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set up full screen layout
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Follows requestWindowFeature because Android requires window features to be requested
		// before content is set.
		setContentView(R.layout.tutorial);
		// Gives the flow this activity before any back press or tap can call closeTutorial.
		tutorialFlow.setActivity(this);

		// The plain SimpleOnGestureListener handles nothing itself; the detector exists for the
		// double-tap listener set next.
		final GestureDetector gestureDetector = new GestureDetector(this,
				new SimpleOnGestureListener());
		gestureDetector.setOnDoubleTapListener(new TutorialBouncer());
		tutorialViewPager.setOnTouchListener(new TutorialTouchListener(
				gestureDetector));
		tutorialViewPager.setAdapter(tutorialPagerAdapter);

		indicator.setViewPager(tutorialViewPager);
		// Snap moves the indicator only when a page change completes, rather than following the
		// drag.
		indicator.setSnap(true);

		fixOrientation();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		tutorialFlow.closeTutorial(destinationActivity);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		fixOrientation();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Returns rotation to the sensor before teardown, releasing the lock set by
		// fixOrientation.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		super.onDestroy();
	}

	/**
	 * Called at creation and on each configuration change delivered here, so the lock is
	 * re-applied after every change.
	 */
	private void fixOrientation() {
		if (ScreenUtil.isLargeSizeOrLarger(this)) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	private static class TutorialTouchListener implements OnTouchListener {

		private final GestureDetector gestureDetector;

		public TutorialTouchListener(final GestureDetector gestureDetector) {
			this.gestureDetector = gestureDetector;
		}

		/* (non-Javadoc)
		 * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
		 */
		@Override
		public boolean onTouch(final View v, final MotionEvent event) {
			// Returning false leaves the event unconsumed, so the ViewPager still gets it and
			// swiping between slides keeps working.
			gestureDetector.onTouchEvent(event);

			return false;
		}

	}

	private class TutorialBouncer implements OnDoubleTapListener {

		/* (non-Javadoc)
		 * @see android.view.GestureDetector.OnDoubleTapListener#onSingleTapConfirmed(android.view.MotionEvent)
		 */
		@Override
		public boolean onSingleTapConfirmed(final MotionEvent e) {
			// Fires only when no second tap follows within the double-tap timeout, so a quick
			// double tap does not close the tutorial.
			tutorialFlow.closeTutorial(destinationActivity);

			return true;
		}

		/* (non-Javadoc)
		 * @see android.view.GestureDetector.OnDoubleTapListener#onDoubleTap(android.view.MotionEvent)
		 */
		@Override
		public boolean onDoubleTap(final MotionEvent e) {
			return false;
		}

		/* (non-Javadoc)
		 * @see android.view.GestureDetector.OnDoubleTapListener#onDoubleTapEvent(android.view.MotionEvent)
		 */
		@Override
		public boolean onDoubleTapEvent(final MotionEvent e) {
			return false;
		}

	}

}
