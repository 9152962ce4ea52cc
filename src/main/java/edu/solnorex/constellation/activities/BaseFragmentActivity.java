/*
 * Empty abstract base tying fragment-hosting activities to the action-bar activity class.
 */
package edu.solnorex.constellation.activities;

import edu.solnorex.constellation.actionbar.RoboActionBarActivity;

public abstract class BaseFragmentActivity extends RoboActionBarActivity {
}
