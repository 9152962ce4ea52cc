package edu.solnorex.constellation.activities;

import com.google.inject.Inject;

import edu.solnorex.constellation.services.EventCaptureServiceManager;

/**
 * Base of the app's screens outside the reader.
 */
public abstract class ConstellationActivity extends BaseActivity {
    /**
     * Binds the usage-event service while this screen is started.
     */
    @Inject
    private EventCaptureServiceManager eventCaptureServiceManager;
}
