/*
 * Wraps Android's Log so each message is logged under the fixed tag "Constellation", with the
 * caller's tag in brackets at its start. For example, debug("Sync", "done") logs "[Sync] done" at
 * debug level.
 */
package edu.solnorex.constellation.logging;

import android.util.Log;

public class Logout {
    private static final String LOG_TAG = "Constellation";

    public static void debug(String tag, String message) {
        Log.d(LOG_TAG, "[" + tag + "] " + message);
    }

    public static void verbose(String tag, String message) {
        Log.v(LOG_TAG, "[" + tag + "] " + message);
    }

    public static void info(String tag, String message) {
        Log.i(LOG_TAG, "[" + tag + "] " + message);
    }

    public static void error(String tag, String message) {
        Log.e(LOG_TAG, "[" + tag + "] " + message);
    }

    public static void error(String tag, String message, Throwable e) {
        // Passing the throwable on lets Log append its stack trace to the message.
        Log.e(LOG_TAG, "[" + tag + "] " + message, e);
    }
}
