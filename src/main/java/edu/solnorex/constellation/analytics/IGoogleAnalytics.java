/*
 * Obtains the GoogleAnalytics instance for a given context.
 */
package edu.solnorex.constellation.analytics;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;

public interface IGoogleAnalytics {
	public GoogleAnalytics getInstance(Context context);
}
