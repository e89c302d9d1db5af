/*
 * Robolectric tests of AddAlarmClock_Activity, run through the helpers in ClockTestBase. Each test
 * fills in or opens the form, saves it, and then reads back three results: the alarm JSON the test
 * server holds, the scheduled alarm, and the "userinfo" preferences, whose keys start with the
 * alarm id. The failure paths are reached in two ways. One points Data.serverIP at an unreachable
 * loopback port. The other stores a user_id the server does not know.
 */
package com.galvevia.alarmclock.activity.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.Menu_Activity;
import com.galvevia.alarmclock.bean.Data;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Calendar;
import java.util.concurrent.Callable;

/** Setting an alarm: new from the menu's middle popup, the back dialog, and editing a listed one. */
public class AddAlarmClockTest extends ClockTestBase {

    private static String text(AddAlarmClock_Activity add, int id) {
        return ((TextView) add.findViewById(id)).getText().toString();
    }

    /** Job 3: the form saved, its ring downloaded, its preferences written and the alarm set for today. */
    @Test
    public void addFromMenuSavesAndSchedules() throws Exception {
        Menu_Activity menu = start("13500000001");
        click(menu, R.id.menu_middle);
        idle(1200);
        popup(R.id.menuMiddle_ImageView_setAlarmClock).performClick();
        AddAlarmClock_Activity add = next(menu, AddAlarmClock_Activity.class);

        // One hour ahead of now, so the alarm falls later today and is scheduled at day offset 0.
        int hour = now.get(Calendar.HOUR_OF_DAY) + 1;
        pickTime(add, hour, 5);
        assertEquals(String.format("%02d:05", hour), text(add, R.id.displayTime));
        // Days are shown and saved in ascending order. For example, weekday(0) = 5 and weekday(1)
        // = 2 give first = 2 and second = 5, so the label reads "周二, 周五" and the saved value is
        // "2, 5".
        int first = Math.min(weekday(0), weekday(1)), second = Math.max(weekday(0), weekday(1));
        pickRepeat(add, weekday(0), weekday(1));
        // Day n has its name at index n - 1, so 1 is 周一 and 7 is 周日.
        String[] names = {"周一", "周二", "周三", "周四", "周五", "周六", "周日"};
        assertEquals(names[first - 1] + ", " + names[second - 1], text(add, R.id.setRepeat_TextView_addAlarmClock));
        click(add, R.id.male_addAlarmClock);
        click(add, R.id.tipSwitch_addAlarmClock);
        type(add, R.id.giveTips_addAlarmClock, "20");
        type(add, R.id.remark_addAlarmClock, "早点起");
        click(add, R.id.save_AlarmClock);
        waitToast("保存闹钟成功！");
        waitFor("form closed", add::isFinishing);

        JSONObject saved = serverAlarms().getJSONObject(0);
        final int aid = saved.getInt("id");
        assertEquals(first + ", " + second, saved.getString("repeats"));
        assertEquals(String.format("%02d:05", hour), saved.getString("waketime"));
        // The checked male option is saved as callsex 1. The tip switch turned on is saved as
        // freestatus 1, with the tip amount 20 in free.
        assertEquals(1, saved.getInt("callsex"));
        assertEquals(1, saved.getInt("freestatus"));
        assertEquals(20, saved.getInt("free"));
        assertEquals("早点起", saved.getString("remark"));

        // triggerAtTime is in milliseconds, so dividing by 60000 gives whole minutes to compare
        // with today's hour:05.
        assertEquals(minuteAt(0, hour, 5), waitScheduled(aid).triggerAtTime / 60000);
        SharedPreferences prefs = menu.getSharedPreferences("userinfo", 0);
        // Keys are the alarm id followed by a field name. For alarm 7 they are "7repeat",
        // "7displayHour" and so on.
        assertEquals(first + ", " + second, prefs.getString(aid + "repeat", null));
        assertEquals(hour, prefs.getInt(aid + "displayHour", -1));
        assertEquals(5, prefs.getInt(aid + "displayMinute", -1));
        assertEquals(1, prefs.getInt(aid + "type", -1));
        // The ring has been downloaded to a non-empty local file.
        assertTrue(new File(prefs.getString(aid + "saveFilePath", "")).length() > 0);
    }

    /** Job 3: the back button asks; "放弃" leaves without saving, "保存" saves. */
    @Test
    public void backDialogDiscardsOrSaves() throws Exception {
        Menu_Activity menu = start("13500000002");
        // An explicit intent with no extras opens an empty form for a new alarm.
        AddAlarmClock_Activity add = Robolectric.buildActivity(AddAlarmClock_Activity.class,
                new Intent(menu, AddAlarmClock_Activity.class)).setup().get();
        click(add, R.id.return_AlarmClock);
        assertEquals("是否保存闹钟？", shadowOf(dialog()).getTitle().toString());
        // The positive button is "放弃": the form closes and the server keeps no alarm.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(add.isFinishing());
        assertEquals(0, serverAlarms().length());

        add = Robolectric.buildActivity(AddAlarmClock_Activity.class,
                new Intent(menu, AddAlarmClock_Activity.class)).setup().get();
        click(add, R.id.return_AlarmClock);
        // The negative button is "保存", which saves the untouched form.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitToast("保存闹钟成功！");
        assertEquals(1, serverAlarms().length());
        // An untouched form repeats every day, saved as "1,2,3,4,5,6,7" with no spaces, unlike the
        // ", " of picked days.
        assertEquals("1,2,3,4,5,6,7", serverAlarms().getJSONObject(0).getString("repeats"));
    }

    /** Job 4: a row tap opens the form filled in; the change is saved under the same id. */
    @Test
    public void editListedAlarmKeepsItsId() throws Exception {
        final int aid = saveAlarm(user("13500000003"), "1,3,5", "07:30", 1);
        final Menu_Activity menu = login("13500000003");
        waitFor("row shown", new Callable<Boolean>() {
            public Boolean call() {
                ListView list = (ListView) menu.findViewById(R.id.listView_alarmClock);
                // Three items means the one alarm row sits between the list's item at position 0
                // and its footer.
                return list != null && list.getCount() == 3;
            }
        });
        ListView list = (ListView) menu.findViewById(R.id.listView_alarmClock);
        idle(100);
        // Position 1 is the alarm row.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        AddAlarmClock_Activity edit = next(menu, AddAlarmClock_Activity.class);
        assertEquals("07:30", text(edit, R.id.displayTime));
        // When the form opens for editing, the days are joined by "," without a space.
        assertEquals("周一,周三,周五", text(edit, R.id.setRepeat_TextView_addAlarmClock));
        assertTrue(((CompoundButton) edit.findViewById(R.id.male_addAlarmClock)).isChecked());
        assertTrue(((CompoundButton) edit.findViewById(R.id.tipSwitch_addAlarmClock)).isChecked());
        // The tip amount and remark come from what saveAlarm stored on the server.
        assertEquals("10", text(edit, R.id.giveTips_addAlarmClock));
        assertEquals("早点起", text(edit, R.id.remark_addAlarmClock));

        pickTime(edit, 8, 45);
        click(edit, R.id.save_AlarmClock);
        waitToast("保存闹钟成功！");
        // Still a single alarm on the server, so editing updated it rather than adding another.
        assertEquals(1, serverAlarms().length());
        JSONObject saved = serverAlarms().getJSONObject(0);
        assertEquals(aid, saved.getInt("id"));
        assertEquals("08:45", saved.getString("waketime"));
        assertEquals("1,3,5", saved.getString("repeats"));
        assertEquals(1, saved.getInt("callsex"));
        waitScheduled(aid);
        // The preference under the same id now holds the new hour, 8.
        assertEquals(8, menu.getSharedPreferences("userinfo", 0).getInt(aid + "displayHour", -1));
    }

    /** A save that cannot reach the server says it failed and leaves the form usable. */
    @Test
    public void failedSaveIsReported() throws Exception {
        Menu_Activity menu = start("13500000004");
        AddAlarmClock_Activity add = Robolectric.buildActivity(AddAlarmClock_Activity.class,
                new Intent(menu, AddAlarmClock_Activity.class)).setup().get();
        // Nothing listens on loopback port 1, so the save request cannot connect.
        Data.serverIP = "http://127.0.0.1:1";
        click(add, R.id.save_AlarmClock);
        waitToast("保存闹钟失败！");
        // Both the progress dialog and the form stay usable: the dialog is closed and the form is
        // not finishing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(add.isFinishing());
    }

    /** A save the server refuses shows its reason and closes the progress dialog. */
    @Test
    public void refusedSaveIsReported() throws Exception {
        Menu_Activity menu = start("13500000005");
        // Storing a user_id 1000 away from the logged-in user's makes the server refuse the save,
        // and its reason "用户不存在" comes back as the toast.
        menu.getSharedPreferences("userinfo", 0).edit().putInt("user_id", me + 1000).commit();
        AddAlarmClock_Activity add = Robolectric.buildActivity(AddAlarmClock_Activity.class,
                new Intent(menu, AddAlarmClock_Activity.class)).setup().get();
        click(add, R.id.save_AlarmClock);
        waitToast("用户不存在");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
