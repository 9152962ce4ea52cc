/*
 * Stand-in for Google Analytics' tracker (see GoogleAnalytics in this folder). A hit is written to
 * the log and sent nowhere.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> hit) {
        Log.v("Tracker", trackingId + " " + hit);
    }
}
