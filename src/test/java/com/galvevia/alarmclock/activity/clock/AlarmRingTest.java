/*
 * Runs the alarm path end to end: an alarm is saved through the form, the shadow AlarmManager
 * fires it, and the screen that the fired intent starts is built and driven. ringing() is the
 * shared entry: it waits for the alarm scheduled under the alarm id, fires it, checks it is gone
 * and builds SystemAlarmClockActivity from the started intent. Playback is read from the play
 * icon's visibility and polled, and server state is checked by posting to the server's alarm and
 * media lists.
 */
package com.galvevia.alarmclock.activity.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.Menu_Activity;
import com.galvevia.alarmclock.activity.community.SystemAlarmClockActivity;
import com.galvevia.alarmclock.bean.Data;
import com.galvevia.alarmclock.tools.securityutils.MD5Util;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.concurrent.Callable;

/** Job 7: the alarm goes off and opens the ring screen, which plays the ring and looks after the next one. */
public class AlarmRingTest extends ClockTestBase {

    /** The alarm fires as Android fires it, and the screen it starts comes up. */
    private static SystemAlarmClockActivity ring(int aid) {
        // The controller is dropped, so callers get only the screen; closedWhilePlaying calls
        // ringing() itself because it must drive the lifecycle to destroy.
        return ringing(aid).get();
    }

    private static ActivityController<SystemAlarmClockActivity> ringing(int aid) {
        // Scheduling happens after the form's save returns, so this polls rather than reading the
        // alarm list once.
        ShadowAlarmManager.ScheduledAlarm alarm = waitScheduled(aid);
        alarmManager().fireAlarm(alarm);
        // Because the alarm is gone here, any alarm found later under the same id was set anew by
        // the ring screen, which the weekly test relies on.
        assertNull(scheduled(aid));
        // Pops the intent that the fired PendingIntent started; the screen is built from it so it
        // gets the extras the alarm carried.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SystemAlarmClockActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SystemAlarmClockActivity.class, intent).setup();
    }

    private static void waitPlaying(final SystemAlarmClockActivity screen, final boolean playing) {
        waitFor(playing ? "playing" : "stopped", new Callable<Boolean>() {
            public Boolean call() {
                // The icon is GONE while playing and shown otherwise; for example, with playing
                // false and the icon VISIBLE the check is false == false, which is true.
                int icon = screen.findViewById(R.id.playAudio_inflater).getVisibility();
                return playing == (icon == View.GONE);
            }
        });
    }

    /** A one-off alarm plays the server's tone, pauses and plays again, is switched off on the server, closes. */
    @Test
    public void oneOffAlarmPlaysAndIsSwitchedOff() throws Exception {
        Menu_Activity menu = start("13400000001");
        // With h set and no days, addAlarm picks h:00 and ticks no weekday, giving a one-off
        // alarm; the base keeps the hour at 02–21, so hour + 1 is still today.
        int aid = addAlarm(menu, now.get(Calendar.HOUR_OF_DAY) + 1);
        SystemAlarmClockActivity screen = ring(aid);
        waitPlaying(screen, true);
        // The same icon toggles: the first click pauses and the second resumes.
        click(screen, R.id.playAudio_inflater);
        waitPlaying(screen, false);
        click(screen, R.id.playAudio_inflater);
        waitPlaying(screen, true);

        // Status 0 means switched off; the screen reports this asynchronously, so it is polled. A
        // fresh account has only this alarm, at index 0.
        waitFor("switched off on the server", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return serverAlarms().getJSONObject(0).getInt("status") == 0;
            }
        });
        // A one-off alarm is not set again after ringing.
        assertNull(scheduled(aid));
        click(screen, R.id.close);
        assertTrue(screen.isFinishing());
    }

    /** A playing alarm closed and destroyed before its next progress tick stays closed. */
    @Test
    public void closedWhilePlaying() throws Exception {
        // The player fails as Android's does when it is used after release.
        ShadowMediaPlayer.setCreateListener((player, shadow) ->
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        // Sets the create listener before any player exists, so the ring screen's player uses the
        // emulated invalid-state behaviour.
        Menu_Activity menu = start("13400000004");
        ActivityController<SystemAlarmClockActivity> screen = ringing(addAlarm(menu, now.get(Calendar.HOUR_OF_DAY) + 1));
        waitPlaying(screen.get(), true);
        click(screen.get(), R.id.close);
        // Destroys the screen right after the close click, before its next progress update.
        screen.pause().stop().destroy();
        // Lets any pending update run on the released player; the test passes only if nothing
        // throws.
        idle(200);
    }

    /** A weekly alarm that rings now fetches its next ring, is set for next week, and its video is kept. */
    @Test
    public void repeatingAlarmIsSetAgainAndItsVideoCollected() throws Exception {
        // Another user with a video gives the ring screen a clip to show.
        int other = register("13400000002", "123456", "她", "0");
        upload(other, 2, "clip.mp4");
        Menu_Activity menu = start("13400000003");
        // An hour of -1 keeps the form's current time, and the one day is today, Monday = 1: for
        // Wednesday, DAY_OF_WEEK 4 gives (4 + 5) % 7 + 1 = 3.
        int aid = addAlarm(menu, -1, weekday(0));
        waitScheduled(aid);
        // The time the app stored for this alarm under "<aid>displayHour" and
        // "<aid>displayMinute"; -1 if absent.
        final int h = menu.getSharedPreferences("userinfo", 0).getInt(aid + "displayHour", -1);
        final int m = menu.getSharedPreferences("userinfo", 0).getInt(aid + "displayMinute", -1);
        SystemAlarmClockActivity screen = ring(aid);
        assertNotNull(screen.findViewById(R.id.videoView));
        // After ringing, the alarm must be set again at the same h:m seven days on, compared in
        // whole minutes since the epoch, so seconds in triggerAtTime are dropped.
        assertEquals(minuteAt(7, h, m), waitScheduled(aid).triggerAtTime / 60000);

        // Collects the shown video into this user's own list, which then holds exactly one type-2
        // clip.
        click(screen, R.id.transmitFile);
        waitToast("成功收藏到我的视频");
        assertTrue(screen.isFinishing());
        JSONArray mine = post("/wake/media/getMediaList", new JSONObject().put("uid", me).put("type", 2))
                .getJSONArray("resultData");
        assertEquals(1, mine.length());
    }

    /** Another user's recording, sent as the app's record screens send it. */
    private static void upload(int uid, int type, String name) throws Exception {
        // A fresh temp folder lets the file keep exactly the given name.
        File file = new File(Files.createTempDirectory("clip").toFile(), name);
        Files.write(file.toPath(), new byte[]{1, 2, 3, 4});
        JSONObject in = new JSONObject().put("uid", uid).put("type", type).put("duration", 3).put("remark", "起床啦");
        MultipartEntity entity = new MultipartEntity();
        entity.addPart("api_target", new StringBody(Data.api_target));
        entity.addPart("api_input", new StringBody(in.toString(), Charset.forName("utf-8")));
        entity.addPart("api_client", new StringBody(Data.api_client));
        // The signature is the MD5 of the same JSON text sent as api_input followed by the client
        // secret.
        entity.addPart("api_secret", new StringBody(MD5Util.MD5(in.toString() + Data.api_secret)));
        entity.addPart("api_files", new FileBody(file));
        HttpPost request = new HttpPost(Data.serverIP + "/wake/media/uploadMedia");
        request.setEntity(entity);
        String reply = EntityUtils.toString(new DefaultHttpClient().execute(request).getEntity());
        // A code of "1" means the server accepted the upload.
        assertEquals("1", new JSONObject(reply).getString("code"));
    }
}
