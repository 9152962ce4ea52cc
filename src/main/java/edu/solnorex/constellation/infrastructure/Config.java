/*
 * Loads service settings from two raw properties resources once per injector and exposes them
 * through getters. Both files load into one Properties object, environment after branding, so a
 * key present in both takes the environment value.
 */
package edu.solnorex.constellation.infrastructure;

import android.content.res.Resources;
import android.util.Log;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import edu.solnorex.constellation.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

@Singleton
public class Config {

    @Inject
    public Config(final Resources resources) {
        final InputStream branding = resources.openRawResource(R.raw.branding);
        final InputStream environment = resources.openRawResource(R.raw.environment);

        final Properties properties = new Properties();
        try {
            properties.load(branding);
            properties.load(environment);

            // A key missing from both files leaves its field null.
            serviceUrl = properties.getProperty("serviceUrl");
            sharedKey = properties.getProperty("sharedKey");
            clientId = properties.getProperty("clientId");
            forgotCredentialsUrl = properties.getProperty("forgotCredentialsUrl");
            publicKey = properties.getProperty("publicKey");
            crashReporterId = properties.getProperty("crashReporterId");
            eventCaptureTenant = properties.getProperty("eventCaptureTenant");
        }
        catch (IOException ex) {
            Log.e(getClass().getSimpleName(), "Unable to open config files.");
        }
        finally {
            // Both streams are closed whether or not loading succeeded, and close errors are
            // dropped.
            try { branding.close(); environment.close(); } catch (IOException ignored) { }
        }
    }

    private String serviceUrl;
    private String sharedKey;
    private String clientId;
    private String forgotCredentialsUrl;
    private String publicKey;
    private String crashReporterId;
    private String eventCaptureTenant;

    public String getServiceUrl() {
        return serviceUrl;
    }

    public String getSharedKey() {
        return sharedKey;
    }

    public String getClientId() {
        return clientId;
    }

    public String getForgotCredentialsUrl() {
        return forgotCredentialsUrl;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public String getCrashReporterId() { return crashReporterId; }

    public String getEventCaptureTenant() {
        return eventCaptureTenant;
    }
}
