/*
 * A singleton that answers environment questions for the rest of the app: where files live,
 * whether a network is connected, and the app's version name. The storage root is the app's
 * external files directory when storage is mounted or writable, and internal app storage
 * otherwise. Each user gets a subfolder named by the lower-cased username, created on first
 * request.
 */
package edu.solnorex.constellation.infrastructure;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import edu.solnorex.constellation.proxies.FileProxy;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

@Singleton
public class Environment {

    protected ConnectivityManager connectivityManager;
    protected Provider<Application> applicationProvider;
    protected PackageInfo packageInfo;
    protected StorageUtils storageUtils;
    protected ApplicationState applicationState;
    protected FileProxy fileProxy;

    @Inject
    public Environment(
            ConnectivityManager connectivityManager,
            Provider<Application> applicationProvider,
            StorageUtils storageUtils,
            PackageInfo packageInfo,
            ApplicationState applicationState,
            FileProxy fileProxy) {
        this.connectivityManager = connectivityManager;
        this.applicationProvider = applicationProvider;
        this.storageUtils = storageUtils;
        this.packageInfo = packageInfo;
        this.applicationState = applicationState;
        this.fileProxy = fileProxy;
    }

    public File getStorageUserDir() throws IOException {
        String username = applicationState.getUsername();
        // Without a logged-in username, an IOException is thrown rather than returning a shared
        // folder.
        if (username == null) {
            throw new IOException("Invalid username or username null");
        }
        // The folder name is the username lower-cased in the default locale, for example "Alice"
        // becomes "alice". MigrateFolderStructure.newBookDirectory builds the same name, so
        // migrated files end up where this method looks.
        File storageDir = fileProxy.getFile(getStorageRootDir(), username.toLowerCase(Locale.getDefault()));
        if (!storageDir.exists()) {
            fileProxy.mkdir(storageDir);
        }
        return storageDir;
    }

    public File getStorageRootDir() {
        return getStorageRootDir(false);
    }

    public File getStorageRootDir(boolean forceInternalStorage) {
        Application application = applicationProvider.get();

        File rootDir;
        // Passing true always selects internal storage, even when external storage is available.
        if (storageUtils.isStorageMountedOrWritable() && !forceInternalStorage) {
            rootDir = application.getExternalFilesDir(null);
        } else {
            rootDir = application.getFilesDir();
        }

        return rootDir;
    }

    public boolean isOnline(){
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        // No active network counts as offline.
        return networkInfo != null ? networkInfo.isConnected() : false;
    }

    public String getApplicationVersion(){
        return packageInfo.versionName;
    }
}
