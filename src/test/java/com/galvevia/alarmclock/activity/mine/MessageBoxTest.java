/*
 * Drives the message box end to end against the test server. Friend messages are posted straight
 * to the server, then shown in a two-page list where they are opened, replied to, marked read and
 * deleted. The Mine-tab badge and each page's badge are checked against the server's own inbox at
 * each step. The page helper finds each page's list by the fragment tag format
 * FragmentPagerAdapter gives its pages, and inbox reads the same data from the server for
 * comparison. Later tests cover system messages, two fetches overlapping on quick resumes, the
 * long-press return value and the adapter's reuse of rows.
 */
package com.galvevia.alarmclock.activity.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.Menu_Activity;
import com.galvevia.alarmclock.activity.mine.message.Announcement_Activity;
import com.galvevia.alarmclock.activity.mine.message.FriendMessage_Activity;
import com.galvevia.alarmclock.activity.mine.message.Message_Activity;
import com.galvevia.alarmclock.adapter.MyListViewAdapter_FriendMessage;
import com.galvevia.alarmclock.bean.FriendMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

/** Friend and system messages: counts, reading, replying and deleting. */
public class MessageBoxTest extends MineTestBase {

    /**
     * Page 0 holds friend messages and page 1 system messages, as the tests use it; both fragments
     * use the same list id in their views, so only the tag tells them apart. If no fragment
     * carries that tag yet, the call throws NullPointerException.
     */
    static ListView page(FragmentActivity box, int page) {
        return (ListView) box.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewPager_Message + ":" + page)
                .getView().findViewById(R.id.listView_wakeUpHistory);
    }

    /**
     * Posts the user id to the friend or the system endpoint and returns its resultData array, the
     * server's list in the order the screen shows it.
     */
    static JSONArray inbox(int id, boolean system) throws Exception {
        return post(system ? "/wake/user/getSysMsg" : "/wake/user/getFriendMsg", new JSONObject().put("id", id))
                .getJSONArray("resultData");
    }

    @Test
    public void friendMessagesAreCountedReadRepliedToAndDeleted() throws Exception {
        final int me = user("收信人", "1"), friend = user("小红", "0");
        // The second message is sent last and is listed first: the first-sent, longer one is read
        // from row 1 below.
        for (String content : new String[]{"明天早上六点叫我起床好吗", "好的"}) {
            post("/wake/user/sendFriendMsg", new JSONObject().put("sid", friend).put("rid", me).put("content", content).put("type", 1));
        }
        ActivityController<Menu_Activity> menu = mineTab("收信人");
        // 3 is the two unread friend messages plus the unread welcome system message, which the
        // system page's badge shows as 1 below.
        assertEquals("3", text(menu.get(), R.id.balloonToolTips_Mine));
        ActivityController<Message_Activity> boxScreen = open(menu.get(), R.id.announcement_Mine, Message_Activity.class);
        Message_Activity box = boxScreen.get();
        ListView list = page(box, 0);
        waitRows(list, 2);
        assertEquals("2", text(box, R.id.friendMessage_BalloonToolTips_Mine));
        waitText(box, R.id.systemMessage_BalloonToolTips_Mine, "1");
        View oldest = row(list, 1);
        assertEquals("小红", text(oldest, R.id.name_TextView_listViewFriendMessage));
        // The twelve-character content is cut to its first ten characters followed by three dots.
        assertEquals("明天早上六点叫我起床...", text(oldest, R.id.message_TextView_listViewFriendMessage));
        // The row's unread marker is visible before the message is opened.
        assertEquals(View.VISIBLE, oldest.findViewById(R.id.headPortrait_BalloonToolTips).getVisibility());

        tapRow(list, 1);
        FriendMessage_Activity chat = start(box, FriendMessage_Activity.class).get();
        assertEquals("小红", text(chat, R.id.name_Chat));
        assertEquals("明天早上六点叫我起床好吗", text(chat, R.id.messageContent_Chat));
        click(chat, R.id.reply_Chat);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.editText_RelativeLayout_Chat).getVisibility());
        type(chat, R.id.editText_Chat, "没问题");
        click(chat, R.id.sendMessage_Chat);
        waitToast("发送信息成功");
        ListView replies = (ListView) chat.findViewById(R.id.listView_Chat);
        waitRows(replies, 1);
        assertEquals("收信人", text(row(replies, 0), R.id.name_Reply));
        assertEquals("没问题", text(row(replies, 0), R.id.messageContent_Reply));
        final ImageView myAvatar = (ImageView) row(replies, 0).findViewById(R.id.headPortrait_Reply);
        // The reply row loads the sender's own avatar asynchronously, so the check polls until the
        // pixel reads 0x9E9E9E, the same value the Mine header shows for a new user.
        waitFor("my avatar on my reply", () -> MineTabTest.avatarColor(myAvatar) == 0x9E9E9E);
        // The reply reaches the friend's inbox at index 0, proving it went to the server and not
        // only into the list.
        assertEquals("没问题", inbox(friend, false).getJSONObject(0).getString("content"));
        click(chat, R.id.headPortrait_Chat);
        assertEquals(friend, started(chat, PersonalHomepageActivity.class).getIntExtra("userId", 0));

        // Opening the chat marks the first-sent message read; it sits at server index 1, matching
        // its row on screen.
        waitFor("read on the server", () -> inbox(me, false).getJSONObject(1).getInt("status") == 1);
        back(boxScreen);
        // Resuming the box refetches, and the friend badge drops from 2 to 1.
        waitText(box, R.id.friendMessage_BalloonToolTips_Mine, "1");

        // Long press on the row just read, then confirm; afterwards the screen and the server both
        // hold only the second message.
        longPressRow(list, 1);
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        waitToast("删除信息成功");
        waitRows(list, 1);
        assertEquals("好的", text(row(list, 0), R.id.message_TextView_listViewFriendMessage));
        assertEquals("好的", inbox(me, false).getJSONObject(0).getString("content"));
        assertEquals(1, inbox(me, false).length());

        // One unread friend message and the welcome system message.
        back(menu);
        // The menu's badge is refreshed on resume, from 3 down to 2.
        assertEquals("2", text(menu.get(), R.id.balloonToolTips_Mine));
    }

    @Test
    public void systemMessagesOpenAsAnnouncementsAndClearTheBadge() throws Exception {
        final int me = user("公告", "1");
        ActivityController<Menu_Activity> menu = mineTab("公告");
        assertEquals(View.VISIBLE, menu.get().findViewById(R.id.balloonToolTips_Mine).getVisibility());
        ActivityController<Message_Activity> boxScreen = open(menu.get(), R.id.announcement_Mine, Message_Activity.class);
        Message_Activity box = boxScreen.get();
        // Clicking the system tab switches the pager to page 1, whose list is then filled.
        click(box, R.id.systemMessage_Message);
        ListView list = page(box, 1);
        waitRows(list, 1);
        // The welcome text begins with the nickname and is cut after ten characters, the same as
        // friend rows.
        assertEquals("欢迎加入，公告！设置...", text(row(list, 0), R.id.message_TextView_listViewFriendMessage));

        tapRow(list, 0);
        Announcement_Activity notice = start(box, Announcement_Activity.class).get();
        String content = inbox(me, true).getJSONObject(0).getString("content");
        // The announcement shows the server's full content and its publishtime exactly as stored.
        assertEquals(content, text(notice, R.id.message_announcement));
        assertEquals(inbox(me, true).getJSONObject(0).getString("publishtime"), text(notice, R.id.time_announcement));

        waitFor("read on the server", () -> inbox(me, true).getJSONObject(0).getInt("status") == 1);
        back(boxScreen);
        // The badge is hidden as INVISIBLE rather than GONE, and the check compares to that exact
        // value.
        waitFor("badge gone", () -> box.findViewById(R.id.systemMessage_BalloonToolTips_Mine).getVisibility() == View.INVISIBLE);
        back(menu);
        assertEquals(View.INVISIBLE, menu.get().findViewById(R.id.balloonToolTips_Mine).getVisibility());
    }

    @Test
    public void systemMessagesFetchedTwiceAtOnceAreListedAndCountedOnce() throws Exception {
        user("两次", "1");
        ActivityController<Message_Activity> boxScreen = open(mineTab("两次").get(), R.id.announcement_Mine, Message_Activity.class);
        ListView list = page(boxScreen.get(), 1);
        waitRows(list, 1);
        // Counts the log entries under the getsysteminfo tag so far; each resume is expected to
        // add one.
        final int fetches = ShadowLog.getLogsForTag("getsysteminfo").size();
        // Two quick returns to the screen.
        boxScreen.pause().resume().pause().resume();
        // Both fetches must have logged before the check, so their answers overlap.
        waitFor("both fetches", () -> ShadowLog.getLogsForTag("getsysteminfo").size() == fetches + 2);
        // The sleep lets both responses come back before idle runs the UI work they post. One row
        // and a badge of 1 show the second answer replaced the first rather than adding to it.
        Thread.sleep(300);
        idle();
        assertEquals(1, rows(list));
        assertEquals("1", text(boxScreen.get(), R.id.systemMessage_BalloonToolTips_Mine));
    }

    @Test
    public void aLongPressOnAMessageIsUsedUpByTheDeleteQuestion() throws Exception {
        int me = user("长按", "1"), friend = user("小红", "0");
        post("/wake/user/sendFriendMsg", new JSONObject().put("sid", friend).put("rid", me).put("content", "早").put("type", 1));
        ListView list = page(open(mineTab("长按").get(), R.id.announcement_Mine, Message_Activity.class).get(), 0);
        waitRows(list, 1);
        // Returning true consumes the long press, so Android fires no item click after the delete
        // question.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, 0));
    }

    @Test
    public void aReusedRowOfAMessageWithoutAPortraitShowsTheDefaultOne() throws Exception {
        // The second message has no image name or download URL.
        FriendMessage friend = new FriendMessage(), system = new FriendMessage();
        friend.setImageName("friend1--head");
        friend.setDownloadUrl(server.url() + "/files/head.png");
        MyListViewAdapter_FriendMessage adapter = new MyListViewAdapter_FriendMessage(RuntimeEnvironment.getApplication(),
                Arrays.asList(friend, system));
        // With no view to reuse, row 0 is inflated fresh and loads its portrait from the test
        // server.
        View row = adapter.getView(0, null, null);
        final ImageView head = (ImageView) row.findViewById(R.id.headPortrait_ImageView_listViewFriendMessage);
        waitFor("portrait", () -> MineTabTest.avatarColor(head) == 0x9E9E9E);
        // Rebinding that same view to the portrait-less message must reset it to the headportrait
        // resource instead of keeping the first bitmap.
        adapter.getView(1, row, null);
        assertEquals(R.drawable.headportrait, shadowOf(head.getDrawable()).getCreatedFromResId());
    }
}
