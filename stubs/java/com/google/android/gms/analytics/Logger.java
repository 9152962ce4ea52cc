/*
 * Stand-in for Google Analytics' logger (see GoogleAnalytics in this folder).
 */
package com.google.android.gms.analytics;

public class Logger {

    /**
     * Ignored here; in the library this sets how much it logs.
     */
    public void setLogLevel(int logLevel) {
    }
}
