/*
 * Covers the interaction notices and a single dynamic's page. The first test seeds a praise and a
 * reply from Bob on Alice's dynamic and sends a push broadcast that lights the badges. It opens
 * the message list from the feed and checks that opening it zeroes the stored count and hides the
 * badges on resume. It then follows a row to the details screen and clears the list. The second
 * test drives DynamicDetailsActivity directly: praise, comment, reply, deleting a comment and
 * deleting the dynamic, checking both the server and the static UserDynamic.isRefresh flag. It
 * ends on a details screen for the deleted dynamic.
 */
package com.galvevia.alarmclock.activity.interaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.Menu_Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** Jobs 6, 7 and 4 (dynamic): the unread badge, the message list, and a dynamic's details. */
public class MessagesTest extends InteractionTestBase {

    @Test
    public void badgeMessageListAndClear() throws Exception {
        int bob = user("Bob");
        int did = publish(user("Alice"), "my run");
        // Bob praises Alice's dynamic, with status 1.
        post("/wake/dynamic/praise", new JSONObject().put("uid", bob).put("did", did).put("status", 1));
        post("/wake/dynamic/replyDynamic", new JSONObject().put("uid", bob).put("receiver", 0).put("did", did).put("content", "well done"));
        ActivityController<Menu_Activity> controller = login("Alice");
        Menu_Activity menu = controller.get();

        // The push service tells of a reply: both badges show until the messages are opened.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.igexin.sdk.action.YOUR_GETUI_APPID")
                .putExtra("action", 10001).putExtra("payload", "{\"type\":\"reply\",\"msg\":\"Bob\"}".getBytes()));
        // The broadcast carries action 10001 and a JSON payload of type reply. Idling lets the
        // receiver run before the badge is checked.
        idle();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.interactionBadge_Menu).getVisibility());
        feed(menu, 1);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.badge_UserDynamic).getVisibility());
        click(menu, R.id.dynamic_message);
        DynamicMessageActivity messages = start(menu, DynamicMessageActivity.class).get();
        // Opening the messages writes praise_reply as 0 in the userinfo preferences. The -1
        // default would show the key was never written.
        assertEquals(0, menu.getSharedPreferences("userinfo", 0).getInt("praise_reply", -1));
        // Badges are checked only after a pause and resume of the menu, the path by which the menu
        // comes back from the messages screen.
        controller.pause().resume();
        assertEquals(View.GONE, menu.findViewById(R.id.badge_UserDynamic).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.interactionBadge_Menu).getVisibility());

        // One row for the praise and one for the reply.
        waitForRows(messages, R.id.lv_dynamic, 2);
        ListView list = (ListView) messages.findViewById(R.id.lv_dynamic);
        View row = row(list, 0);
        assertEquals(Arrays.asList("Bob", "well done", "my run"), Arrays.asList(text(row, R.id.nickname),
                text(row, R.id.replay_content), text(row, R.id.content)));
        // The row click opens the details screen for that row's dynamic, passed as the did extra.
        list.performItemClick(row, 1, 0);
        Intent details = shadowOf(messages).getNextStartedActivity();
        assertEquals(DynamicDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(did, details.getIntExtra("did", 0));

        // Clear asks for confirmation. Once confirmed, the list empties.
        click(messages, R.id.clear);
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.confirm));
        waitToast("消息已清空");
        waitForRows(messages, R.id.lv_dynamic, 0);
    }

    @Test
    public void detailsCommentReplyPraiseAndDelete() throws Exception {
        int bob = user("Bob");
        int did = publish(user("Alice"), "my run");
        post("/wake/dynamic/replyDynamic", new JSONObject().put("uid", bob).put("receiver", 0).put("did", did).put("content", "well done"));
        login("Alice");
        // The login just before leaves Alice as the current user, whose name then shows on praise
        // and comments.
        DynamicDetailsActivity details = Robolectric.buildActivity(DynamicDetailsActivity.class,
                new Intent().putExtra("did", did)).setup().get();
        waitForRows(details, R.id.listView, 1);
        ListView list = (ListView) details.findViewById(R.id.listView);
        assertEquals("my run", text(row(list, 0), R.id.tv_thing));

        tap(row(list, 0).findViewById(R.id.rl_dynamic_praise));
        waitForText(list, R.id.praise, "\u2665 Alice");

        click(details, R.id.reply);
        waitToast("请输入内容");
        type(details, R.id.message, "thanks");
        click(details, R.id.reply);
        waitForComments(list, "Bob: well done", "Alice: thanks");
        waitToast("评论添加成功！");
        // A successful comment sets the static UserDynamic.isRefresh flag.
        assertTrue(UserDynamic.isRefresh);

        tap(comment(list, 0));
        type(details, R.id.message, "see you");
        click(details, R.id.reply);
        waitForComments(list, "Bob: well done", "Alice: thanks", "Alice 回复 Bob: see you");
        assertEquals(String.valueOf(bob), replies(did).getJSONObject(2).getString("recevier"));

        tap(comment(list, 1));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.confirm));
        waitForComments(list, "Bob: well done", "Alice 回复 Bob: see you");
        waitToast("评论删除成功！");

        // Reset here so the later assertion shows that deleting the dynamic sets the flag again.
        UserDynamic.isRefresh = false;
        tap(row(list, 0).findViewById(R.id.delete));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.confirm));
        waitToast("删除成功！");
        assertEquals(0, rows(list));
        assertTrue(UserDynamic.isRefresh);
        // The server now reports the deleted dynamic as missing.
        assertEquals("动态不存在", post("/wake/dynamic/getDynamic", new JSONObject().put("did", did).put("uid", bob)).getString("errorMsg"));

        // A dynamic that cannot be loaded leaves nothing to reply to.
        DynamicDetailsActivity gone = Robolectric.buildActivity(DynamicDetailsActivity.class,
                new Intent().putExtra("did", did)).setup().get();
        waitToast("动态不存在");
        // Replying on a screen whose dynamic failed to load must not finish the screen.
        type(gone, R.id.message, "still there?");
        click(gone, R.id.reply);
        assertFalse(gone.isFinishing());
    }
}
