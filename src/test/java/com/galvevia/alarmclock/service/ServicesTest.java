/*
 * Runs the app's services, its crash handler and the menu's update check under Robolectric, and
 * checks their outward effects. Those effects are broadcasts, toasts, log lines, a crash file, a
 * preference counter, and private SDK fields read by reflection. Each test drives one part. The
 * crash test replaces the default uncaught-exception handler and puts it back in a finally block.
 */
package com.galvevia.alarmclock.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.easemob.chat.EMChatManager;
import com.galvevia.alarmclock.AppTestBase;
import com.galvevia.alarmclock.CrashHandler;
import com.galvevia.alarmclock.activity.Menu_Activity;
import com.galvevia.alarmclock.tools.MyUpdateApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.UserInfo;

/** Services and background parts, run as Android would run them. */
public class ServicesTest extends AppTestBase {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void rongServiceConnectsWithTheStoredTokenAndNamesChatPartners() throws Exception {
        int partner = register("13700000001", "pw", "聊天对象", "0");
        register("13700000002", "pw", "我自己", "1");
        Menu_Activity menu = next(loginScreen("13700000002", "pw"), Menu_Activity.class);
        Intent start = null;
        for (Intent i : shadowOf(app()).getAllStartedServices()) {
            // Keeps the last RongService start among all started services; assertNotNull then
            // fails if the menu never started one.
            if (i.getComponent().getClassName().equals(RongService.class.getName())) start = i;
        }
        assertNotNull("the menu starts the IM service after login", start);

        // Clearing the provider and the recorded broadcasts means the provider and the UI_READY
        // seen below can only come from this service start.
        RongIM.setUserInfoProvider(null, false);
        shadowOf(app()).clearBroadcastIntents();
        // The service is built from the intent the menu sent, so it sees the same extras.
        // startCommand(0, 1) runs onStartCommand with no flags and start id 1.
        Robolectric.buildService(RongService.class, start).create().startCommand(0, 1);
        waitFor("connected", () -> {
            for (Intent i : shadowOf(app()).getBroadcastIntents()) {
                if ("io.rong.intent.action.UI_READY".equals(i.getAction())) return true;
            }
            return false;
        });

        // The IM kit asks the app's provider for the name of a chat partner it does not know.
        RongIM.getInstance().startPrivateChat(menu, String.valueOf(partner), "");
        // get(null) reads userInfoProvider as a static field, where the service is expected to
        // have installed its provider.
        Field field = RongIM.class.getDeclaredField("userInfoProvider");
        field.setAccessible(true);
        RongIM.UserInfoProvider provider = (RongIM.UserInfoProvider) field.get(null);
        UserInfo info = provider.getUserInfo(String.valueOf(partner));
        assertEquals("聊天对象", info.getName());
        // An id with no registered user yields null rather than a name.
        assertNull(provider.getUserInfo("999999"));
    }

    @Test
    public void loginServiceLogsIntoTheChatServerWhenStarted() throws Exception {
        assertNotNull(app().getPackageManager().getServiceInfo(new ComponentName(app(), Login_Service.class), 0));
        // The service must log in as user 42: the chat manager's user field must then read "42".
        app().getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit().putInt("user_id", 42).commit();
        Robolectric.buildService(Login_Service.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertTrue(ShadowToast.showedToast("登陆聊天服务器成功！"));
        // The user's own chat account, and no password in the log.
        Field user = EMChatManager.class.getDeclaredField("user");
        user.setAccessible(true);
        assertEquals("42", user.get(EMChatManager.getInstance()));
        assertTrue(ShadowLog.getLogsForTag("password").isEmpty());
    }

    @Test
    public void anUncaughtExceptionIsSavedThenPassedToTheDefaultHandler() throws Exception {
        Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
        // The app is expected to install CrashHandler as the process default during startup,
        // before any test code runs.
        assertSame("installed at start", CrashHandler.getInstance(), saved);
        final Throwable[] passedOn = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn[0] = e);
        try {
            // init runs after the recorder is installed, and the test expects the crash handler to
            // pass exceptions on to that recorder.
            CrashHandler.getInstance().init(app());
            Thread thread = new Thread(() -> {
                throw new IllegalStateException("boom at wake-up");
            });
            thread.start();
            // The uncaught-exception handler runs on the dying thread before it terminates. So
            // after join, the crash file is written and the exception has been passed on.
            thread.join();
            assertEquals("boom at wake-up", passedOn[0].getMessage());
            File[] logs = new File(app().getFilesDir(), "crash").listFiles();
            assertEquals(1, logs.length);
            assertTrue(new String(Files.readAllBytes(logs[0].toPath()), "UTF-8").contains("boom at wake-up"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(saved);
        }
    }

    @Test
    public void theMenuChecksForUpdatesSilentlyEveryFourthStart() {
        SharedPreferences prefs = app().getSharedPreferences("userinfo", Context.MODE_PRIVATE);
        Robolectric.buildActivity(Menu_Activity.class).setup();
        // Counter trace: unset becomes 4, 2 becomes 1, and 1 wraps back to 4. The third start,
        // which wraps the counter, is the one whose update check the test then waits for.
        assertEquals(4, prefs.getInt("MyUpdateApp", 0));
        prefs.edit().putInt("MyUpdateApp", 2).commit();
        Robolectric.buildActivity(Menu_Activity.class).setup();
        assertEquals(1, prefs.getInt("MyUpdateApp", 0));

        Robolectric.buildActivity(Menu_Activity.class).setup();
        assertEquals(4, prefs.getInt("MyUpdateApp", 0));
        waitFor("the update service answered", () -> {
            // Waits until no live thread has a frame from MyUpdateApp or any class whose name
            // starts with it, such as its nested classes.
            for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                for (StackTraceElement frame : stack) {
                    if (frame.getClassName().startsWith(MyUpdateApp.class.getName())) return false;
                }
            }
            return true;
        });
        // Results the check posted to the main thread run here, before the silence is asserted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertFalse("up to date: nothing to say", ShadowToast.showedToast("当前已是最新版本"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
