/*
 * Publishes eleven dynamics and checks the feed's first page of ten rows. A pull-up then appends
 * the eleventh row. A pull-down reloads to ten rows headed by the newest dynamic. A final reload
 * runs with the server stopped.
 */
package com.galvevia.alarmclock.activity.interaction;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.Menu_Activity;

import org.junit.Test;

/** Job 1: the feed, pull down to reload, pull up for the next page. */
public class FeedTest extends InteractionTestBase {

    @Test
    public void browseReloadAndNextPage() throws Exception {
        int bob = user("Bob");
        user("Alice");
        for (int i = 1; i <= 11; i++) publish(bob, "day " + i);
        Menu_Activity menu = login("Alice").get();
        ListView list = feed(menu, 10);
        assertEquals("day 11", text(row(list, 0), R.id.tv_thing));
        assertEquals("Bob", text(row(list, 0), R.id.tv_name));

        row(list, 9);
        // Drags 200 px upward near the bottom edge to ask for the next page.
        drag(list, list.getHeight() - 20, list.getHeight() - 220);
        waitForRows(menu, R.id.lv_dynamic, 11);
        assertEquals("day 1", text(row(list, 10), R.id.tv_thing));

        publish(bob, "day 12");
        row(list, 0);
        // Drags 400 px down from near the top to pull a reload. The reload returns only the first
        // page of 10 again, now headed by day 12.
        drag(list, 10, 410);
        waitForRows(menu, R.id.lv_dynamic, 10);
        assertEquals("day 12", text(row(list, 0), R.id.tv_thing));

        // A reload that gets no answer ends the pull, as one that does.
        server.stop();
        drag(list, 10, 410);
        waitToast("result返回失败!");
        // The list's first child holds the pull header. Its text must be back to the idle label.
        TextView header = (TextView) ((ViewGroup) list.getChildAt(0)).getChildAt(0);
        assertEquals("下拉刷新", header.getText().toString());
    }
}
