/*
 * Turns the up arrow of the current activity's support action bar on or off, doing nothing when no
 * activity is injected or it has no action bar; the cast needs a RoboActionBarActivity.
 */
package edu.solnorex.constellation.proxies;

import android.app.Activity;
import android.support.v7.app.ActionBar;

import com.google.inject.Inject;

import edu.solnorex.constellation.actionbar.RoboActionBarActivity;

import javax.annotation.Nullable;

public class ActionBarProxy {
    @Inject @Nullable Activity activity;

    public void setDisplayHomeAsUpEnabled(boolean enabled) {
        if (activity != null) {
            ActionBar actionBar = ((RoboActionBarActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(enabled);
            }
        }
    }
}
