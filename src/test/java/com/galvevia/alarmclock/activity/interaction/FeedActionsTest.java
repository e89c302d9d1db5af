/*
 * Exercises comment, reply, delete and praise on the dynamics feed. Each test seeds accounts and
 * dynamics through direct server posts, logs in as Alice, opens the feed and drives the row views.
 * It then checks both what the list shows and what the server stores. answerAfterLeaving also
 * checks that an answer arriving after the menu is destroyed produces no toast.
 */
package com.galvevia.alarmclock.activity.interaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.ListView;

import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.Menu_Activity;
import com.galvevia.alarmclock.tools.dynamicutils.PreferenceUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 3, 4 (comment) and 5 in the feed: comment, reply, delete my comment, praise. */
public class FeedActionsTest extends InteractionTestBase {

    @Test
    public void commentReplyAndDeleteMyComment() throws Exception {
        int bob = user("Bob");
        user("Alice");
        int did = publish(bob, "sunrise");
        // Bob's own comment on his dynamic, with receiver 0, becomes the first comment row before
        // Alice logs in.
        post("/wake/dynamic/replyDynamic", new JSONObject().put("uid", bob).put("receiver", 0).put("did", did).put("content", "first!"));
        Menu_Activity menu = login("Alice").get();
        final ListView list = feed(menu, 1);
        UserDynamic fragment = feedFragment(menu);
        View input = menu.findViewById(R.id.ll_input);

        // Opening the comment bar also hides the bottom menu.
        tap(row(list, 0).findViewById(R.id.rl_dynamic_comment));
        assertEquals(View.VISIBLE, input.getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.menu_bottom).getVisibility());
        fragment.onSoftKeyBoardChange(300, true);
        // A second, smaller keyboard height does not replace the stored one, so KeyBoardHeight
        // stays 300.
        fragment.onSoftKeyBoardChange(250, true);
        assertEquals(300, PreferenceUtils.INSTANCE.getSharedPreferenceData("KeyBoardHeight", 0));
        // An empty input is refused with a toast and nothing is sent.
        click(menu, R.id.btn_send);
        waitToast("请输入内容");

        // A tap on the list closes the bar and keeps the draft for the next time it opens.
        type(menu, R.id.ed_input, "morning ");
        list.performItemClick(row(list, 0), 1, 0);
        assertEquals(View.GONE, input.getVisibility());
        // Clearing the field while the bar is closed does not erase the kept draft. On reopening,
        // the draft comes back as "morning", without the trailing space that was typed.
        type(menu, R.id.ed_input, "");
        tap(row(list, 0).findViewById(R.id.rl_dynamic_comment));
        assertEquals("morning", text(menu, R.id.ed_input));
        click(menu, R.id.btn_send);
        waitForComments(list, "Bob: first!", "Alice: morning");
        waitToast("评论添加成功！");
        assertEquals(View.GONE, input.getVisibility());
        // The bottom menu returns only once the keyboard is reported closed.
        fragment.onSoftKeyBoardChange(0, false);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.menu_bottom).getVisibility());

        // Tapping Bob's comment replies to Bob.
        tap(comment(list, 0));
        type(menu, R.id.ed_input, "thanks");
        click(menu, R.id.btn_send);
        waitForComments(list, "Bob: first!", "Alice: morning", "Alice 回复 Bob: thanks");
        // Index 2 is the third stored reply, Alice's answer. Its receiver field must hold Bob's id
        // as a string.
        assertEquals(String.valueOf(bob), replies(did).getJSONObject(2).getString("recevier"));

        // Tapping my own comment asks to delete it.
        tap(comment(list, 1));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.confirm));
        waitForComments(list, "Bob: first!", "Alice 回复 Bob: thanks");
        waitToast("评论删除成功！");
        // Two replies remain on the server after the delete.
        assertEquals(2, replies(did).length());
    }

    @Test
    public void praiseAndUnpraise() throws Exception {
        int bob = user("Bob");
        int alice = user("Alice");
        publish(bob, "sunrise");
        final ListView list = feed(login("Alice").get(), 1);

        tap(row(list, 0).findViewById(R.id.rl_dynamic_praise));
        // The button label changes straight after the tap. The praise line listing Alice is then
        // waited for.
        assertEquals("取消", text(row(list, 0), R.id.tv_dynamic_praise));
        waitForText(list, R.id.praise, "\u2665 Alice");
        assertEquals(1, firstDynamic(alice).getInt("praiseNum"));

        tap(row(list, 0).findViewById(R.id.rl_dynamic_praise));
        assertEquals("点赞", text(row(list, 0), R.id.tv_dynamic_praise));
        waitForText(list, R.id.praise, "");
        assertEquals(0, firstDynamic(alice).getInt("praiseNum"));
        // With no praise and no comments left, the whole praise and comment block is hidden.
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.comment_praise_layout).getVisibility());
    }

    /** A refused comment whose answer comes after the menu has closed shows nothing. */
    @Test
    public void answerAfterLeaving() throws Exception {
        int bob = user("Bob");
        user("Alice");
        int did = publish(bob, "sunrise");
        ActivityController<Menu_Activity> controller = login("Alice");
        Menu_Activity menu = controller.get();
        ListView list = feed(menu, 1);
        // Bob deletes the dynamic before Alice comments, so the comment will be refused.
        post("/wake/dynamic/deleteDynamic", new JSONObject().put("uid", bob).put("did", did));
        tap(row(list, 0).findViewById(R.id.rl_dynamic_comment));
        type(menu, R.id.ed_input, "morning");
        synchronized (server) {     // the server answers once the menu is gone
            click(menu, R.id.btn_send);
            controller.pause().stop().destroy();
        }
        // Waits for the pool to handle the answer, then drains the main looper, and only then
        // checks that no toast appeared.
        waitPoolIdle("answer handled");
        idle();
        assertFalse(ShadowToast.showedToast("动态不存在"));
    }

    /**
     * Reads the first dynamic returned with lastdid 0 and type 0, with viewer as the id.
     */
    private static JSONObject firstDynamic(int viewer) throws Exception {
        return post("/wake/dynamic/getDynamics", new JSONObject().put("id", viewer).put("lastdid", 0).put("type", 0))
                .getJSONArray("resultData").getJSONObject(0);
    }
}
