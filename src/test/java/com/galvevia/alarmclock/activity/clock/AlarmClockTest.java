package com.galvevia.alarmclock.activity.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.galvevia.alarmclock.CrashApplication;
import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.LoginActivity;
import com.galvevia.alarmclock.activity.Menu_Activity;
import com.galvevia.alarmclock.bean.Clock;
import com.galvevia.alarmclock.bean.Data;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

/** The alarm tab of the menu: the list, its paging, the banners and each row's switch and delete. */
public class AlarmClockTest extends ClockTestBase {

    /** The alarm list, once the menu's pager has laid out its tabs. */
    private static ListView list(final Menu_Activity menu) {
        waitFor("alarm tab laid out", new Callable<Boolean>() {
            public Boolean call() {
                return menu.findViewById(R.id.listView_alarmClock) != null;
            }
        });
        return (ListView) menu.findViewById(R.id.listView_alarmClock);
    }

    /** The row of list position 1 as laid out on screen. */
    private static View firstRow(ListView list) {
        idle(100);
        return list.getChildAt(1 - list.getFirstVisiblePosition());
    }

    /** Job 1: the list by pages of ten, pull up for more, "no more", pull down to reload. */
    @Test
    public void listsAlarmsPageByPage() throws Exception {
        int uid = user("13600000001");
        saveAlarm(uid, "1,3,5", "07:30", 2);
        saveAlarm(uid, "1,2,3,4,5,6,7", "08:00", 2);
        saveAlarm(uid, "", "09:15", 2);
        for (int i = 0; i < 8; i++) saveAlarm(uid, "6", "10:0" + i, 2);
        ListView list = list(login("13600000001"));
        waitRows(list, 10);
        View row = firstRow(list);
        assertEquals("07:30", text(row, R.id.time_TextView_listViewAlarmClock));
        assertEquals("周一,周三,周五", text(row, R.id.repeat_TextView_listViewAlarmClock));
        assertEquals("每天", ((Clock) list.getItemAtPosition(2)).getRepeats());
        assertEquals("仅响一次", ((Clock) list.getItemAtPosition(3)).getRepeats());

        pullUp(list);
        waitRows(list, 11);
        pullUp(list);
        waitToast("没有更多数据了");
        assertEquals(11, rows(list));

        saveAlarm(uid, "7", "11:00", 2);
        pullDown(list);
        waitFor("reloaded from page 1", new Callable<Boolean>() {
            public Boolean call() {
                // Rows first: until the reload arrives the list is empty and position 1 is the footer.
                return rows(list) == 10
                        && "07:30".equals(((Clock) list.getItemAtPosition(1)).getWaketime());
            }
        });
    }

    /** Jobs 1 and 2 logged out: banners from getbanners, cached in preferences; a pull asks to log in. */
    @Test
    public void guestSeesBannersAndIsAskedToLogIn() {
        final Menu_Activity menu = Robolectric.buildActivity(Menu_Activity.class).setup().get();
        final SharedPreferences prefs = menu.getSharedPreferences("userinfo", 0);
        waitFor("banners cached and shown", new Callable<Boolean>() {
            public Boolean call() {
                return "banner2--bannerVersion1".equals(prefs.getString("banner2", null))
                        && ((ImageView) menu.findViewById(R.id.banner02)).getDrawable() != null;
            }
        });
        assertTrue(prefs.getString("banner2imgUrl", "").endsWith("banner2.png"));
        pullDown(list(menu));
        assertEquals("你尚未登录", shadowOf(dialog()).getTitle().toString());
        assertEquals(0, rows(list(menu)));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    /** Jobs 1 and 2 logged in: "no alarms yet", banners of getAlarms cached, the carousel advancing. */
    @Test
    public void newUserSeesNoAlarmsAndTurningBanners() throws Exception {
        final Menu_Activity menu = start("13600000002");
        waitToast("您尚未创建闹钟");
        final SharedPreferences prefs = menu.getSharedPreferences("userinfo", 0);
        waitFor("banners cached and shown", new Callable<Boolean>() {
            public Boolean call() {
                return "1".equals(prefs.getString("bannerVersion", null))
                        && ((ImageView) menu.findViewById(R.id.banner03)).getDrawable() != null;
            }
        });
        assertEquals("banner3--bannerVersion1", prefs.getString("banner3", null));
        final AlarmClock_ViewPager banners = (AlarmClock_ViewPager) menu.findViewById(R.id.viewPager_alarmClock);
        final int shown = banners.getCurrentItem();
        assertTrue(shown >= 1 && shown <= 3);
        waitFor("carousel advanced", new Callable<Boolean>() {
            public Boolean call() {
                return banners.getCurrentItem() == shown % 3 + 1;
            }
        });
    }

    /** Jobs 5 and 6: a row's switch turns the alarm off and on again; a long press deletes it. */
    @Test
    public void switchOffOnThenDelete() throws Exception {
        final int aid = saveAlarm(user("13600000003"), "1,2,3,4,5,6,7", "07:30", 2);
        Menu_Activity menu = login("13600000003");
        final ListView list = list(menu);
        waitRows(list, 1);

        firstRow(list).findViewById(R.id.Switch_listViewAlarmClock).performClick();
        waitToast("成功关闭闹钟");
        assertEquals(0, serverAlarms().getJSONObject(0).getInt("status"));
        assertNull(scheduled(aid));

        firstRow(list).findViewById(R.id.Switch_listViewAlarmClock).performClick();
        int day = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) < 450 ? 0 : 1;
        assertEquals(minuteAt(day, 7, 30), waitScheduled(aid).triggerAtTime / 60000);
        assertEquals(1, serverAlarms().getJSONObject(0).getInt("status"));
        final SharedPreferences prefs = menu.getSharedPreferences("userinfo", 0);
        assertEquals("1,2,3,4,5,6,7", prefs.getString(aid + "repeat", null));
        waitFor("ring downloaded", new Callable<Boolean>() {
            public Boolean call() {
                String path = prefs.getString(aid + "saveFilePath", null);
                return path != null && new File(path).length() > 0;
            }
        });

        firstRow(list).performLongClick();
        AlertDialog ask = dialog();
        assertEquals("是否删除闹钟？", shadowOf(ask).getTitle().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitToast("删除闹钟成功");
        waitRows(list, 0);
        assertNull(scheduled(aid));
        assertEquals(0, serverAlarms().length());
    }

    /** A switch whose request fails says so, and the switches still answer afterwards. */
    @Test
    public void failedSwitchIsReportedAndFreesTheSwitches() throws Exception {
        saveAlarm(user("13600000004"), "1", "07:30", 2);
        ListView list = list(login("13600000004"));
        waitRows(list, 1);
        String serverIP = Data.serverIP;
        Data.serverIP = "http://127.0.0.1:1";
        firstRow(list).findViewById(R.id.Switch_listViewAlarmClock).performClick();
        waitToast("数据传输异常");
        Data.serverIP = serverIP;
        firstRow(list).findViewById(R.id.Switch_listViewAlarmClock).performClick();
        waitToast("成功关闭闹钟");
    }

    /** A failed load ends the pull, and the next pull asks for the same page again. */
    @Test
    public void failedLoadEndsThePullAndKeepsThePage() throws Exception {
        int uid = user("13600000005");
        for (int i = 0; i < 11; i++) saveAlarm(uid, "6", "10:" + (10 + i), 2);
        ListView list = list(login("13600000005"));
        waitRows(list, 10);
        String serverIP = Data.serverIP;
        Data.serverIP = "http://127.0.0.1:1";
        pullUp(list);
        waitToast("无法获得闹钟数据");
        Data.serverIP = serverIP;
        pullUp(list);
        waitRows(list, 11);
    }

    /** A row tapped while a delete is being answered still opens its own alarm; then the row goes. */
    @Test
    public void rowsStayUntilTheDeleteIsShown() throws Exception {
        int uid = user("13600000006");
        saveAlarm(uid, "1", "07:30", 2);
        saveAlarm(uid, "2", "08:30", 2);
        final ListView list = list(login("13600000006"));
        waitRows(list, 2);
        waitPoolIdle("pool idle");
        final ThreadPoolExecutor pool = (ThreadPoolExecutor) CrashApplication.imageManager.threadPool;
        firstRow(list).performLongClick();
        synchronized (server) {     // the server answers once the main thread has stopped running
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor("delete confirmed", new Callable<Boolean>() {
                public Boolean call() {
                    return !dialog().isShowing();
                }
            });
        }
        // The answer arrives while the main thread is busy: the shown rows stay as they are.
        for (int i = 0; i < 100 && serverAlarms().length() != 1; i++) Thread.sleep(50);
        for (int i = 0; i < 20 && pool.getActiveCount() > 0; i++) Thread.sleep(50);
        list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
        waitToast("删除闹钟成功");
        waitRows(list, 1);
        assertEquals("08:30", ((Clock) list.getItemAtPosition(1)).getWaketime());
    }

    /** The banner timer thread ends when the menu, and with it the alarm tab, is destroyed. */
    @Test
    public void bannerTimerEndsWithTheTab() throws Exception {
        ActivityController<Menu_Activity> menu = Robolectric.buildActivity(Menu_Activity.class).setup();
        list(menu.get());
        Thread timer = null;
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (thread.getKey().getName().startsWith("Thread-")
                        && frame.getClassName().startsWith(AlarmClock.class.getName() + "$")) {
                    timer = thread.getKey();
                }
            }
        }
        assertNotNull("banner timer", timer);
        menu.pause().stop().destroy();
        timer.join(3000);
        assertFalse(timer.isAlive());
    }
}
