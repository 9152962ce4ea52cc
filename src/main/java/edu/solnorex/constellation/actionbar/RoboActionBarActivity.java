/*
 * Gives an AppCompat activity RoboGuice injection and lifecycle events. onCreate fetches this
 * context's injector, keeps its EventManager and injects the non-view members before the platform
 * onCreate runs. View members follow from onContentChanged once a layout is set. onStart and
 * onStop fire events through the stored EventManager, and onDestroy releases the injector. The
 * scoped-object map is handed to RoboGuice through RoboContext as this activity's own store of
 * scoped instances.
 */
package edu.solnorex.constellation.actionbar;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.inject.Key;

import java.util.HashMap;
import java.util.Map;

import roboguice.RoboGuice;
import roboguice.activity.event.OnStartEvent;
import roboguice.activity.event.OnStopEvent;
import roboguice.event.EventManager;
import roboguice.inject.RoboInjector;
import roboguice.util.RoboContext;

/**
 * RoboGuice's activity wiring on an AppCompat activity: members are injected in onCreate, views
 * and fragments once the content view is set, and the lifecycle is fired as events for observers.
 */
public class RoboActionBarActivity extends AppCompatActivity implements RoboContext {
    /**
     * Set in onCreate, which the platform always runs before onStart and onStop, so those
     * callbacks can fire through it.
     */
    protected EventManager eventManager;
    protected HashMap<Key<?>, Object> scopedObjects = new HashMap<Key<?>, Object>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final RoboInjector injector = RoboGuice.getInjector(this);
        eventManager = injector.getInstance(EventManager.class);
        // Injection comes before super.onCreate, so injected fields are already set for anything
        // that call reaches.
        injector.injectMembersWithoutViews(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Fired after super.onStart, so observers see an activity that has already started.
        eventManager.fire(new OnStartEvent());
    }

    @Override
    protected void onStop() {
        try {
            // Observers hear of the stop before the platform stops the activity. The finally makes
            // super.onStop run even if an observer throws, and the platform requires that call.
            eventManager.fire(new OnStopEvent());
        } finally {
            super.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // The finally makes super.onDestroy run even if releasing the injector throws.
            RoboGuice.destroyInjector(this);
        } finally {
            super.onDestroy();
        }
    }

    /**
     * AppCompat calls this from setContentView, so @InjectView and @InjectFragment fields are
     * filled as soon as the layout is set.
     */
    @Override
    public void onContentChanged() {
        super.onContentChanged();
        RoboGuice.getInjector(this).injectViewMembers(this);
    }

    @Override
    public Map<Key<?>, Object> getScopedObjectMap() {
        return scopedObjects;
    }
}
