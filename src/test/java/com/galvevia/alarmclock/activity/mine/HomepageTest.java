/*
 * Tests a user's homepage, seen by another user and as one's own. herPage creates both users, an
 * alarm, a dynamic and a comment through the server. It stores their ids in instance fields, then
 * opens the page by userId and waits for the name. The tests cover the header, the alarm row,
 * following checked through getFriends, the chat, wake-request and call intents, and the alarm
 * list after a reload. They also cover adding, replying to and deleting comments, and one's own
 * page offering to post.
 */
package com.galvevia.alarmclock.activity.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.Menu_Activity;
import com.galvevia.alarmclock.activity.community.CallSomeoneActivity;
import com.galvevia.alarmclock.activity.interaction.CallBedCustomActivity;
import com.galvevia.alarmclock.activity.interaction.SendDynamic;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.Map;

import io.rong.imkit.ConversationActivity;

/** A user's homepage: header, alarm and call, dynamics and comments, follow, chat, wake-up. */
public class HomepageTest extends MineTestBase {
    /**
     * herPage sets these and the tests read them afterwards. JUnit builds a new instance per test,
     * so nothing carries over.
     */
    int me, peer, did, alarmId;

    /** 小明 logs in; 小红 has an alarm and a dynamic she commented on herself. Opens her page. */
    ActivityController<PersonalHomepageActivity> herPage() throws Exception {
        me = user("小明", "1");
        peer = user("小红", "0");
        // Repeats "3,1" is shown as "周一,周三", Monday then Wednesday. The new alarm's aid is read
        // from resultData.
        alarmId = post("/wake/alarm/saveAlarm", new JSONObject().put("uid", peer).put("repeats", "3,1").put("waketime", "07:30")
                .put("status", 1).put("type", 1).put("remark", "起床")).getJSONObject("resultData").getInt("aid");
        post("/wake/dynamic/publishDynamic", new JSONObject().put("id", peer).put("content", "今天天气好"));
        // Her only dynamic, so entry 0.
        did = post("/wake/dynamic/getDynamics", new JSONObject().put("id", peer).put("lastdid", 0).put("type", 1))
                .getJSONArray("resultData").getJSONObject(0).getInt("did");
        // receiver 0 makes a plain comment, shown as "小红: 沙发" with no reply marker.
        post("/wake/dynamic/replyDynamic", new JSONObject().put("uid", peer).put("did", did).put("receiver", 0).put("content", "沙发"));
        Menu_Activity menu = mineTab("小明").get();
        // As a history row or a message's avatar opens it.
        ActivityController<PersonalHomepageActivity> page = launch(PersonalHomepageActivity.class,
                new Intent(menu, PersonalHomepageActivity.class).putExtra("userId", peer));
        waitText(page.get(), R.id.name_of_mine, "小红");
        return page;
    }

    static int friends(int id) throws Exception {
        // Counts the entries on page 1 of the user's friend list.
        return post("/wake/user/getFriends", new JSONObject().put("id", id).put("page", 1)).getJSONArray("resultData").length();
    }

    @Test
    public void herPageShowsHerAndLetsMeFollowChatAskAndCall() throws Exception {
        ActivityController<PersonalHomepageActivity> screen = herPage();
        PersonalHomepageActivity page = screen.get();
        assertEquals("女", text(page, R.id.sex_of_mine));
        assertEquals("北京 北京", text(page, R.id.address_of_mine));
        // The bottom bar shows on someone else's page and is gone on one's own.
        assertEquals(View.VISIBLE, page.findViewById(R.id.bottom_PersonalHomepage).getVisibility());
        ListView alarms = (ListView) page.findViewById(R.id.noScrollListView_alarm);
        View alarm = row(alarms, 0);
        assertEquals("周一,周三", text(alarm, R.id.repeats_of_awake));
        assertEquals("07:30", text(alarm, R.id.time_of_awake));

        assertEquals("+关注", text(page, R.id.concern));
        click(page, R.id.concern);
        waitText(page, R.id.concern, "取消关注");
        // The server list confirms the follow; after the second click it confirms the unfollow.
        assertEquals(1, friends(me));
        click(page, R.id.concern);
        waitText(page, R.id.concern, "+关注");
        assertEquals(0, friends(me));

        click(page, R.id.send_message_someone);
        Intent chat = started(page, ConversationActivity.class);
        assertEquals(String.valueOf(peer), chat.getStringExtra("targetId"));
        assertEquals("小红", chat.getStringExtra("title"));

        click(page, R.id.arouse);
        Intent ask = started(page, CallBedCustomActivity.class);
        assertEquals(me, ask.getIntExtra("userID", 0));
        assertEquals(peer, ask.getIntExtra("peerID", 0));
        assertEquals(self(peer).getString("headimage"), ask.getStringExtra("headimage"));

        tap(alarm.findViewById(R.id.call_me));
        Intent call = started(page, CallSomeoneActivity.class);
        assertEquals(peer, call.getIntExtra("peerId", 0));
        assertEquals("小红", call.getStringExtra("nickname"));
        JSONArray out = post("/wake/user/callRecord", new JSONObject().put("id", me).put("type", 2))
                .getJSONObject("resultData").getJSONArray("callout");
        assertEquals("小红", out.getJSONObject(0).getString("nickname"));
        assertTrue(call.getIntExtra("recordId", 0) > 0);

        // Back on her page after she removed her alarm: it is gone. The reload leaves the rows
        // on screen as they are until it hands the main thread the new ones.
        post("/wake/alarm/removeAlarm", new JSONObject().put("uid", peer).put("aid", alarmId));
        // The old adapter is kept so it can be checked after the reload.
        ListAdapter shown = alarms.getAdapter();
        back(screen);
        waitRows(alarms, 0);
        // The list shows no rows while the old adapter still counts 1, so the reload installs new
        // data rather than emptying the old adapter.
        assertEquals(1, shown.getCount());
    }

    /** The comment widgets of the dynamic's row, by their text. */
    static Map<String, View> comments(View row) {
        // LinkedHashMap keeps layout order for the joined keys. Two comments with the same text
        // would fall to one key.
        Map<String, View> shown = new LinkedHashMap<String, View>();
        ViewGroup layout = (ViewGroup) row.findViewById(R.id.comment_layout);
        for (int i = 0; i < layout.getChildCount(); i++) {
            shown.put(((TextView) layout.getChildAt(i)).getText().toString(), layout.getChildAt(i));
        }
        return shown;
    }

    void send(PersonalHomepageActivity page, String text) {
        // The input bar must already be open, from tapping the dynamic's comment area or a
        // comment.
        assertEquals(View.VISIBLE, page.findViewById(R.id.ll_input).getVisibility());
        type(page, R.id.ed_input, text);
        click(page, R.id.btn_send);
    }

    void waitComments(final ListView list, final String expected) {
        // The comment texts are joined with "|" in display order.
        waitFor("comments " + expected, () -> expected.equals(String.join("|", comments(row(list, 0)).keySet())));
    }

    @Test
    public void onHerDynamicICommentReplyAndDeleteMyComment() throws Exception {
        PersonalHomepageActivity page = herPage().get();
        ListView list = (ListView) page.findViewById(R.id.personal_ListView);
        waitRows(list, 1);
        assertEquals("今天天气好", text(row(list, 0), R.id.tv_thing));
        assertEquals("[小红: 沙发]", comments(row(list, 0)).keySet().toString());

        tap(row(list, 0).findViewById(R.id.rl_dynamic_comment));
        // Empty text gets a toast and adds nothing.
        send(page, "");
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
        send(page, "早上好");
        waitToast("评论添加成功！");
        waitComments(list, "小红: 沙发|小明: 早上好");

        // Tapping someone else's comment starts a reply to her, shown as "小明 回复 小红: 谢谢".
        tap(comments(row(list, 0)).get("小红: 沙发"));
        send(page, "谢谢");
        waitComments(list, "小红: 沙发|小明: 早上好|小明 回复 小红: 谢谢");

        // Tapping my own comment asks to delete it.
        tap(comments(row(list, 0)).get("小明: 早上好"));
        ShadowAlertDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        waitToast("评论删除成功！");
        waitComments(list, "小红: 沙发|小明 回复 小红: 谢谢");
        JSONArray replies = post("/wake/dynamic/getReplylist", new JSONObject().put("did", did)).getJSONArray("resultData");
        assertEquals(2, replies.length());
        // The server keeps two replies. The reply's recevier field, spelled this way by the
        // server, holds her id as a string.
        assertEquals(String.valueOf(peer), replies.getJSONObject(1).getString("recevier"));
    }

    @Test
    public void myOwnPageFromTheTabOffersToPostADynamic() throws Exception {
        user("自己", "1");
        PersonalHomepageActivity page = open(mineTab("自己").get(), R.id.headPortrait_Mine, PersonalHomepageActivity.class).get();
        // On one's own page, opened from the head portrait, the follow button reads "发动态" and
        // starts SendDynamic.
        waitText(page, R.id.concern, "发动态");
        assertEquals("自己", text(page, R.id.name_of_mine));
        assertEquals(View.GONE, page.findViewById(R.id.bottom_PersonalHomepage).getVisibility());
        click(page, R.id.concern);
        started(page, SendDynamic.class);
    }
}
