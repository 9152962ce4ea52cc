/*
 * Stand-in for HockeyApp's crash manager listener (see CrashManager in this folder).
 */
package net.hockeyapp.android;

public abstract class CrashManagerListener {

    public boolean onCrashesFound() {
        return false;
    }

    public void onCrashesSent() {
    }

    public void onCrashesNotSent() {
    }
}
