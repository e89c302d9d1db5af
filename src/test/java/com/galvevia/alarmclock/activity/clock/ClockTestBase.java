package com.galvevia.alarmclock.activity.clock;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TimePicker;

import com.galvevia.alarmclock.AppTestBase;
import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.Menu_Activity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.Callable;

/**
 * A phone whose clock reads between 02:00 and 21:55 (so an hour ahead or behind is still today, and
 * a few minutes more still this hour) and whose media player plays any file for 3 s.
 */
public abstract class ClockTestBase extends AppTestBase {
    private final TimeZone saved = TimeZone.getDefault();
    protected Calendar now;
    protected int me;

    @Before
    public void device() {
        for (int half = -24; half <= 24 && now == null; half++) {
            TimeZone zone = new SimpleTimeZone(half * 1800000, "half hours " + half);
            Calendar c = Calendar.getInstance(zone);
            if (c.get(Calendar.HOUR_OF_DAY) >= 2 && c.get(Calendar.HOUR_OF_DAY) <= 21 && c.get(Calendar.MINUTE) <= 55) {
                TimeZone.setDefault(zone);
                now = c;
            }
        }
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(3000, 0);
            }
        });
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(saved);
    }

    /** Registers the account (a man); returns its id. */
    protected int user(String account) throws Exception {
        me = register(account, "123456", "我", "1");
        return me;
    }

    /** Logs in from the launcher and brings up the menu. */
    protected static Menu_Activity login(String account) {
        return next(loginScreen(account, "123456"), Menu_Activity.class);
    }

    protected Menu_Activity start(String account) throws Exception {
        user(account);
        return login(account);
    }

    /** Today's weekday plus days, Monday = 1 ... Sunday = 7. */
    protected int weekday(int plusDays) {
        return (now.get(Calendar.DAY_OF_WEEK) + 5 + plusDays) % 7 + 1;
    }

    /** The minute (since the epoch) of h:m, days after today. */
    protected long minuteAt(int days, int h, int m) {
        Calendar c = (Calendar) now.clone();
        c.add(Calendar.DAY_OF_YEAR, days);
        c.set(Calendar.HOUR_OF_DAY, h);
        c.set(Calendar.MINUTE, m);
        return c.getTimeInMillis() / 60000;
    }

    protected static ShadowAlarmManager alarmManager() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    /** The alarm scheduled for this alarm id (the PendingIntent's request code), or null. */
    protected static ShadowAlarmManager.ScheduledAlarm scheduled(int aid) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarmManager().getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getRequestCode() == aid) {
                return alarm;
            }
        }
        return null;
    }

    protected static ShadowAlarmManager.ScheduledAlarm waitScheduled(final int aid) {
        waitFor("alarm " + aid + " scheduled", new Callable<Boolean>() {
            public Boolean call() {
                return scheduled(aid) != null;
            }
        });
        return scheduled(aid);
    }

    /** The user's alarms as the server lists them (first page). */
    protected JSONArray serverAlarms() throws Exception {
        return post("/wake/alarm/getAlarms", new JSONObject().put("id", me).put("page", 1))
                .getJSONObject("resultData").getJSONArray("alarms");
    }

    /** An alarm saved for the user with the keys AddAlarmClock_Activity sends; returns its id. */
    protected static int saveAlarm(int uid, String repeats, String waketime, int callsex) throws Exception {
        JSONObject in = new JSONObject().put("uid", uid).put("id", 0).put("assignUser", 0).put("repeats", repeats)
                .put("waketime", waketime).put("status", 1).put("type", 0).put("roleId", 0).put("role", "角色")
                .put("remark", "早点起").put("free", 10).put("freestatus", 1).put("callsex", callsex);
        return post("/wake/alarm/saveAlarm", in).getJSONObject("resultData").getInt("aid");
    }

    /** Saves a new alarm through the form (now, every day, unless h or days are given); returns its id. */
    protected int addAlarm(Menu_Activity menu, int h, int... days) throws Exception {
        final AddAlarmClock_Activity add = Robolectric.buildActivity(AddAlarmClock_Activity.class,
                new Intent(menu, AddAlarmClock_Activity.class)).setup().get();
        if (h >= 0) pickTime(add, h, 0);
        if (days.length > 0 || h >= 0) pickRepeat(add, days);
        click(add, R.id.save_AlarmClock);
        waitFor("saved", new Callable<Boolean>() {
            public Boolean call() {
                return add.isFinishing();
            }
        });
        JSONArray alarms = serverAlarms();
        return alarms.getJSONObject(alarms.length() - 1).getInt("id");
    }

    protected static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("dialog", dialog);
        return dialog;
    }

    /** Sets the time in AddAlarmClock_Activity's picker dialog, as a person does. */
    protected static void pickTime(AddAlarmClock_Activity add, int h, int m) {
        click(add, R.id.displayTime);
        AlertDialog picker = dialog();
        ((TimePicker) picker.findViewById(R.id.setClock_addAlarmClock)).setCurrentHour(h);
        ((TimePicker) picker.findViewById(R.id.setClock_addAlarmClock)).setCurrentMinute(m);
        picker.findViewById(R.id.finishSetTime).performClick();
    }

    /** Ticks exactly these weekdays (1 = Monday) in the repeat dialog and confirms. */
    protected static void pickRepeat(AddAlarmClock_Activity add, int... days) {
        click(add, R.id.setRepeat_LinearLayout_addAlarmClock);
        AlertDialog repeat = dialog();
        int[] boxes = {R.id.Monday_RadioButton_SetRepeat, R.id.Tuesday_RadioButton_SetRepeat,
                R.id.Wednesday_RadioButton_SetRepeat, R.id.Thursday_RadioButton_SetRepeat,
                R.id.Friday_RadioButton_SetRepeat, R.id.Saturday_RadioButton_SetRepeat, R.id.Sunday_RadioButton_SetRepeat};
        for (int i = 0; i < 7; i++) {
            CheckBox box = (CheckBox) repeat.findViewById(boxes[i]);
            boolean wanted = false;
            for (int d : days) wanted |= d == i + 1;
            if (box.isChecked() != wanted) box.performClick();
        }
        repeat.findViewById(R.id.OK_setReapetCustom).performClick();
    }

    /** A finger scrolling the list to its top, then pulling it down far enough to refresh, and letting go. */
    protected static void pullDown(ListView list) {
        for (int i = 0; i < 20 && list.getChildCount() > 0 && (list.getFirstVisiblePosition() > 0 || list.getChildAt(0).getTop() < 0); i++) {
            list.scrollListBy(-list.getHeight() / 2);
            idle(20);
        }
        drag(list, 10, 300);
    }

    /** A finger scrolling the list to its end, then pushing it up. */
    protected static void pullUp(ListView list) {
        for (int i = 0; i < 20 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
            list.scrollListBy(list.getHeight() / 2);
            idle(20);
        }
        drag(list, list.getHeight() - 20, list.getHeight() - 120);
    }

    private static void drag(ListView list, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, fromY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, toY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, toY, 0));
        idle(50);
    }
}
