/*
 * Tests SIP calls between the app's registered profile and a second profile opened in the same
 * process, which acts as the friend's phone. registerSip starts the RegisterSip service from the
 * intent the menu sent. otherPhoneOpens registers a broadcast receiver and opens the second
 * profile so it takes calls that ring it. callFriend or callMeFor then sets up the outgoing or
 * incoming side. Shared fields carry the other phone's call and whether it ended to the waits, and
 * alarmHour carries myAlarm's hour to the rescheduling check.
 */
package com.galvevia.alarmclock.activity.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.sip.SipAudioCall;
import android.net.sip.SipException;
import android.net.sip.SipManager;
import android.net.sip.SipProfile;
import android.view.View;
import android.widget.ListView;

import com.galvevia.alarmclock.CrashApplication;
import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.Menu_Activity;
import com.galvevia.alarmclock.activity.mine.PersonalHomepageActivity;
import com.galvevia.alarmclock.service.RegisterSip;
import com.galvevia.alarmclock.tools.MyAlarmManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;

/** Jobs 8 and 9: SIP calls to and from a friend's phone (another SIP profile in this process). */
public class SipCallTest extends CommunityTestBase {
    /**
     * Set by registerSip; closeSip destroys it after each test that set it.
     */
    private ServiceController<RegisterSip> sip;
    /**
     * The hour myAlarm picked, used to build the expected next trigger time.
     */
    private int alarmHour;
    private final Context app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    /**
     * A second SIP manager in this process; it opens the friend's profile so the app's calls ring
     * it and its own calls reach the app.
     */
    private final SipManager otherPhone = SipManager.newInstance(app);
    /**
     * One slot for the other phone's current call. The receiver fills it when that phone takes an
     * incoming call, and callMeFor fills it when that phone dials.
     */
    private final SipAudioCall[] other = new SipAudioCall[1];
    /**
     * Set to true by otherListener once the other phone's call ends; the waits use it to check
     * that hang-up reached both sides.
     */
    private final boolean[] otherEnded = new boolean[1];
    /**
     * Passed to both takeAudioCall and makeAudioCall, so the flag tracks whichever call the other
     * phone holds.
     */
    private final SipAudioCall.Listener otherListener = new SipAudioCall.Listener() {
        public void onCallEnded(SipAudioCall call) {
            otherEnded[0] = true;
        }
    };

    /** Job 8: the call button under a friend's alarm rings them, talks, and reports the call. */
    @Test
    public void callFriendForTheirAlarm() throws Exception {
        List<MediaPlayer> players = new CopyOnWriteArrayList<MediaPlayer>();
        // Records every MediaPlayer created from here on. The first one is the ring-back tone,
        // which must play while the friend's phone rings and stop once it answers.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(player);
            }
        });
        int friend = sleeper("13900000051", "小明");
        registerSip(start("13800000051", "我", "1"));
        // Opened before the call screen starts, so the screen's dial finds a profile to ring.
        otherPhoneOpens(friend);
        ActivityController<CallSomeoneActivity> callCtl = launch(CallSomeoneActivity.class, callFriend(friend));
        CallSomeoneActivity call = callCtl.get();
        waitText(call, R.id.peerName_Calling, "小明");
        waitFor("ringing there, ring-back here", () -> other[0] != null && !players.isEmpty() && players.get(0).isPlaying());

        // Answers on the friend's side with a 30 s timeout, which moves the call screen into its
        // talking state.
        other[0].answerCall(30);
        waitText(call, R.id.stateChangeListener_Calling, "正在通话。。。");
        waitFor("ring-back stopped", () -> !players.get(0).isPlaying());
        assertEquals(View.INVISIBLE, call.findViewById(R.id.endCall).getVisibility());
        // The first second counts as it starts.
        waitText(call, R.id.remainingTime_Calling, "剩余时间：55");
        click(call, R.id.handsFree_Calling);
        assertTrue(audio.isSpeakerphoneOn());
        click(call, R.id.mute_Calling);
        assertTrue(audio.isMicrophoneMute());
        click(call, R.id.hangUp_Calling);
        waitFor("both ends hung up", () -> otherEnded[0] && call.isFinishing());
        callCtl.pause().stop().destroy();
        // Destroying the screen turns speaker and mute back off, as these asserts check.
        assertFalse(audio.isSpeakerphoneOn());
        assertFalse(audio.isMicrophoneMute());
        reported("小明", 5);
    }

    /** Job 8 when no call is placed: my SIP profile is closed, or hang-up comes before the busy pool dials. */
    @Test
    public void callNotPlaced() throws Exception {
        int friend = sleeper("13900000053", "小明");
        registerSip(start("13800000053", "我", "1"));
        Intent intent = callFriend(friend);
        // Closing my own profile makes the dial fail, so the screen shows its busy-or-network
        // message and closes itself.
        RegisterSip.manager.close(RegisterSip.sipProfile.getUriString());
        CallSomeoneActivity failed = launch(CallSomeoneActivity.class, intent).get();
        waitText(failed, R.id.stateChangeListener_Calling, "对方正忙或者网络出现异常");
        waitFor("failed call closed", failed::isFinishing);

        CountDownLatch busy = new CountDownLatch(1);
        // Three tasks blocked on the latch keep the shared pool busy. The dial the next screen
        // queues there then waits for countDown.
        for (int i = 0; i < 3; i++) {
            CrashApplication.imageManager.threadPool.execute(() -> {
                try {
                    busy.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
        }
        ActivityController<CallSomeoneActivity> callCtl = launch(CallSomeoneActivity.class, intent);
        // Hang-up is clicked while the dial is still queued behind the blocked tasks.
        click(callCtl.get(), R.id.hangUp_Calling);
        waitFor("screen closed", callCtl.get()::isFinishing);
        callCtl.pause().stop().destroy();
        // The dial that runs after the hang-up places its call and ends it at once.
        RegisterSip.manager.open(RegisterSip.sipProfile, null, null);
        busy.countDown();
        waitFor("late call ended", () -> {
            SipAudioCall late = ReflectionHelpers.getField(callCtl.get(), "call");
            return late != null && ReflectionHelpers.<Boolean>getField(late, "ended");
        });
    }

    /** Job 9: a friend's call for my repeating alarm: their name shows, I answer, and the alarm moves on. */
    @Test
    public void incomingCallAnsweredMovesRepeatingAlarm() throws Exception {
        Menu_Activity menu = start("13800000061", "我", "1");
        // "1,2,3,4,5,6,7" lists every day of the week.
        int aid = myAlarm("1,2,3,4,5,6,7");
        registerSip(menu);
        IncomingCall_Activity ringing = callMeFor(aid, "13900000061", "小刚");
        // Every day is listed: the call moves the alarm to tomorrow at its own time.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, alarmHour);
        tomorrow.set(Calendar.MINUTE, 30);
        tomorrow.set(Calendar.SECOND, 0);
        // Example: at 09:15 myAlarm picks hour 21, so the expected trigger is tomorrow at 21:30.
        // Both sides are divided by 60000, so seconds and milliseconds are ignored.
        assertEquals(tomorrow.getTimeInMillis() / 60000, scheduled(aid).triggerAtTime / 60000);

        click(ringing, R.id.answer_incomingCall);
        waitText(ringing, R.id.state_incomingCall, "正在通话。。。");
        waitFor("in-call controls", () -> ringing.findViewById(R.id.afterClickAnswer).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, ringing.findViewById(R.id.hideHangup).getVisibility());
        click(ringing, R.id.handsFree_incomingCalling);
        assertTrue(audio.isSpeakerphoneOn());
        click(ringing, R.id.mute_incomingCalling);
        // Here mute is read from the call object, while the outgoing test reads it from the audio
        // manager.
        assertTrue(IncomingCall_Activity.call.isMuted());
        click(ringing, R.id.hangUp_incomingCalling);
        endsOnBothPhones(ringing);
    }

    /** Job 9: a call for a one-off alarm cancels it; rejecting ends the call on both phones. */
    @Test
    public void incomingCallRejectedCancelsOneOffAlarm() throws Exception {
        Menu_Activity menu = start("13800000062", "我", "1");
        int aid = myAlarm("");
        // The one-off alarm is scheduled before the call, and the assert after callMeFor finds it
        // gone.
        assertTrue(scheduled(aid) != null);
        registerSip(menu);
        IncomingCall_Activity ringing = callMeFor(aid, "13900000062", "小刚");
        assertNull(scheduled(aid));
        click(ringing, R.id.reject_incomingCall);
        endsOnBothPhones(ringing);
    }

    @After
    public void closeSip() {
        if (sip != null) {
            sip.destroy();
        }
    }

    /** Taps the call button under the friend's alarm on their homepage, as the feed and the message screens open it. */
    private Intent callFriend(int friend) {
        PersonalHomepageActivity home = launch(PersonalHomepageActivity.class,
                new Intent().putExtra("userId", friend)).get();
        ListView alarms = (ListView) home.findViewById(R.id.noScrollListView_alarm);
        waitFor("friend's alarm", () -> alarms.getChildCount() == 1);
        alarms.getChildAt(0).findViewById(R.id.call_me).performClick();
        return started(home, CallSomeoneActivity.class);
    }

    /** The SIP registration the menu starts after login. */
    private void registerSip(Menu_Activity menu) {
        Intent service;
        do {
            service = shadowOf(menu).getNextStartedService();
        } while (!service.getComponent().getClassName().equals(RegisterSip.class.getName()));
        // startCommand(0, 1) means no flags and start id 1.
        sip = Robolectric.buildService(RegisterSip.class, service).create().startCommand(0, 1);
        assertEquals("sip:" + me + "@127.0.0.1", RegisterSip.sipProfile.getUriString());
    }

    /** The other user's phone: its SIP profile is open and picks up what rings it. */
    private SipProfile otherPhoneOpens(int uid) throws SipException {
        // Each call registers a new receiver. It takes every incoming call to the other profile
        // with otherListener and stores it in other[0]; a SipException fails the test.
        app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                try {
                    other[0] = otherPhone.takeAudioCall(intent, otherListener);
                } catch (SipException e) {
                    throw new AssertionError(e);
                }
            }
        }, new IntentFilter("other.INCOMING_CALL"));
        SipProfile profile = new SipProfile.Builder("" + uid, "127.0.0.1").build();
        // The SIP manager fires this broadcast PendingIntent on an incoming call, and the receiver
        // above picks it up.
        otherPhone.open(profile, PendingIntent.getBroadcast(app, 0, new Intent("other.INCOMING_CALL"), 0), null);
        return profile;
    }

    /** An alarm of mine 12 hours from now, saved and set as the add-alarm screen does; returns its id. */
    private int myAlarm(String repeat) throws Exception {
        // Twelve hours ahead, wrapped into 0 to 23: at 15:xx the hour is 3, so the alarm is at
        // 03:30.
        int hour = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 12) % 24;
        alarmHour = hour;
        int aid = post("/wake/alarm/saveAlarm", new JSONObject().put("uid", me).put("repeats", repeat)
                .put("waketime", hour + ":30").put("status", 1).put("callsex", 2).put("remark", ""))
                .getJSONObject("resultData").getInt("aid");
        // Per-alarm preferences are keyed by the alarm id followed by the field name; for example,
        // aid 7 gives "7repeat", "7displayHour" and "7displayMinute".
        app.getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit().putString(aid + "repeat", repeat)
                .putInt(aid + "displayHour", hour).putInt(aid + "displayMinute", 30).commit();
        // Schedules the system alarm that scheduled() later finds by a request code equal to aid.
        new MyAlarmManager(app, aid, new Intent(app, SystemAlarmClockActivity.class).putExtra("aid", aid))
                .creatAlarmClock(hour, 30, repeat);
        return aid;
    }

    /** Another user asks the server to call me for this alarm, then dials me; my phone rings. */
    private IncomingCall_Activity callMeFor(int aid, String account, String nickname) throws Exception {
        int caller = register(account, "123456", nickname, "1");
        // Tells the server which alarm and caller the coming call is for; the incoming screen then
        // shows the caller's nickname.
        post("/wake/im/callUser", new JSONObject().put("uid", me).put("alarmid", aid).put("ownerId", caller)
                .put("clientid", ""));
        String from = otherPhoneOpens(caller).getUriString();
        // Dials me from the caller's profile with a 30 s timeout. The IncomingCall_Activity intent
        // is then read from the menu's started activities and launched.
        other[0] = otherPhone.makeAudioCall(from, me + "@127.0.0.1", otherListener, 30);
        IncomingCall_Activity ringing = launch(IncomingCall_Activity.class,
                started(menuCtl.get(), IncomingCall_Activity.class)).get();
        waitText(ringing, R.id.name_incomingCall, nickname);
        return ringing;
    }

    private void endsOnBothPhones(IncomingCall_Activity ringing) {
        // The end text must appear first; then both the other side's end and the screen's finish
        // are awaited.
        waitText(ringing, R.id.state_incomingCall, "通话结束");
        waitFor("both ends hung up and the screen closed", () -> otherEnded[0] && ringing.isFinishing());
    }

    private static ShadowAlarmManager.ScheduledAlarm scheduled(int aid) {
        AlarmManager manager = (AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms()) {
            // The alarm whose PendingIntent request code equals the alarm id is this alarm;
            // returning null means none is scheduled.
            if (shadowOf(alarm.operation).getRequestCode() == aid) {
                return alarm;
            }
        }
        return null;
    }
}
