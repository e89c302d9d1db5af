/*
 * Schedules and cancels one wake-up alarm that opens an activity. The constructor wraps the
 * caller's Intent in a PendingIntent; creatAlarmClock and creatDelayedAlarmClock compute the next
 * trigger from the current local time, a target hour and minute and a comma-separated weekday list
 * (1 = Monday through 7 = Sunday), then hand it to AlarmManager, and cancelAlarmClock removes it.
 * The list is expected in ascending order, since its first and last entries are used as the
 * earliest and latest day. Each new schedule replaces an earlier alarm on the same PendingIntent,
 * and overtime is the shared step that lands a calendar on the target time one day later.
 */
package com.galvevia.alarmclock.tools;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class MyAlarmManager {
    private PendingIntent mPendingIntent;
    private AlarmManager mAlarmManager;
    private final String TAG = "MyAlarmManager";

    public MyAlarmManager(Context mContext, int flag, Intent mIntent) {
        // flag is the request code; FLAG_UPDATE_CURRENT keeps one PendingIntent per code and
        // intent and swaps in the new extras, which is what lets cancelAlarmClock match it later.
        mPendingIntent = PendingIntent.getActivity(mContext, flag, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Returns the current date and time plus the requested hour and minute as log text, not the
     * trigger time; the month in it is Calendar's zero-based value.
     */
    public String creatAlarmClock(int h, int m, String repeat) {

        Calendar mCalendar = Calendar.getInstance();
        mCalendar.setTimeZone(TimeZone.getDefault());

        int mCalendar_year_old = mCalendar.get(Calendar.YEAR);
        int mCalendar_month_old = mCalendar.get(Calendar.MONTH);
        int mCalendar_day_old = mCalendar.get(Calendar.DAY_OF_MONTH);
        int mCalendar_hour_old = mCalendar.get(Calendar.HOUR_OF_DAY);
        int mCalendar_minute_old = mCalendar.get(Calendar.MINUTE);
        int mCalendar_addDay = 0;
        Log.i(TAG, "repeat: " + repeat);
        // An empty repeat means a one-shot alarm today if the time is still ahead, otherwise
        // tomorrow. Example: at 22:40 for 07:15, overtime adds 7-22+24 = 9 hours and -25 minutes,
        // giving 07:15 the next day.
        if (repeat.length() < 1) {
            if (mCalendar_hour_old == h && m > mCalendar_minute_old) {
                mCalendar.add(Calendar.MINUTE, m - mCalendar_minute_old);
            } else if (h > mCalendar_hour_old) {
                mCalendar.add(Calendar.HOUR_OF_DAY, h - mCalendar_hour_old);
                mCalendar.add(Calendar.MINUTE, m - mCalendar_minute_old);
            } else {
                overtime(h, m, mCalendar, mCalendar_hour_old, mCalendar_minute_old);
            }

        } else {
            String[] repeatData = repeat.split(",");
            Log.i(TAG, "DAY_OF_WEEK: " + mCalendar.get(Calendar.DAY_OF_WEEK));
            // Calendar counts Sunday as 1 and Saturday as 7; subtracting one and mapping 0 to 7
            // gives Monday = 1 through Sunday = 7, the numbering used in repeat.
            int correctDayOfWeek = mCalendar.get(Calendar.DAY_OF_WEEK) - 1;
            if (correctDayOfWeek == 0) {
                correctDayOfWeek = 7;
            }

            // The last entry is taken as the latest weekday; an entry that is not a number throws
            // NumberFormatException.
            int userMaxDAY_OF_WEEK = Integer.parseInt(repeatData[repeatData.length - 1].trim());
            Log.i(TAG, "当前时间: year:" + mCalendar_year_old + "\tmonth:" + mCalendar_month_old + "\tday:" + mCalendar_day_old
                    + "\thour" + mCalendar_hour_old + "\tminute" + mCalendar_minute_old);
            // Resets the seconds to zero so the alarm fires at the start of the minute.
            mCalendar.set(mCalendar_year_old, mCalendar_month_old, mCalendar_day_old, mCalendar_hour_old, mCalendar_minute_old, 0);
            Log.i(TAG, "correctDayOfWeek: " + correctDayOfWeek + "\tuserMaxDAY_OF_WEEK:" + userMaxDAY_OF_WEEK);
            // Today is the last listed weekday: fire today if the time is still ahead, otherwise
            // move to the first listed day of next week.
            if (correctDayOfWeek == userMaxDAY_OF_WEEK) {
                if (h > mCalendar_hour_old) {
                    mCalendar.add(Calendar.HOUR_OF_DAY, h - mCalendar_hour_old);
                    mCalendar.add(Calendar.MINUTE, m - mCalendar_minute_old);
                } else if (h == mCalendar_hour_old) {
                    if (m > mCalendar_minute_old) {
                        mCalendar.add(Calendar.MINUTE, m - mCalendar_minute_old);
                    } else {
                        // One day fewer than the gap because overtime adds 24 hours. Example:
                        // Friday (5), repeat "1,3,5", time passed: 1+7-5-1 = 2 days plus
                        // overtime's day lands on Monday.
                        mCalendar_addDay = Integer.parseInt(repeatData[0]) + 7 - correctDayOfWeek - 1;
                        mCalendar.add(Calendar.DAY_OF_YEAR, mCalendar_addDay);
                        overtime(h, m, mCalendar, mCalendar_hour_old, mCalendar_minute_old);
                    }
                } else {
                    mCalendar_addDay = Integer.parseInt(repeatData[0]) + 7 - correctDayOfWeek - 1;
                    mCalendar.add(Calendar.DAY_OF_YEAR, mCalendar_addDay);
                    overtime(h, m, mCalendar, mCalendar_hour_old, mCalendar_minute_old);
                }
            } else if (correctDayOfWeek <= userMaxDAY_OF_WEEK) {
                // Today counts while the time is still ahead; otherwise only weekdays after today,
                // one day short because overtime adds 24 hours. The first one found sets the offset.
                boolean ahead = h > mCalendar_hour_old || (h == mCalendar_hour_old && m > mCalendar_minute_old);
                for (String aRepeatData : repeatData) {
                    int day = Integer.parseInt(aRepeatData.trim());
                    // Example: Tuesday (2) at 10:00 for 08:00 with "1,3,5" is not ahead, so day 3
                    // gives 3-2-1 = 0 days and overtime's 22 hours land on Wednesday 08:00.
                    if (correctDayOfWeek < day || (ahead && correctDayOfWeek == day)) {
                        mCalendar_addDay = day - correctDayOfWeek - (ahead ? 0 : 1);
                        break;
                    }
                }
                mCalendar.add(Calendar.DAY_OF_YEAR, mCalendar_addDay);
                if (h > mCalendar_hour_old) {
                    mCalendar.add(Calendar.HOUR_OF_DAY, h - mCalendar_hour_old);
                    mCalendar.add(Calendar.MINUTE, m - mCalendar_minute_old);
                } else if (h == mCalendar_hour_old && m > mCalendar_minute_old) {
                    mCalendar.add(Calendar.MINUTE, m - mCalendar_minute_old);
                } else {
                    overtime(h, m, mCalendar, mCalendar_hour_old, mCalendar_minute_old);
                }
            } else {
                // Today is past the last listed weekday, e.g. Saturday (6) with "1,3,5": 1+7-6-1 =
                // 1 day plus overtime's day reaches Monday.
                mCalendar_addDay = Integer.parseInt(repeatData[0]) + 7 - correctDayOfWeek - 1;
                mCalendar.add(Calendar.DAY_OF_YEAR, mCalendar_addDay);
                overtime(h, m, mCalendar, mCalendar_hour_old, mCalendar_minute_old);
            }
        }

        Log.i(TAG, "mCalendar_addDay: " + mCalendar_addDay);
        // From KitKat on, set may be deferred by the system, so setExact keeps the exact trigger
        // time; RTC_WAKEUP wakes the device when it fires.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mAlarmManager.setExact(AlarmManager.RTC_WAKEUP, mCalendar.getTimeInMillis(), mPendingIntent);
        } else {
            mAlarmManager.set(AlarmManager.RTC_WAKEUP,mCalendar.getTimeInMillis(),mPendingIntent);
        }
        Log.i(TAG, "creatAlarmClock: mCalendar.getTimeInMillis():" + mCalendar.getTimeInMillis());
        Log.i(TAG, "creatAlarmClock: getTimeZone" + mCalendar.getTimeZone().getDisplayName());
        Date date=new Date(mCalendar.getTimeInMillis());
        // Only formats the trigger time for the log.
        SimpleDateFormat formatter    =   new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss",Locale.CHINA);
        String timestring = formatter.format(date);
        Log.i(TAG, "creatAlarmClock: timestring:" + timestring);
        return "year:" + mCalendar_year_old + "\tmonth:" + mCalendar_month_old + "\tday:" + mCalendar_day_old
                + "\thour" + mCalendar_hour_old + "\tminute" + mCalendar_minute_old + "\t" +
                "displayHour:" + h + "\tdisplayMinute:" + m;

    }

    /**
     * Schedules the next listed weekday strictly after today, never today itself, at the target
     * time; repeat must name at least one weekday, since an empty string makes parseInt throw.
     */
    public String creatDelayedAlarmClock(int h, int m, String repeat) {

        Calendar mCalendar = Calendar.getInstance();

        int mCalendar_year_old = mCalendar.get(Calendar.YEAR);
        int mCalendar_month_old = mCalendar.get(Calendar.MONTH);
        int mCalendar_day_old = mCalendar.get(Calendar.DAY_OF_MONTH);
        int mCalendar_hour_old = mCalendar.get(Calendar.HOUR_OF_DAY);
        int mCalendar_minute_old = mCalendar.get(Calendar.MINUTE);
        int mCalendar_addDay = 0;
        Log.i(TAG, "repeat: " + repeat);
        String[] repeatData = repeat.split(",");
        Log.i(TAG, "当前时间: year:" + mCalendar_year_old + "\tmonth:" + mCalendar_month_old + "\tday:" + mCalendar_day_old
                + "\thour" + mCalendar_hour_old + "\tminute" + mCalendar_minute_old);
        Log.i(TAG, "DAY_OF_WEEK: " + mCalendar.get(Calendar.DAY_OF_WEEK));
        int correctDayOfWeek = mCalendar.get(Calendar.DAY_OF_WEEK) - 1;
        if (correctDayOfWeek == 0) {
            correctDayOfWeek = 7;
        }
        int userMaxDAY_OF_WEEK = Integer.parseInt(repeatData[repeatData.length - 1].trim());

        // Clears the seconds before hour and minute are set below.
        mCalendar.set(mCalendar_year_old, mCalendar_month_old, mCalendar_day_old, mCalendar_hour_old, mCalendar_minute_old, 0);
        Log.i(TAG, "correctDayOfWeek: " + correctDayOfWeek + "\tuserMaxDAY_OF_WEEK:" + userMaxDAY_OF_WEEK);

        // On or after the last listed weekday, jump to the first listed weekday next week.
        // Example: today 5, repeat "1,3,5" → 1+7-5 = 3 days.
        if (correctDayOfWeek >= userMaxDAY_OF_WEEK) {
            mCalendar_addDay = Integer.parseInt(repeatData[0]) + 7 - correctDayOfWeek;
        }
        // The first listed day greater than today sets the offset, e.g. Tuesday (2) with "1,3,5"
        // gives 3-2 = 1 day.
        if (correctDayOfWeek < userMaxDAY_OF_WEEK) {
            for (String aRepeatData : repeatData) {
                if (correctDayOfWeek < Integer.parseInt(aRepeatData.trim())) {
                    mCalendar_addDay = Integer.parseInt(aRepeatData.trim()) - correctDayOfWeek;
                    break;
                }
            }
        }

        // Hour and minute are set directly on today's date before the day offset is added, so no
        // overtime step is needed here.
        mCalendar.set(Calendar.HOUR_OF_DAY, h);
        mCalendar.set(Calendar.MINUTE, m);

        mCalendar.add(Calendar.DAY_OF_YEAR, mCalendar_addDay);
        Log.i(TAG, "mCalendar_addDay: " + mCalendar_addDay);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mAlarmManager.setExact(AlarmManager.RTC_WAKEUP, mCalendar.getTimeInMillis(), mPendingIntent);
        } else {
            mAlarmManager.set(AlarmManager.RTC_WAKEUP, mCalendar.getTimeInMillis(), mPendingIntent);
        }

        return "year:" + mCalendar_year_old + "\tmonth:" + mCalendar_month_old + "\tday:" + mCalendar_day_old
                + "\thour" + mCalendar_hour_old + "\tminute" + mCalendar_minute_old + "\t" +
                "displayHour:" + h + "\tdisplayMinute:" + m;

    }

    private void overtime(int h, int m, Calendar mCalendar, int mCalendar_hour_old, int mCalendar_minute_old) {
        // Moves forward a full day plus the hour and minute gap, which may be negative: from 10:30
        // to 08:15 it adds 22 hours and -15 minutes, reaching 08:15 the next day.
        int add = h - mCalendar_hour_old + 24;
        mCalendar.add(Calendar.HOUR_OF_DAY, add);
        mCalendar.add(Calendar.MINUTE, m - mCalendar_minute_old);
    }

    public void cancelAlarmClock() {
        // Cancel matches on the same request code and an equal Intent as used in the constructor.
        if (mAlarmManager != null && mPendingIntent != null) {
            mAlarmManager.cancel(mPendingIntent);
            Log.i(TAG, "cancelAlarmClock: 成功取消闹钟：");
        }
    }
}
