/*
 * Stand-in for Google Analytics (play-services-analytics), which no public registry serves. It
 * sends nothing anywhere, so its settings change nothing. Only the members the app calls.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private final Logger logger = new Logger();

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * Ignored here; in the library a dry run keeps hits from being sent.
     */
    public void setDryRun(boolean dryRun) {
    }

    public void setLocalDispatchPeriod(int localDispatchPeriod) {
    }

    public Logger getLogger() {
        return logger;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
