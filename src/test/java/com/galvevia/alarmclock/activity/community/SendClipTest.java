/*
 * Drives the user's own clip list, reached from the radar popup, through the record list screen.
 * Clips are created on the server, the list is paged by dragging, a row is deleted by long press,
 * a tapped row plays with a moving progress bar, and the send button opens matching. The helpers
 * rows and playing poll the views until the expected state appears. listScreen walks the menu to
 * the list, and drag fakes the touch stream for pulls. One test destroys the screen while a clip
 * plays, and one points requests at a failing address.
 */
package com.galvevia.alarmclock.activity.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.Menu_Activity;
import com.galvevia.alarmclock.bean.Data;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Job 4: my clip list, playing one and sending it to wake someone up. */
public class SendClipTest extends CommunityTestBase {

    @Test
    public void listPlayAndSendAClip() throws Exception {
        // The returned id is kept in me, which clip and clips use to store and read this user's
        // clips.
        me = register("13800000021", "123456", "我", "1");
        // Eleven clips make one full page of ten, plus one clip on the next page.
        for (int i = 1; i <= 11; i++) {
            clip(me, 1, "第" + i + "条");
        }
        RecordListActivity records = recordList("13800000021", R.id.communityMiddle_ImageView_audioCall);
        ListView list = (ListView) records.findViewById(R.id.audioRecordListView);
        // The newest clip leads, so the first page begins with the eleventh.
        rows(list, 10, "第11条");

        // Pull up at the bottom: the next page; pull down at the top: the first page again.
        list.setSelection(list.getCount() - 2);
        idle(100);
        // Dragging up from y 300 to 100 near the bottom asks for the next page, which holds only
        // the oldest clip.
        drag(list, 300, 100);
        rows(list, 1, "第1条");
        // Dragging down from 10 to 400 at the top reloads page one.
        drag(list, 10, 400);
        rows(list, 10, "第11条");

        // Long press deletes a clip, here and on the server.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        // Confirming deletes row 1, the newest clip. Nine rows led by the tenth remain, and the
        // server count drops from 11 to 10.
        positive(ShadowAlertDialog.getLatestAlertDialog());
        rows(list, 9, "第10条");
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertEquals(10, clips(me, 1).length());

        // Tap: the clip is fetched and plays over the list.
        list.performItemClick(list.getChildAt(1), 1, 1);
        playing(records);
        assertEquals(View.GONE, records.findViewById(R.id.playAudio_inflater).getVisibility());

        // Sent while nobody has an alarm: no match; once someone has one, the retry matches them.
        click(records, R.id.transmitFile);
        // Nobody has an alarm yet, so the first match fails and the finish button becomes a retry.
        MatchingActivity matching = start(records, MatchingActivity.class).get();
        waitText(matching, R.id.state_Matching, "匹配失败");
        assertEquals("暂时没有匹配到用户", ShadowToast.getTextOfLatestToast());
        assertEquals("重试", text(matching, R.id.finish_Matching));
        sleeper("13900000021", "小红");
        // Now that a sleeper exists, the same button retries and finds them.
        click(matching, R.id.finish_Matching);
        waitText(matching, R.id.state_Matching, "匹配成功");
        assertEquals("小红", text(matching, R.id.name_Matching));
        assertEquals("北京 北京", text(matching, R.id.region_Matching));
        click(matching, R.id.finish_Matching);
        assertTrue(matching.isFinishing());
    }

    /** Leaving the list while a clip plays: its progress updates end with the player. */
    @Test
    public void leaveWhileAClipPlays() throws Exception {
        me = register("13800000023", "123456", "我", "1");
        clip(me, 1, "第1条");
        ActivityController<RecordListActivity> screen = listScreen("13800000023", R.id.communityMiddle_ImageView_audioCall);
        ListView list = (ListView) screen.get().findViewById(R.id.audioRecordListView);
        rows(list, 1, "第1条");
        list.performItemClick(list.getChildAt(1), 1, 1);
        playing(screen.get());
        // A released player throws on use, as a device's does.
        shadowOf((MediaPlayer) ReflectionHelpers.getField(screen.get(), "myPlayer"))
                .setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // With the player in EMULATE mode, any progress update that uses it after destroy has
        // released it would throw during the idle below.
        screen.pause().stop().destroy();
        idle(200);
    }

    /** Without a network, fetching, deleting and reloading clips each say so and leave no spinner. */
    @Test
    public void networkErrorsAreShown() throws Exception {
        me = register("13800000024", "123456", "我", "1");
        clip(me, 1, "第1条");
        RecordListActivity records = recordList("13800000024", R.id.communityMiddle_ImageView_audioCall);
        ListView list = (ListView) records.findViewById(R.id.audioRecordListView);
        rows(list, 1, "第1条");
        // Requests from here on go to port 1 on the loopback address and fail, so each action
        // below must show the network error toast.
        Data.serverIP = "http://127.0.0.1:1";
        list.performItemClick(list.getChildAt(1), 1, 1);
        waitToast("网络异常");
        // Clearing toasts between steps makes each waitToast see only the toast of its own step.
        ShadowToast.reset();
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        positive(ShadowAlertDialog.getLatestAlertDialog());
        waitToast("网络异常");
        ShadowToast.reset();
        drag(list, 10, 400);
        waitToast("网络异常");
        // The first child's negative top padding shows the pull-down header was hidden again after
        // the failed reload.
        assertTrue(list.getChildAt(0).getPaddingTop() < 0);
    }

    /** The radar popup's video button: my video clips, one played over the list and sent. */
    @Test
    public void playAndSendAVideoClip() throws Exception {
        // The sleeper exists before sending, so matching succeeds on the first try.
        sleeper("13900000022", "小红");
        me = register("13800000022", "123456", "我", "1");
        clip(me, 2, "视频一");
        RecordListActivity records = recordList("13800000022", R.id.communityMiddle_ImageView_videoCall);
        assertEquals("视频列表", text(records, R.id.titleName));
        ListView list = (ListView) records.findViewById(R.id.audioRecordListView);
        rows(list, 1, "视频一");

        list.performItemClick(list.getChildAt(1), 1, 1);
        waitFor("video shown", () -> records.findViewById(R.id.videoView) != null);
        TextureView video = (TextureView) records.findViewById(R.id.videoView);
        // The surface-available callback is invoked by hand with a 280x280 texture; the progress
        // check below needs playback to have started on it.
        video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 280, 280);
        playing(records);
        click(records, R.id.transmitFile);
        MatchingActivity matching = start(records, MatchingActivity.class).get();
        waitText(matching, R.id.state_Matching, "匹配成功");
        assertEquals("小红", text(matching, R.id.name_Matching));
    }

    /** Logs in, opens the radar's call menu and takes one of its record-list buttons. */
    private RecordListActivity recordList(String account, int button) {
        return listScreen(account, button).get();
    }

    /**
     * Logs in, opens the community tab and the radar's phone popup, and after idle(400) clicks the
     * given popup button. It returns the controller of the started record list so callers can
     * drive its lifecycle.
     */
    private ActivityController<RecordListActivity> listScreen(String account, int button) {
        Menu_Activity menu = login(account);
        click(menu, R.id.community_LinearLayout_MenuBottom);
        menu.findViewById(R.id.communityRadarPhone).performClick();
        idle(400);
        popup(button).performClick();
        return start(menu, RecordListActivity.class);
    }

    /**
     * The adapter holds two more rows than there are clips, and the first clip sits at child 1.
     * Both the count and that row's remark are checked, so a stale page cannot pass.
     */
    private static void rows(ListView list, int count, String first) {
        waitFor(count + " rows from " + first, () -> {
            View row = list.getChildAt(1);
            TextView remark = row == null ? null : (TextView) row.findViewById(R.id.remark_TextView_listViewRecord);
            return list.getAdapter().getCount() == count + 2 && remark != null
                    && first.equals(remark.getText().toString());
        });
    }

    /** The 3 s clip plays over the list: its progress bar moves. */
    private static void playing(RecordListActivity records) {
        waitFor("playing", () -> {
            ProgressBar progress = (ProgressBar) records.findViewById(R.id.progressBar_AudioInflater);
            // A max of 3000 means the 3 s clip's duration reached the bar; progress above 0 means
            // updates are running.
            return progress != null && progress.getMax() == 3000 && progress.getProgress() > 0;
        });
    }

    private static void drag(View view, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        // Example: drag(list, 300, 100) moves through y 300, 200 and 100, then lifts at 100. The
        // events are 10 ms apart at x 20.
        float[] ys = {fromY, (fromY + toY) / 2, toY, toY};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_UP};
        for (int i = 0; i < 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, actions[i], 20, ys[i], 0));
        }
        idle(0);
    }
}
