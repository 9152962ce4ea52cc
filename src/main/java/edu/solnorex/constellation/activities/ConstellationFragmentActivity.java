package edu.solnorex.constellation.activities;

/**
 * Base of the reader's screen.
 */
public abstract class ConstellationFragmentActivity extends BaseFragmentActivity {
}
