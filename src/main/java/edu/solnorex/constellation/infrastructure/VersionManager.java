/*
 * Reports the application's package name and decides from server-sent settings whether an upgrade
 * is required.
 */
package edu.solnorex.constellation.infrastructure;

import android.app.Application;
import android.util.Log;

import com.google.inject.Inject;
import com.google.inject.Provider;

import edu.solnorex.constellation.contracts.Setting;
import edu.solnorex.constellation.serviceclients.UserServiceClient;

import java.util.List;

public class VersionManager {
    private static String LOG_TAG = "VersionManager";
    private Application application;
    
    @Inject
    public VersionManager(
            Provider<Application> applicationProvider,
            UserServiceClient userServiceClient,
            Environment environment
    ) {
        // The Application is taken from the provider once, at construction, and reused for every
        // name lookup.
        application = applicationProvider.get();
    }

    public String getApplicationName(){
        Log.d(LOG_TAG, "ApplicationName: " + application.getPackageName());
        return application.getPackageName();
    }

    public boolean isRequiredUpgradeAvailable(List<Setting> settings) {
        if ( settings != null && settings.size() > 0 ) {
            for ( Setting setting : settings ) {
                // The first setting whose key matches ignoring case decides the answer, and later
                // duplicates are ignored. Boolean.valueOf is true only for "true" in any case, so
                // "yes" or a null value gives false. A null or empty list also gives false.
                if ( setting.getKey().equalsIgnoreCase("MustUpgrade") ) {
                    return Boolean.valueOf(setting.getValue());
                }
            }
        }

        return false;
    }
}
