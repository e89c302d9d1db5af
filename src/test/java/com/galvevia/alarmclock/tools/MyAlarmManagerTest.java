/*
 * Calls MyAlarmManager directly and checks, to the minute, the next alarm it hands to the shadow
 * AlarmManager. Each test first moves the default time zone to a fixed GMT offset, so the weekday
 * and hour leave room for the cases it builds. The default zone is restored after every test.
 * Weekdays run from Monday = 1 to Sunday = 7, and at() turns a day offset and time of day into the
 * expected minute.
 */
package com.galvevia.alarmclock.tools;

import static org.junit.Assert.assertEquals;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MyAlarmManagerTest {
    /**
     * Captured when the test instance is built, before nowInZoneWhere changes the default.
     */
    private final TimeZone saved = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(saved);
    }

    /** Picks a zone where it is now between 02:00 and 21:59 on a weekday (Monday = 1) that fits. */
    private Calendar nowInZoneWhere(boolean mondayOk, boolean sundayOk) {
        // Tries whole-hour zones from GMT-23:00 to GMT+23:00; for example, -5 formats as
        // "GMT-05:00". Fixed offsets have no daylight saving, so adding days in at() never shifts
        // the hour.
        for (int offset = -23; offset <= 23; offset++) {
            TimeZone zone = TimeZone.getTimeZone(String.format("GMT%+03d:00", offset));
            Calendar now = Calendar.getInstance(zone);
            // Maps Calendar's Sunday = 1 to Saturday = 7 onto Monday = 1 to Sunday = 7. Sunday
            // gives (1 + 5) % 7 + 1 = 7, and Monday gives (2 + 5) % 7 + 1 = 1.
            int day = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
            int hour = now.get(Calendar.HOUR_OF_DAY);
            // Hours 2 to 21 keep hour - 1 and hour + 2 on the same day. Excluding Sunday keeps
            // today + 1 at 7 or below, and excluding Monday makes Monday always later in the week.
            if (hour >= 2 && hour <= 21 && (mondayOk || day != 1) && (sundayOk || day != 7)) {
                TimeZone.setDefault(zone);
                return now;
            }
        }
        throw new AssertionError("no zone fits");
    }

    private static int weekday(Calendar c) {
        return (c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
    }

    private long scheduledMinute(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Dividing by 60000 compares whole minutes, so seconds and milliseconds do not matter.
        return Shadows.shadowOf(am).getNextScheduledAlarm().triggerAtTime / 60000;
    }

    private MyAlarmManager manager(Context context) {
        Intent ring = new Intent().setClassName(context,
                "com.galvevia.alarmclock.activity.community.SystemAlarmClockActivity");
        return new MyAlarmManager(context, 7, ring);
    }

    private static long at(Calendar now, int addDays, int h, int m) {
        // Works on a clone so that now stays unchanged between calls.
        Calendar c = (Calendar) now.clone();
        c.add(Calendar.DAY_OF_YEAR, addDays);
        c.set(Calendar.HOUR_OF_DAY, h);
        c.set(Calendar.MINUTE, m);
        c.set(Calendar.SECOND, 0);
        return c.getTimeInMillis() / 60000;
    }

    @Test
    public void repeatingAlarmGoesToTheNextListedDayAtItsTime() {
        Context context = RuntimeEnvironment.getApplication();
        Calendar now = nowInZoneWhere(true, false);
        int today = weekday(now);
        int hour = now.get(Calendar.HOUR_OF_DAY);

        // Tomorrow is listed and the time is still ahead today: tomorrow, not today.
        manager(context).creatAlarmClock(hour + 1, 0, String.valueOf(today + 1));
        assertEquals(at(now, 1, hour + 1, 0), scheduledMinute(context));

        // Today is listed and the time is still ahead: today.
        manager(context).creatAlarmClock(hour + 1, 0, today + ",7");
        // Sunday (7) is also listed, but today, which is never Sunday here, comes first because
        // its time is still ahead.
        assertEquals(at(now, 0, hour + 1, 0), scheduledMinute(context));

        // The time has passed today: the next listed day.
        manager(context).creatAlarmClock(hour - 1, 0, today + "," + (today + 1));
        assertEquals(at(now, 1, hour - 1, 0), scheduledMinute(context));
    }

    @Test
    public void delayedAlarmAfterTheLastListedDayWrapsToNextWeek() {
        Context context = RuntimeEnvironment.getApplication();
        Calendar now = nowInZoneWhere(false, true);
        int today = weekday(now);
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);

        manager(context).creatDelayedAlarmClock(hour, minute, "1");
        // Today is 2 to 7 here, so Monday lies 1 + 7 - today days ahead; from a Wednesday (3),
        // that is 5 days.
        assertEquals(at(now, 1 + 7 - today, hour, minute), scheduledMinute(context));
    }

    @Test
    public void delayedAlarmLandsAtItsTimeOfDayOnTheNextListedDay() {
        Context context = RuntimeEnvironment.getApplication();
        Calendar now = nowInZoneWhere(true, false);
        String tomorrow = String.valueOf(weekday(now) + 1);
        int hour = now.get(Calendar.HOUR_OF_DAY);

        manager(context).creatDelayedAlarmClock(hour + 2, 30, tomorrow);
        assertEquals(at(now, 1, hour + 2, 30), scheduledMinute(context));

        // Both times land tomorrow, whether or not they are still ahead today, because tomorrow is
        // the only listed day.
        manager(context).creatDelayedAlarmClock(hour - 1, 30, tomorrow);
        assertEquals(at(now, 1, hour - 1, 30), scheduledMinute(context));
    }

    @Test
    public void cancelRemovesTheAlarm() {
        Context context = RuntimeEnvironment.getApplication();
        nowInZoneWhere(true, true);
        MyAlarmManager alarm = manager(context);
        alarm.creatAlarmClock(23, 59, "1,3,5");
        alarm.cancelAlarmClock();
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        assertEquals(null, Shadows.shadowOf(am).getNextScheduledAlarm());
    }
}
