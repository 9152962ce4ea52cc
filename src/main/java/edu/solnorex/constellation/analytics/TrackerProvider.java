/*
 * Guice provider that creates an analytics Tracker from the injected GoogleAnalytics and the
 * tracking id held in string resources.
 */
package edu.solnorex.constellation.analytics;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.inject.Inject;
import com.google.inject.Provider;

import edu.solnorex.constellation.R;

import roboguice.inject.InjectResource;

public class TrackerProvider implements Provider<Tracker> {

	@Inject GoogleAnalytics ga;
	@InjectResource(R.string.ga_trackingId) String trackingId;
	@Inject Application applicationContext;
	
	@Override
	public Tracker get() {
		// newTracker runs on every call, so each get returns a new Tracker.
		return ga.newTracker(trackingId);
	}

}
