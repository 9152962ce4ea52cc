package edu.solnorex.constellation.activities;

/**
 * Base of the app's screens outside the reader.
 */
public abstract class ConstellationActivity extends BaseActivity {
}
