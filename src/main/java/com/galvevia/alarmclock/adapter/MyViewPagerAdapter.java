/*
 * Serves the pages of a ViewPager from a fixed list of ready-made views. It adds a page's view to
 * the container when the pager asks for it and removes it when the pager lets it go.
 */
package com.galvevia.alarmclock.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages of a ViewPager, one view each.
 */
public class MyViewPagerAdapter extends PagerAdapter {

	private List<View> viewLists;

	public MyViewPagerAdapter(List<View> viewLists) {
		this.viewLists = viewLists;
	}

	@Override
	public int getCount() {
		return viewLists.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the view itself as the page key, so a page matches its key by
		// identity.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = viewLists.get(position);
		// A view can have only one parent, so this works only because destroyItem removes the view
		// before the pager asks for the same page again.
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
