/*
 * Reads one string value from the application's manifest meta-data through the package manager.
 */
package edu.solnorex.constellation.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class ManifestReader {

    /**
     * The value of the application's meta-data entry with this name, or null when it is missing.
     */
    public static String getMetaDataValue(Context context, String key) {
        try {
            // Without GET_META_DATA, metaData comes back null. A NameNotFoundException is logged
            // and returns null, the same result as a missing key.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}
