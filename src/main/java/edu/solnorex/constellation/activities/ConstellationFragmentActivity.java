package edu.solnorex.constellation.activities;

import com.google.inject.Inject;

import edu.solnorex.constellation.services.EventCaptureServiceManager;

/**
 * Base of the reader's screen.
 */
public abstract class ConstellationFragmentActivity extends BaseFragmentActivity {
    /**
     * Binds the usage-event service while this screen is started.
     */
    @Inject
    private EventCaptureServiceManager eventCaptureServiceManager;
}
