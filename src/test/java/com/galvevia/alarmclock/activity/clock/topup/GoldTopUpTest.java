/*
 * Drives gold top-up opened from the alarm form: the tab buttons switch the ViewPager between page
 * 0 (top up) and page 1 (history), and the idles let the page scroll finish. History groups are
 * checked in the expandable list, then a 50-gold top-up closes the screen with its toast.
 */
package com.galvevia.alarmclock.activity.clock.topup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.Menu_Activity;
import com.galvevia.alarmclock.activity.clock.AddAlarmClock_Activity;
import com.galvevia.alarmclock.activity.clock.ClockTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 9: gold top-up from the alarm form: its two tabs, an amount, "top up now" and the history. */
public class GoldTopUpTest extends ClockTestBase {

    @Test
    public void topUpTabsAmountAndHistory() throws Exception {
        Menu_Activity menu = start("13200000001");
        AddAlarmClock_Activity add = Robolectric.buildActivity(AddAlarmClock_Activity.class,
                new Intent(menu, AddAlarmClock_Activity.class)).setup().get();
        click(add, R.id.goToTopUp);
        // next() takes the activity that the button click started.
        GoldTopUp_Activity topUp = next(add, GoldTopUp_Activity.class);
        ViewPager pager = (ViewPager) topUp.findViewById(R.id.viewPager_GoldTopUp);

        click(topUp, R.id.topUpHistory_GoldTopUp);
        idle(500);
        assertEquals(1, pager.getCurrentItem());
        ExpandableListView history = (ExpandableListView) topUp.findViewById(R.id.expandableListView_TopUpHistory);
        // The history lists three groups for a new account.
        assertEquals(3, history.getExpandableListAdapter().getGroupCount());
        history.expandGroup(2);
        idle(100);
        // With the two groups above it collapsed, child view 2 is the third group's row, whose
        // header shows a count of 3.
        assertEquals("充值记录（3）", ((TextView) history.getChildAt(2).findViewById(R.id.count_GoldTopUpHistoryGroup)).getText().toString());
        // getCount counts visible rows: 3 group rows plus the 3 children of the one expanded
        // group, 6 in all.
        assertEquals(3 + 3, history.getCount());

        click(topUp, R.id.goldTopUp_GoldTopUp);
        idle(500);
        assertEquals(0, pager.getCurrentItem());
        // Picks the 50-gold amount before confirming.
        click(topUp, R.id.fiftyGold);
        click(topUp, R.id.goldTopUpRightNow);
        idle(300);
        waitToast("成功充值50金币");
        assertTrue(topUp.isFinishing());
    }
}
