package com.galvevia.alarmclock.activity.clock;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The banner pager of the alarm tab. It sits inside Menu_Activity's pager, so while a finger is
 * down it keeps the parents from taking the drag.
 */
public class AlarmClock_ViewPager extends ViewPager {

    public AlarmClock_ViewPager(Context context) {
        super(context);
    }

    public AlarmClock_ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.dispatchTouchEvent(ev);
    }
}
