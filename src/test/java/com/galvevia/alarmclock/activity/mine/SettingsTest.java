/*
 * Drives the settings screen opened from a fresh user's Mine tab through each of its actions.
 * These are cache size and cleaning, the message reminder switch, password change with its checks
 * and a fresh login, rating, update check and logout. The settings helper registers the user
 * before opening the screen, so every test works on its own account. Pushes are simulated by
 * handing a payload bundle straight to the push receiver and counting shadow notifications.
 */
package com.galvevia.alarmclock.activity.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Switch;

import com.galvevia.alarmclock.CrashApplication;
import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.LoginActivity;
import com.galvevia.alarmclock.activity.Menu_Activity;
import com.galvevia.alarmclock.activity.mine.settings.RemindNewMessage_Activity;
import com.galvevia.alarmclock.activity.mine.settings.SetNewPassword_Activity;
import com.galvevia.alarmclock.activity.mine.settings.Settings_Activity;
import com.galvevia.alarmclock.bean.Data;
import com.galvevia.alarmclock.broadcastreceiver.GeTuiPushReceiver;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;

/** The settings screen: cache, message reminders, password, rating, update check and logout. */
public class SettingsTest extends MineTestBase {

    static Settings_Activity settings(String nickname) throws Exception {
        user(nickname, "1");
        return open(mineTab(nickname).get(), R.id.settings_Mine, Settings_Activity.class).get();
    }

    @Test
    public void cacheSizeIsShownAndCleaned() throws Exception {
        // The cache file is 3*1024*1024 + 5000 = 3150728 bytes, and the screen shows 3M, without
        // the extra 5000 bytes.
        try (RandomAccessFile file = new RandomAccessFile(new File(CrashApplication.imageManager.getCacheFolder(), "big"), "rw")) {
            file.setLength(3 * 1024 * 1024 + 5000);
        }
        Settings_Activity settings = settings("缓存");
        waitText(settings, R.id.currentCacheSize, "3M");
        click(settings, R.id.cleanCache);
        // Cleaning needs the confirm button and gives an immediate toast; the size label then
        // updates to 0K.
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("成功清理缓存", ShadowToast.getTextOfLatestToast());
        waitText(settings, R.id.currentCacheSize, "0K");
    }

    /** A praise pushed to the phone, as the push service delivers it. */
    static int notificationsAfterAPush(Context context) {
        Bundle extras = new Bundle();
        // Action 10001 with a JSON payload in bytes is the bundle the receiver reads as a pushed
        // praise message.
        extras.putInt("action", 10001);
        extras.putByteArray("payload", "{\"type\":\"praise\",\"msg\":\"小红赞了你\"}".getBytes());
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing first makes the returned count cover only this push.
        notifications.cancelAll();
        new GeTuiPushReceiver().onReceive(context, new Intent().putExtras(extras));
        return shadowOf(notifications).size();
    }

    @Test
    public void theRemindSwitchShowsAndSetsWhetherPushesNotify() throws Exception {
        RemindNewMessage_Activity remind = open(settings("提醒"), R.id.remindNewMessage, RemindNewMessage_Activity.class).get();
        Switch on = (Switch) remind.findViewById(R.id.switch_remindNewMessage);
        // Off on a fresh install, as the push receiver reads the flag.
        assertFalse(on.isChecked());
        assertEquals(0, notificationsAfterAPush(remind));
        // Each click flips the switch and toasts its new state, and the notification count follows
        // it.
        on.performClick();
        assertEquals("打开消息提醒", ShadowToast.getTextOfLatestToast());
        assertEquals(1, notificationsAfterAPush(remind));
        on.performClick();
        assertEquals("关闭消息提醒", ShadowToast.getTextOfLatestToast());
        assertEquals(0, notificationsAfterAPush(remind));
    }

    @Test
    public void aNewPasswordIsCheckedSetAndThenUsedToLogInAgain() throws Exception {
        SetNewPassword_Activity pw = open(settings("改密码"), R.id.setNewPassword, SetNewPassword_Activity.class).get();
        // Each row holds the old, new and confirm inputs and the toast expected, with one check
        // failing per row.
        String[][] tries = {{"", "a", "a", "原始密码框里的内容不能空！"}, {PWD, "", "a", "新密码框里的内容不能空！"},
                {PWD, "a", "", "确认密码框里的内容不能空！"}, {PWD, "abc", "abd", "两次输入的密码不一致！"}};
        for (String[] t : tries) {
            type(pw, R.id.oldPassword_setNewPassword, t[0]);
            type(pw, R.id.newPassword_setNewPassword, t[1]);
            type(pw, R.id.confirmNewPassword_setNewPassword, t[2]);
            click(pw, R.id.confirmModification_setNewPassword);
            assertEquals(t[3], ShadowToast.getTextOfLatestToast());
        }
        // A wrong old password passes the local checks and is refused only after the request
        // returns, hence waiting for the toast.
        type(pw, R.id.oldPassword_setNewPassword, "wrong");
        type(pw, R.id.newPassword_setNewPassword, "654321");
        type(pw, R.id.confirmNewPassword_setNewPassword, "654321");
        click(pw, R.id.confirmModification_setNewPassword);
        waitToast("原密码错误");
        type(pw, R.id.oldPassword_setNewPassword, PWD);
        click(pw, R.id.confirmModification_setNewPassword);
        waitToast("修改密码成功");
        assertTrue(pw.isFinishing());

        LoginActivity login = start(pw, LoginActivity.class).get();
        // After a change the login screen is started and stays open.
        assertFalse("asks to log in again", login.isFinishing());
        type(login, R.id.tel, account("改密码"));
        type(login, R.id.psw, "654321");
        click(login, R.id.login);
        // The new password must log in and reach the menu.
        next(login, Menu_Activity.class);
    }

    @Test
    public void aPasswordChangeWithoutTheNetworkSaysSo() throws Exception {
        SetNewPassword_Activity pw = open(settings("断网"), R.id.setNewPassword, SetNewPassword_Activity.class).get();
        type(pw, R.id.oldPassword_setNewPassword, PWD);
        type(pw, R.id.newPassword_setNewPassword, "654321");
        type(pw, R.id.confirmNewPassword_setNewPassword, "654321");
        // Set after typing and just before the click, so only the submit request fails.
        Data.serverIP = "http://127.0.0.1:1";
        click(pw, R.id.confirmModification_setNewPassword);
        waitToast("网络异常，请重试");
        assertFalse(pw.isFinishing());
    }

    @Test
    public void rateOpensTheMarketAndCheckUpdateAnswers() throws Exception {
        Settings_Activity settings = settings("评分");
        click(settings, R.id.feedbackGrade);
        Intent market = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(Uri.parse("market://details?id=com.galvevia.alarmclock"), market.getData());
        // With checkActivities on, starting an activity that no app handles throws, so the second
        // press takes the no-market toast branch.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(settings, R.id.feedbackGrade);
        assertEquals("请先安卓应用市场", ShadowToast.getTextOfLatestToast());

        assertEquals("检查更新（当前版本：1.0）", text(settings, R.id.checkUpdates));
        click(settings, R.id.checkUpdates);
        waitToast("当前已是最新版本");
    }

    @Test
    public void logoutForgetsTheUserAndReturnsToTheMenuAsAGuest() throws Exception {
        Settings_Activity settings = settings("退出");
        assertEquals("退出当前登录", text(settings, R.id.exitCurrentAccount));
        final SharedPreferences prefs = settings.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
        // Waits until the dynamics cache is written, so the empty check below shows logout removes
        // it along with the login keys.
        waitFor("dynamics cached", () -> prefs.contains("user_dynamic_json"));
        click(settings, R.id.exitCurrentAccount);
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(prefs.getAll().isEmpty());
        Intent back = started(settings, Menu_Activity.class);
        // CLEAR_TOP brings back the existing menu and drops the screens above it.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(settings.isFinishing());
        // The menu is launched with the logout intent, and its Mine tab shows no name and no
        // stored user id.
        Menu_Activity guest = launch(Menu_Activity.class, back).get();
        click(guest, R.id.mine_LinearLayout_MenuBottom);
        assertEquals("", text(guest, R.id.name_Mine));
        assertEquals(0, prefs.getInt("user_id", 0));
    }
}
