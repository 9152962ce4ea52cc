/*
 * A base for JobIntentService subclasses that use RoboGuice. onCreate injects all @Inject members,
 * onDestroy releases the injector, and scopedObjects is this service's RoboContext store.
 */
package edu.solnorex.constellation.services;

import android.support.v4.app.JobIntentService;

import com.google.inject.Key;

import java.util.HashMap;
import java.util.Map;

import roboguice.RoboGuice;
import roboguice.util.RoboContext;

/**
 * A JobIntentService whose @Inject members are filled by RoboGuice when it is created.
 */
public abstract class CustomRoboJobIntentService extends JobIntentService implements RoboContext {
    protected HashMap<Key<?>, Object> scopedObjects = new HashMap<Key<?>, Object>();

    @Override
    public void onCreate() {
        // Injected before super.onCreate, so the members are set before the service begins
        // handling any work.
        RoboGuice.getInjector(this).injectMembers(this);
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        try {
            // The finally keeps super.onDestroy running even if releasing the injector throws.
            RoboGuice.destroyInjector(this);
        } finally {
            super.onDestroy();
        }
    }

    @Override
    public Map<Key<?>, Object> getScopedObjectMap() {
        return scopedObjects;
    }
}
