/*
 * Wraps the external storage state call and returns the fixed /sdcard/Download directory as the
 * public folder.
 */
package edu.solnorex.constellation.proxies;

import android.os.Environment;

import java.io.File;

public class EnvironmentProxy {
    public String getExternalStorageState() {
        return Environment.getExternalStorageState();
    }

    public File getPublicDir() {
        return new File("/sdcard/Download");
    }

}
