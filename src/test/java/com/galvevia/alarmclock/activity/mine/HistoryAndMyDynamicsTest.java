package com.galvevia.alarmclock.activity.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.interaction.DynamicDetailsActivity;
import com.galvevia.alarmclock.activity.mine.history.History_Activity;
import com.galvevia.alarmclock.bean.Dynamic;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The call history pages and the list of my own dynamics. */
public class HistoryAndMyDynamicsTest extends MineTestBase {

    /**
     * The tag has the form "android:switcher:" + pager id + ":" + position. The fragment must
     * already have its view, or getView returns null.
     */
    static ListView page(History_Activity history, int page) {
        return (ListView) history.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewPager_history + ":" + page)
                .getView().findViewById(R.id.listView_wakeUpHistory);
    }

    @Test
    public void historyListsWhomIWokeAndWhoWokeMeAndOpensTheirPages() throws Exception {
        int me = user("历史", "1"), woken = user("小红", "0"), waker = user("小刚", "1");
        // uid is the one called and ownerId the caller. So this is me calling 小红, and the next
        // call is 小刚 calling me.
        post("/wake/im/callUser", new JSONObject().put("uid", woken).put("ownerId", me).put("alarmid", 0));
        post("/wake/im/callUser", new JSONObject().put("uid", me).put("ownerId", waker).put("alarmid", 0));
        History_Activity history = open(mineTab("历史").get(), R.id.history_Mine, History_Activity.class).get();
        ListView made = page(history, 0), got = page(history, 1);
        waitRows(made, 1);
        waitRows(got, 1);
        assertEquals("小红", text(row(made, 0), R.id.name_TextView_listViewWakeUpHistory));
        // noData is a sibling of the list and stays hidden while the list has a row.
        assertEquals(View.INVISIBLE, ((View) made.getParent()).findViewById(R.id.noData).getVisibility());
        tapRow(made, 0);
        assertEquals(woken, started(history, PersonalHomepageActivity.class).getIntExtra("userId", 0));

        // Clicking the slider background moves the pager to page 1.
        click(history, R.id.slider_backgroud);
        assertEquals(1, ((ViewPager) history.findViewById(R.id.viewPager_history)).getCurrentItem());
        assertEquals("小刚", text(row(got, 0), R.id.name_TextView_listViewBeWakedUpHistory));
        tapRow(got, 0);
        assertEquals(waker, started(history, PersonalHomepageActivity.class).getIntExtra("userId", 0));
    }

    @Test
    public void aHistoryPageMadeAgainListsEachCallOnce() throws Exception {
        int me = user("重看", "1"), waker = user("小刚", "1"), later = user("小强", "1");
        post("/wake/im/callUser", new JSONObject().put("uid", me).put("ownerId", waker).put("alarmid", 0));
        History_Activity history = open(mineTab("重看").get(), R.id.history_Mine, History_Activity.class).get();
        waitRows(page(history, 1), 1);
        // This call is added after the page has loaded, so only a new fetch can show it.
        post("/wake/im/callUser", new JSONObject().put("uid", me).put("ownerId", later).put("alarmid", 0));
        // The page's view is made anew, as when it comes back from the back stack.
        FragmentManager fragments = history.getSupportFragmentManager();
        Fragment got = fragments.findFragmentByTag("android:switcher:" + R.id.viewPager_history + ":1");
        // Detaching destroys the fragment's view and attaching builds it again, as a return from
        // the back stack does.
        fragments.beginTransaction().detach(got).commit();
        fragments.executePendingTransactions();
        fragments.beginTransaction().attach(got).commit();
        fragments.executePendingTransactions();
        // Exactly two rows are expected. Fetched rows appended to the old one would give three.
        waitRows(page(history, 1), 2);
        // The newest call comes first.
        assertEquals("小强", text(row(page(history, 1), 0), R.id.name_TextView_listViewBeWakedUpHistory));
    }

    @Test
    public void leavingTheHistoryBeforeItsFetchFailsIsQuiet() throws Exception {
        // Nobody has logged in, so the server answers that there is no such user.
        launch(History_Activity.class, new Intent(RuntimeEnvironment.getApplication(), History_Activity.class))
                .pause().stop().destroy();
        // The test passes if nothing throws. It waits for the background request to end, then runs
        // whatever it posted to the main thread after the screen was destroyed.
        waitPoolIdle("the answer");
        idle();
    }

    /**
     * Reads a user's dynamics from the start (lastdid 0), with the same type 1 used elsewhere.
     */
    static JSONArray mine(int id) throws Exception {
        return post("/wake/dynamic/getDynamics", new JSONObject().put("id", id).put("lastdid", 0).put("type", 1))
                .getJSONArray("resultData");
    }

    @Test
    public void aFingerHeldOnMyDynamicAsksToDeleteItAndOpensNothing() throws Exception {
        int me = user("长按", "1");
        post("/wake/dynamic/publishDynamic", new JSONObject().put("id", me).put("content", "按住我"));
        MyDynamicCondition_Activity screen = open(mineTab("长按").get(), R.id.circle_of_friends_Mine,
                MyDynamicCondition_Activity.class).get();
        ListView list = (ListView) screen.findViewById(R.id.listview_MyDynamic);
        waitRows(list, 1);
        View row = row(list, 0);
        float x = row.getLeft() + 10, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The press lands 10 px inside the row's left edge, half way down.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The finger is held 300 ms past the long-press timeout before release.
        idle(ViewConfiguration.getLongPressTimeout() + 300);
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
        // No activity started means the long press was not also taken as a click on the row.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void myDynamicsOpenTheirDetailsAndGoOnALongPressDownToNone() throws Exception {
        int me = user("动态", "1"), other = user("别人", "0");
        for (String content : new String[]{"第一条", "第二条"}) {
            // Two of my own posts, and one by another user that must never appear in my list.
            post("/wake/dynamic/publishDynamic", new JSONObject().put("id", me).put("content", content));
        }
        post("/wake/dynamic/publishDynamic", new JSONObject().put("id", other).put("content", "别人的"));
        MyDynamicCondition_Activity screen = open(mineTab("动态").get(), R.id.circle_of_friends_Mine,
                MyDynamicCondition_Activity.class).get();
        ListView list = (ListView) screen.findViewById(R.id.listview_MyDynamic);
        waitRows(list, 2);
        // Newest first: the second post is row 0.
        assertEquals("第二条", text(row(list, 0), R.id.tv_thing));
        assertEquals("第一条", text(row(list, 1), R.id.tv_thing));

        tapRow(list, 1);
        Dynamic shown = started(screen, DynamicDetailsActivity.class).getParcelableExtra("userDynamic");
        // The server's list is in the same order, so its entry 1 is the dynamic shown in row 1.
        assertEquals(mine(me).getJSONObject(1).getInt("did"), shown.getDid());

        longPressRow(list, 0);
        ShadowAlertDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        waitToast("删除成功！");
        waitRows(list, 1);
        assertEquals("第一条", text(row(list, 0), R.id.tv_thing));
        longPressRow(list, 0);
        ShadowAlertDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        waitRows(list, 0);
        // Both of my posts are gone from the server, and the other user's post is kept.
        assertEquals(0, mine(me).length());
        assertEquals(1, mine(other).length());
    }
}
