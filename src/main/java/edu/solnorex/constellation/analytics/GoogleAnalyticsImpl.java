/*
 * Wraps the static GoogleAnalytics.getInstance call behind IGoogleAnalytics, so injection can
 * supply another implementation.
 */
package edu.solnorex.constellation.analytics;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;

public class GoogleAnalyticsImpl implements IGoogleAnalytics {
	public GoogleAnalytics getInstance(Context context) {
		return GoogleAnalytics.getInstance(context);
	}
}
