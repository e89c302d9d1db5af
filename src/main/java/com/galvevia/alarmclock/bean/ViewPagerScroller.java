package com.galvevia.alarmclock.bean;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * A Scroller with one fixed slide duration, set into a ViewPager in place of its own. The banner
 * jumps from a loop copy to the real page 500 ms after a touch (1200 ms otherwise), so a slide
 * must end before that.
 */
public class ViewPagerScroller extends Scroller {

	private int mScrollDuration = 450;	// 滑动时间（毫秒）

	public ViewPagerScroller(Context context) {
		super(context);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		super.startScroll(startX, startY, dx, dy, mScrollDuration);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy) {
		super.startScroll(startX, startY, dx, dy, mScrollDuration);
	}

	/**
	 * 替换ViewPager的mScroller
	 */
	public void initViewPagerScroll(ViewPager viewPager) {
		try {
			Field mScroller = ViewPager.class.getDeclaredField("mScroller");
			mScroller.setAccessible(true);
			mScroller.set(viewPager, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
