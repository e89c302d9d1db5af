/*
 * Sends GeTui broadcasts into the app the way the push SDK would, then checks what follows:
 * badges, a stored counter, notifications, a forced logout and log lines. getui is the one entry
 * point, and push wraps a JSON payload for it. Each send idles the main looper so the receiver's
 * work has landed before the assertions run. The results are read back from the "userinfo"
 * preferences, the notification manager and the started activities. Two more tests cover the boot
 * receiver, which must start exactly two services, and the call receiver, which must open the
 * incoming-call screen.
 */
package com.galvevia.alarmclock.broadcastreceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;

import com.galvevia.alarmclock.AppTestBase;
import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.GeTuiPushReceiver_Activity;
import com.galvevia.alarmclock.activity.LoginActivity;
import com.galvevia.alarmclock.activity.Menu_Activity;
import com.galvevia.alarmclock.activity.interaction.UserDynamic;
import com.galvevia.alarmclock.activity.mine.settings.RemindNewMessage_Activity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** GeTui push broadcasts as the push SDK delivers them, and what the app does with them. */
public class GeTuiPushReceiverTest extends AppTestBase {
    /**
     * The action the app's receiver is matched on; every intent that getui sends carries it.
     */
    private static final String GETUI_ACTION = "com.igexin.sdk.action.YOUR_GETUI_APPID";

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** As the push SDK running in the app's own process sends it. */
    private static void getui(Intent extras) {
        // Setting the package keeps the broadcast inside the app, as a send from the SDK in the
        // app's own process would be.
        app().sendBroadcast(extras.setAction(GETUI_ACTION).setPackage(app().getPackageName()));
        // Idling 50 ms of main-looper time runs the receiver, and anything it posts within that
        // span, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static void push(String json) {
        getui(new Intent().putExtra("action", 10001).putExtra("payload", json.getBytes()));
    }

    private static Notification notification() {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted under id 1 with no tag. It is null when none is showing,
        // and the tests use that null to mean no notification.
        return shadowOf(nm).getNotification(1);
    }

    private static Menu_Activity loggedIn(String account) throws Exception {
        register(account, "pw", "推送", "1");
        return next(loginScreen(account, "pw"), Menu_Activity.class);
    }

    @Test
    public void praiseAndReplyShowTheBadgesAndNotifyOnlyWhenTheReminderIsOn() throws Exception {
        Menu_Activity menu = loggedIn("13900000001");
        View menuBadge = menu.findViewById(R.id.interactionBadge_Menu);
        assertEquals(View.GONE, menuBadge.getVisibility());

        // A fresh install: the settings screen shows the reminder off, and no notification comes.
        push("{\"type\":\"praise\",\"msg\":\"有人赞了你\"}");
        // The praise push is counted in praise_reply; starting from nothing, the count reads 1.
        assertEquals(1, app().getSharedPreferences("userinfo", Context.MODE_PRIVATE).getInt("praise_reply", 0));
        assertEquals(View.VISIBLE, menuBadge.getVisibility());
        assertEquals(View.VISIBLE, UserDynamic.badge_UserDynamic.getVisibility());
        assertNull(notification());

        RemindNewMessage_Activity settings = Robolectric.buildActivity(RemindNewMessage_Activity.class).setup().get();
        Switch remind = (Switch) settings.findViewById(R.id.switch_remindNewMessage);
        assertFalse(remind.isChecked());
        // Turning the switch on in code must reach the screen the same way a tap would, because
        // the reply push below is then expected to post a notification.
        remind.setChecked(true);
        push("{\"type\":\"reply\",\"msg\":\"有人回复了你\"}");
        Notification n = notification();
        assertEquals("消息提醒", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("有人回复了你", n.extras.getString(Notification.EXTRA_TEXT));
        // The saved intent is the one the notification's PendingIntent wraps. Opening the menu
        // with it, including its GeTuiPush flag, must show the interaction badge.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Menu_Activity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("GeTuiPush", false));
        Menu_Activity opened = Robolectric.buildActivity(Menu_Activity.class, open).setup().get();
        assertEquals(View.VISIBLE, opened.findViewById(R.id.interactionBadge_Menu).getVisibility());

        // Before the last push the reminder is turned off and all notifications are cleared.
        // Without the clearing, the reply notification would still sit under id 1 and the null
        // check below could never pass.
        remind.setChecked(false);
        ((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        push("{\"type\":\"praise\",\"msg\":\"又有人赞了你\"}");
        assertNull(notification());
    }

    @Test
    public void otherPayloadsChangeNothingAndTheClientIdIsLogged() throws Exception {
        loggedIn("13900000002");
        push("{\"type\":\"online\"}");
        push("{\"type\":\"kf\"}");
        // Text that is not JSON must be ignored just like the two unhandled types. The counter
        // stays at 0 and no screen is started.
        push("not json");
        assertEquals(0, app().getSharedPreferences("userinfo", Context.MODE_PRIVATE).getInt("praise_reply", 0));
        assertNull(shadowOf(app()).getNextStartedActivity());

        getui(new Intent().putExtra("action", 10002).putExtra("clientid", "cid-42"));
        // The client-id broadcast carries no payload, and its id must appear in the first log line
        // under that tag.
        assertTrue(ShadowLog.getLogsForTag("GetuiSdkDemo").get(0).msg.contains("cid-42"));
    }

    @Test
    public void offlineLogsTheUserOutAndLeadsBackToLogin() throws Exception {
        push("{\"type\":\"offline\",\"msg\":\"帐号在别处登录\"}");
        assertNull("not logged in: nothing to say", shadowOf(app()).getNextStartedActivity());

        loggedIn("13900000003");
        // Logging in starts activities of its own. Clearing them makes the next started activity
        // the one the offline push caused.
        shadowOf(app()).clearNextStartedActivities();
        push("{\"type\":\"offline\",\"msg\":\"帐号在别处登录\"}");
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(GeTuiPushReceiver_Activity.class.getName(), started.getComponent().getClassName());
        // The screen is started from a receiver, not an activity, so it needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        GeTuiPushReceiver_Activity notice = Robolectric.buildActivity(GeTuiPushReceiver_Activity.class, started).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("帐号在别处登录", shadowOf(dialog).getMessage().toString());
        // The user id is already cleared while the dialog is showing, before any button is
        // pressed.
        assertEquals(0, app().getSharedPreferences("userinfo", Context.MODE_PRIVATE).getInt("user_id", 0));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(LoginActivity.class.getName(), shadowOf(notice).getNextStartedActivity().getComponent().getClassName());
        // With the stored user gone, a freshly built login screen must stay open rather than
        // finish on its own.
        assertFalse("login asks again", Robolectric.buildActivity(LoginActivity.class).setup().get().isFinishing());
    }

    @Test
    public void bootStartsTheImAndSipServices() {
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Set<String> started = new HashSet<>();
        for (Intent service : shadowOf(app()).getAllStartedServices()) started.add(service.getComponent().getShortClassName());
        // Short class names are relative to the app package. Comparing sets ignores start order
        // and requires exactly these two services.
        assertEquals(new HashSet<>(Arrays.asList(".service.RongService", ".service.RegisterSip")), started);
    }

    @Test
    public void callReceiverIsDeclaredAndOpensTheIncomingCallScreen() throws Exception {
        ComponentName receiver = new ComponentName(app(), CallReceiver.class);
        // getReceiverInfo throws for a receiver missing from the manifest, so an undeclared
        // receiver fails the test here.
        assertNotNull(app().getPackageManager().getReceiverInfo(receiver, 0));
        // The explicit broadcast reaches the receiver directly, and its from extra must end up in
        // the static CallReceiver.name.
        app().sendBroadcast(new Intent().setComponent(receiver).putExtra("from", "caller7"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(".activity.community.IncomingCall_Activity", started.getComponent().getShortClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("caller7", CallReceiver.name);
    }
}
