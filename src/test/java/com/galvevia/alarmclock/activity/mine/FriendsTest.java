/*
 * Tests the friend list screen. The tests create users and follow them on the server, open the
 * list from the mine tab, and check pinyin order with letter headers. They also check SideBar
 * jumps, search by pinyin and by character, and the chat opened from a row. names and letter read
 * the rendered rows, and the last test checks FriendPinyinComparator's sign symmetry directly.
 */
package com.galvevia.alarmclock.activity.mine;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.bean.Friend;
import com.galvevia.alarmclock.tools.FriendPinyinComparator;
import com.galvevia.alarmclock.view.SideBar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import io.rong.imkit.ConversationActivity;
import wakeserver.WakeServer;

/** The friend list: pinyin order, letter index, search, and a chat from a row. */
public class FriendsTest extends MineTestBase {

    /**
     * Row names are joined with commas, so an empty name shows as a trailing comma, as in
     * "李四,张三,".
     */
    static String names(ListView list) {
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < rows(list); i++) {
            shown.append(i == 0 ? "" : ",").append(text(row(list, i), R.id.name_Friend));
        }
        return shown.toString();
    }

    static String letter(View row) {
        View catalog = row.findViewById(R.id.catalog_Friend);
        // A hidden header gives "", meaning the row continues the letter group above it.
        return catalog.getVisibility() == View.VISIBLE ? text(row, R.id.catalog_Friend) : "";
    }

    @Test
    public void friendsAreSortedIndexedSearchedAndOpenAChat() throws Exception {
        int me = user("好友多", "1");
        int zhang = 0;
        // Names spread over several pinyin initials, plus one starting with a digit, which sorts
        // under "#".
        for (String name : new String[]{"周瑜", "9号", "李四", "安娜", "赵云", "吴用", "白雪", "刘备", "张三", "王五"}) {
            int id = user(name, "1");
            // The id of 张三 is kept for the chat check at the end.
            zhang = "张三".equals(name) ? id : zhang;
            post("/wake/user/regardUser", new JSONObject().put("uid", me).put("fid", id).put("status", 1));
        }
        Friend_Activity friends = open(mineTab("好友多").get(), R.id.friends_Mine, Friend_Activity.class).get();
        ListView list = (ListView) friends.findViewById(R.id.listView_Friend);
        waitRows(list, 10);
        // The order is by pinyin: anna, baixue, lisi, liubei, wangwu, wuyong, zhangsan, zhaoyun
        // and zhouyu, then 9号 under "#". Only the first row of each letter shows a header, so row
        // 2 has "L" and row 3 none.
        assertEquals("安娜,白雪,李四,刘备,王五,吴用,张三,赵云,周瑜,9号", names(list));
        assertEquals("L", letter(row(list, 2)));
        assertEquals("", letter(row(list, 3)));
        assertEquals("#", letter(row(list, 9)));

        // A finger on "L" of the index bar brings 李四 to the top and shows the letter.
        SideBar bar = (SideBar) friends.findViewById(R.id.sidebar);
        // Starting at the top means the first visible position of 2 can only come from the bar.
        list.setSelection(0);
        idle();
        // The bar is split into letters.length equal slots. Adding 0.5 to slot 11 puts the touch
        // at its centre, the slot the assertions read as "L".
        float y = (11 + 0.5f) * bar.getHeight() / SideBar.letters.length;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        idle();
        assertEquals("L", text(friends, R.id.dialog));
        assertEquals(View.VISIBLE, friends.findViewById(R.id.dialog).getVisibility());
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, y, 0));
        idle();
        assertEquals(2, list.getFirstVisiblePosition());
        // On release, the list has jumped to 李四 at position 2 and the letter dialog is hidden
        // again.
        assertEquals(View.INVISIBLE, friends.findViewById(R.id.dialog).getVisibility());

        // "zhang" matches one full pinyin, while the prefix "zh" matches three names. A character
        // is matched directly, and an empty search restores all ten.
        type(friends, R.id.search_Friend, "zhang");
        idle();
        assertEquals("张三", names(list));
        type(friends, R.id.search_Friend, "zh");
        idle();
        assertEquals("张三,赵云,周瑜", names(list));
        type(friends, R.id.search_Friend, "王");
        idle();
        assertEquals("王五", names(list));
        type(friends, R.id.search_Friend, "");
        idle();
        assertEquals(10, rows(list));

        // Row 6 is 张三 in the full order.
        tapRow(list, 6);
        ConversationActivity chat = start(friends, ConversationActivity.class).get();
        assertEquals(String.valueOf(zhang), chat.getIntent().getStringExtra("targetId"));
        assertEquals("张三", ((TextView) ((ViewGroup) chat.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());
    }

    @Test
    public void aNamelessFriendGoesUnderHashAndAFailedRefreshKeepsTheList() throws Exception {
        int me = user("好友少", "1");
        for (String name : new String[]{"", "张三", "李四"}) {
            post("/wake/user/regardUser", new JSONObject().put("uid", me).put("fid", user(name, "1")).put("status", 1));
        }
        ActivityController<Friend_Activity> screen = open(mineTab("好友少").get(), R.id.friends_Mine, Friend_Activity.class);
        ListView list = (ListView) screen.get().findViewById(R.id.listView_Friend);
        waitRows(list, 3);
        // The nameless friend sorts last under "#" and shows an empty name.
        assertEquals("李四,张三,", names(list));
        assertEquals("#", letter(row(list, 2)));

        // The screen still asks the stopped server, so the refresh on coming back fails.
        server.stop();
        // The shared server field gets a new server.
        server = WakeServer.start(0);
        // Coming back to the screen triggers the refresh that fails.
        back(screen);
        type(screen.get(), R.id.search_Friend, "zh");
        idle();
        // Search still works over the list loaded before the failed refresh, and clearing it shows
        // the same rows again.
        assertEquals("张三", names(list));
        type(screen.get(), R.id.search_Friend, "");
        idle();
        assertEquals("李四,张三,", names(list));
    }

    static Friend friend(String pinyin, String first) {
        Friend friend = new Friend();
        // Only the two pinyin fields the test varies are set.
        friend.setPinYin(pinyin);
        friend.setFirstPinYin(first);
        return friend;
    }

    @Test
    public void pinyinOrderIsConsistentAlsoUnderHash() {
        // Two "#" entries with different pinyin test the case where the first letters tie.
        Friend[] friends = {friend("9hao", "#"), friend("_x", "#"), friend("anna", "A"), friend("zhang", "Z")};
        FriendPinyinComparator order = new FriendPinyinComparator();
        for (Friend a : friends) {
            for (Friend b : friends) {
                // For every ordered pair, including an entry with itself (which forces 0),
                // sign(compare(a, b)) must equal −sign(compare(b, a)).
                assertEquals(a.getPinYin() + " / " + b.getPinYin(),
                        -Integer.signum(order.compare(b, a)), Integer.signum(order.compare(a, b)));
            }
        }
    }
}
