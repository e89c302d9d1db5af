/*
 * Serves the pages of a ViewPager from a fixed list of fragments, where page n is element n of the
 * list.
 */
package com.galvevia.alarmclock.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages of a ViewPager, one fragment each.
 */
public class MyFragmentPagerAdapter extends FragmentPagerAdapter {

	private List<Fragment> fragmentLists;

	public MyFragmentPagerAdapter(FragmentManager fm, List<Fragment> fragmentLists) {
		super(fm);
		this.fragmentLists = fragmentLists;
	}

	@Override
	public Fragment getItem(int position) {
		// FragmentPagerAdapter calls getItem only when the FragmentManager has no fragment for
		// this page yet, so each list entry is attached once and then reused.
		return fragmentLists.get(position);
	}

	@Override
	public int getCount() {
		return fragmentLists.size();
	}
}
