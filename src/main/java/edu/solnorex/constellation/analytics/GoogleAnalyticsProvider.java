/*
 * Guice provider that gets the GoogleAnalytics instance for the application through
 * IGoogleAnalytics. It then applies the dry-run flag, local dispatch period and logger level read
 * from app resources.
 */
package edu.solnorex.constellation.analytics;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.inject.Inject;
import com.google.inject.Provider;

import edu.solnorex.constellation.R;

import roboguice.inject.InjectResource;

public class GoogleAnalyticsProvider implements Provider<GoogleAnalytics> {
	@Inject
	Application application;
	@Inject
	IGoogleAnalytics googleAnalyticsImpl;

	@InjectResource(R.bool.ga_dryRun)
	boolean dryRun;
	@InjectResource(R.integer.ga_dispatchPeriod)
	int dispatchPeriod;
	@InjectResource(R.integer.ga_logLevel)
	int logLevel;

	/**
	 * Each call sets dry-run, dispatch period and log level again on the instance it gets.
	 */
	public GoogleAnalytics get() {
		GoogleAnalytics ga = googleAnalyticsImpl.getInstance(application);
		ga.setDryRun(dryRun);
		ga.setLocalDispatchPeriod(dispatchPeriod);
		ga.getLogger().setLogLevel(logLevel);
		return ga;
	}

}
