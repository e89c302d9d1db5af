/*
 * Sets alarms an hour ahead for a logged-in user, then replays a wake-up by another user. The call
 * is reported to the server, and the broadcast goes straight to UpdateAlarmClockReceiver with the
 * caller's id. After that, the repeating alarm must move to its next listed day at the same time.
 * The one-off alarm must be cancelled, while the repeating alarm keeps its moved time.
 */
package com.galvevia.alarmclock.broadcastreceiver;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import com.galvevia.alarmclock.activity.Menu_Activity;
import com.galvevia.alarmclock.activity.clock.ClockTestBase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.concurrent.Callable;

/** Job 8: after someone has woken the user, the alarm they answered moves to its next day, or goes. */
public class UpdateAlarmClockReceiverTest extends ClockTestBase {

    /** The caller rings the user's alarm (as a friend's profile page does), then the broadcast arrives. */
    private void wokenBy(int caller, int aid) throws Exception {
        post("/wake/im/callUser", new JSONObject().put("uid", me).put("alarmid", aid).put("ownerId", caller)
                .put("clientid", ""));
        Context app = RuntimeEnvironment.getApplication();
        // targetId carries the caller's id as a string.
        app.sendBroadcast(new Intent(app, UpdateAlarmClockReceiver.class).putExtra("targetId", String.valueOf(caller)));
    }

    @Test
    public void repeatingAlarmSkipsTodayOneOffIsCancelled() throws Exception {
        int caller = register("13300000001", "123456", "他", "1");
        Menu_Activity menu = start("13300000002");
        final int hour = now.get(Calendar.HOUR_OF_DAY) + 1;
        final int aid = addAlarm(menu, hour, weekday(0), weekday(2));
        assertEquals(minuteAt(0, hour, 0), waitScheduled(aid).triggerAtTime / 60000);
        wokenBy(caller, aid);
        // This is polled rather than asserted at once, because the test does not require the
        // rescheduling to finish inside sendBroadcast.
        waitFor("moved to the next listed day", new Callable<Boolean>() {
            public Boolean call() {
                return scheduled(aid).triggerAtTime / 60000 == minuteAt(2, hour, 0);
            }
        });

        final int once = addAlarm(menu, hour);
        waitScheduled(once);
        wokenBy(caller, once);
        waitFor("one-off alarm cancelled", new Callable<Boolean>() {
            public Boolean call() {
                return scheduled(once) == null;
            }
        });
        // Waking the one-off alarm must leave the repeating alarm on its moved time.
        assertEquals(minuteAt(2, hour, 0), scheduled(aid).triggerAtTime / 60000);
    }
}
