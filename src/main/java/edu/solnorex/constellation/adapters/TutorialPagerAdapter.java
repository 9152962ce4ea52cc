/*
 * Supplies six tutorial pages, building a TutorialImageFragment for each position from 0 to 5. The
 * state-saving pager base may destroy off-screen pages and recreate them through getItem.
 */
package edu.solnorex.constellation.adapters;

import android.app.Application;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.google.inject.Inject;

import edu.solnorex.constellation.fragments.TutorialImageFragment;

public class TutorialPagerAdapter extends FragmentStatePagerAdapter {

    @Inject
    protected Application application;

    @Inject
	public TutorialPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
		return TutorialImageFragment.newInstance(position);
    }

    @Override
    public int getCount() {
        // Fixed page count; getItem builds pages for positions 0 to 5.
        return 6;
    }

}
