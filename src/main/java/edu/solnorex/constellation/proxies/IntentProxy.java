/*
 * Builds Intents for the app: one aimed at a class through the application context, which is
 * fetched from the provider at each call, and one that views a Uri without any context.
 */
package edu.solnorex.constellation.proxies;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

@Singleton
public class IntentProxy {
    protected Provider<Application> applicationProvider;

    @Inject
    public IntentProxy(Provider<Application> applicationProvider) {
        this.applicationProvider = applicationProvider;
    }

    public Intent getIntent(Class<?> klass) {
        Application application = applicationProvider.get();
        return new Intent(application.getApplicationContext(), klass);
    }

    public Intent getIntent(Uri uri) {
        return new Intent(Intent.ACTION_VIEW, uri);
    }
}
