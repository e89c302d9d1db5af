/*
 * Gives the interaction tests shared steps built on the base class's server posts and waits.
 * Accounts are registered under an account number derived from the nickname, so login can rebuild
 * the same number. Dynamics and replies are created or read straight from the server, and the feed
 * is reached by logging in and clicking the menu's tab. The waiting helpers poll views through
 * waitFor, which tolerates background loading. drag synthesises touch events for pull gestures.
 */
package com.galvevia.alarmclock.activity.interaction;


import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galvevia.alarmclock.AppTestBase;
import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.Menu_Activity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** Accounts, the logged-in menu and the rows of dynamics, for the interaction tests. */
public abstract class InteractionTestBase extends AppTestBase {

    @Before
    public void freshStatics() {
        // isRefresh is a static flag that lives across tests in one JVM. Resetting it stops one
        // test's value leaking into the next.
        UserDynamic.isRefresh = false;      // as in a new process
    }

    /** Registers nickname with password 123456 and returns its id. */
    protected static int user(String nickname) throws Exception {
        return register(account(nickname), "123456", nickname, "1");
    }

    private static String account(String nickname) {
        // Builds an 11-digit account from 139 and the nickname's hash mod 100000000, zero-padded
        // to 8 digits. For example, "Bob".hashCode() is 66*961 + 111*31 + 98 = 66965, which gives
        // "13900066965". The same nickname always yields the same account.
        return "139" + String.format("%08d", Math.abs(nickname.hashCode()) % 100000000);
    }

    /** Publishes a text dynamic as uid and returns its did. */
    protected static int publish(int uid, String content) throws Exception {
        post("/wake/dynamic/publishDynamic", new JSONObject().put("id", uid).put("content", content));
        // Lists uid's dynamics with type 1 from lastdid 0 and takes entry 0 as the one just
        // published. This relies on the list being newest first.
        return post("/wake/dynamic/getDynamics", new JSONObject().put("id", uid).put("lastdid", 0).put("type", 1))
                .getJSONArray("resultData").getJSONObject(0).getInt("did");
    }

    protected static JSONArray replies(int did) throws Exception {
        return post("/wake/dynamic/getReplylist", new JSONObject().put("did", did)).getJSONArray("resultData");
    }

    protected static ActivityController<Menu_Activity> login(String nickname) {
        // Logs in with the same derived account and the fixed password that user() registered.
        return start(loginScreen(account(nickname), "123456"), Menu_Activity.class);
    }

    /** Opens the menu's dynamics tab and waits for the feed to hold that many rows. */
    protected static ListView feed(final Menu_Activity menu, int rows) {
        click(menu, R.id.communication_LinearLayout_MenuBottom);
        waitForRows(menu, R.id.lv_dynamic, rows);
        return (ListView) menu.findViewById(R.id.lv_dynamic);
    }

    protected static void waitForRows(final Activity activity, final int listId, final int rows) {
        waitFor(rows + " rows", new Callable<Boolean>() {
            public Boolean call() {
                ListView list = (ListView) activity.findViewById(listId);
                // Before the tab loads, the list may be missing or have no adapter, hence the null
                // checks.
                return list != null && list.getAdapter() != null && rows(list) == rows;
            }
        });
    }

    protected static UserDynamic feedFragment(Menu_Activity menu) {
        // FragmentPagerAdapter tags each page as android:switcher:<pager id>:<position>, so this
        // finds page 2 of viewPager_Menu.
        return (UserDynamic) menu.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewPager_Menu + ":2");
    }

    protected static View comment(ListView list, int i) {
        // Comment i is the i-th child of comment_layout in the first row.
        return ((ViewGroup) row(list, 0).findViewById(R.id.comment_layout)).getChildAt(i);
    }

    /** Waits for the comments shown under the first dynamic. */
    protected static void waitForComments(final ListView list, final String... texts) {
        waitFor("comments " + Arrays.toString(texts), new Callable<Boolean>() {
            public Boolean call() {
                List<String> shown = new ArrayList<String>();
                ViewGroup layout = (ViewGroup) row(list, 0).findViewById(R.id.comment_layout);
                // A hidden comment layout counts as no comments at all, so waiting for an empty
                // list also matches a hidden block.
                for (int i = 0; layout.isShown() && i < layout.getChildCount(); i++) {
                    shown.add(((TextView) layout.getChildAt(i)).getText().toString());
                }
                return shown.equals(Arrays.asList(texts));
            }
        });
    }

    /** Waits for a text in the first row. */
    protected static void waitForText(final ListView list, final int id, final String text) {
        waitFor(text, new Callable<Boolean>() {
            public Boolean call() {
                return text(row(list, 0), id).equals(text);
            }
        });
    }

    /** A finger drag over a view from y0 to y1. */
    protected static void drag(View view, float y0, float y1) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        // Sends a down event, ten moves at 10 ms steps and an up event at 120 ms, all at the
        // view's horizontal centre. For example, y0 10 and y1 410 give moves at 50, 90, … 410.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y0 + (y1 - y0) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y1, 0));
        // Lets the list act on the finished gesture.
        idle();
    }
}
