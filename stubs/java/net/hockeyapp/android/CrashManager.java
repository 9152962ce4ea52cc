/*
 * Stand-in for HockeyApp's crash manager, whose SDK no public registry serves. This app keeps no
 * crash reports, so registering finds none and reports nothing anywhere.
 */
package net.hockeyapp.android;

import android.content.Context;

public class CrashManager {

    /**
     * Never calls the listener; the library does when it finds crashes.
     */
    public static void register(Context context, String appIdentifier, CrashManagerListener listener) {
    }
}
