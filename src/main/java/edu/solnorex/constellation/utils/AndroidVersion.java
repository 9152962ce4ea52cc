/*
 * Tells whether the device runs API level 16 (Jelly Bean) or newer.
 */
package edu.solnorex.constellation.utils;

import android.os.Build;

public class AndroidVersion {

    public static boolean isAtLeastJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }
}
