/*
 * Opens zip archives and caches each ZipFile by its path in a static map shared by all instances,
 * so later calls with the same path return the same archive object.
 */
package edu.solnorex.constellation.proxies;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class ZipFileProxy {

    public static final String TAG = ZipFileProxy.class.getName();
    public static final boolean mIsDebuggable = true;
    /**
     * Entries are only ever added, keyed by getPath, so a relative and an absolute path to one
     * file get separate entries.
     */
    private static HashMap<String, ZipFile> zipFiles = new HashMap<String, ZipFile>();

    public ZipFile getZipFile(File aFile) throws ZipException, IOException {
        String key = aFile.getPath();
        if (zipFiles.containsKey(key) == false) {
            zipFiles.put(key, new ZipFile(aFile));
            Log.v(TAG, "ZipFileProxy new file object added: " + key);
        }
        return zipFiles.get(key);
    }

    public Enumeration<? extends ZipEntry> entries(ZipFile zipFile) {
        return zipFile.entries();
    }
}
