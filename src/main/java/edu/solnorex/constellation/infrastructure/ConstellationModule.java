/*
 * Registers the app's Guice bindings: shared singletons, interface-to-implementation choices and
 * provider-built analytics objects.
 */
package edu.solnorex.constellation.infrastructure;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.otto.Bus;

import edu.solnorex.constellation.adapters.BaseAdapter;
import edu.solnorex.constellation.analytics.GoogleAnalyticsImpl;
import edu.solnorex.constellation.analytics.GoogleAnalyticsProvider;
import edu.solnorex.constellation.analytics.IGoogleAnalytics;
import edu.solnorex.constellation.analytics.TrackerProvider;
import edu.solnorex.constellation.infrastructure.http.HeaderBuilder;
import edu.solnorex.constellation.infrastructure.http.PostAuthenticationHeaderBuilder;

public class ConstellationModule extends AbstractModule {
    @Override
    protected void configure() {
        // Has Guice fill BaseAdapter's static @Inject members when the injector is created.
        requestStaticInjection(BaseAdapter.class);
        
        // One Bus per injector, so every class that injects it posts to and listens on the same
        // instance.
        bind(Bus.class).in(Singleton.class);
        bind(HeaderBuilder.class).to(PostAuthenticationHeaderBuilder.class);
        // Binds the instance that ImageLoader.getInstance returns when configure runs, so Guice
        // never constructs its own.
        bind(ImageLoader.class).toInstance(ImageLoader.getInstance());
        bind(IGoogleAnalytics.class).to(GoogleAnalyticsImpl.class);
        // Each provider runs once per injector, and its result is reused at every injection point.
        bind(GoogleAnalytics.class).toProvider(GoogleAnalyticsProvider.class).in(Singleton.class);
        bind(Tracker.class).toProvider(TrackerProvider.class).in(Singleton.class);
    }
}
