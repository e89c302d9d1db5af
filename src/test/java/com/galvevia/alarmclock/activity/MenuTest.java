/*
 * Robolectric tests of Menu_Activity. Each test finds a view by id, clicks it, and checks the
 * result: the pager index and label visibility for the bottom tabs, the next started activity for
 * each action in the middle popup, or the login dialog shown to a guest. The three private helpers
 * work as a chain. openPopup returns the popup that tap clicks into, and opened reads what that
 * click started. opened consumes each intent it reads, so tests must call it once per action and
 * in order.
 */
package com.galvevia.alarmclock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.PopupWindow;

import com.galvevia.alarmclock.AppTestBase;
import com.galvevia.alarmclock.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** The home screen: its four tabs, the middle popup's five actions, and the guest gate. */
public class MenuTest extends AppTestBase {
    /**
     * Same order as the screens array below. Index 2 is the call action, which opens no screen and
     * is checked separately.
     */
    private static final int[] ACTIONS = {R.id.menuMiddle_ImageView_setAlarmClock, R.id.menuMiddle_ImageView_sendDynamic,
            R.id.menuMiddle_ImageView_Call, R.id.menuMiddle_ImageView_audioRecord, R.id.menuMiddle_ImageView_videoRecord};

    /**
     * Takes the latest popup window known to the application's shadow, so the caller gets the
     * popup opened by this click.
     */
    private static PopupWindow openPopup(Menu_Activity menu) {
        click(menu, R.id.menu_middle);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup;
    }

    private static void tap(PopupWindow popup, int id) {
        // The click must target the popup's content view, because these ids are not in the
        // activity's own layout.
        popup.getContentView().findViewById(id).performClick();
        // Running the main looper for 50 ms lets work posted by the click run before the caller
        // asserts, such as dismissing the popup or starting an activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static String opened(Activity from) {
        // getNextStartedActivity removes the intent it returns. A second call gives the following
        // intent, or null when nothing more was started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The short class name is relative to the app package, for example
        // ".activity.LoginActivity". A class outside the package keeps its full name, as the
        // recorder entry below shows.
        return intent == null ? null : intent.getComponent().getShortClassName();
    }

    @Test
    public void theTabsSwitchPagesAndMarkTheSelectedOne() {
        Menu_Activity menu = Robolectric.buildActivity(Menu_Activity.class).setup().get();
        ViewPager pager = (ViewPager) menu.findViewById(R.id.viewPager_Menu);
        int[] tabs = {R.id.community_LinearLayout_MenuBottom, R.id.communication_LinearLayout_MenuBottom,
                R.id.mine_LinearLayout_MenuBottom, R.id.alarmClock_LinearLayout_MenuBottom};
        int[] texts = {R.id.community_TextView_MenuBottom, R.id.communication_TextView_MenuBottom,
                R.id.mine_TextView_MenuBottom, R.id.alarmClock_TextView_MenuBottom};
        // Maps tab order to pager index: community 1, communication 2, mine 3, alarm 0.
        int[] pages = {1, 2, 3, 0};
        for (int i = 0; i < tabs.length; i++) {
            click(menu, tabs[i]);
            assertEquals(pages[i], pager.getCurrentItem());
            assertEquals(View.VISIBLE, menu.findViewById(texts[i]).getVisibility());
            // (i + 3) % 4 is the tab clicked just before. For i = 0 it is index 3, the alarm tab's
            // label.
            assertEquals(View.GONE, menu.findViewById(texts[(i + 3) % 4]).getVisibility());
        }
    }

    @Test
    public void theMiddlePopupsActionsOpenTheirScreens() throws Exception {
        // Logging in first keeps the actions from meeting the guest login dialog.
        register("13600000002", "pw", "弹", "1");
        Menu_Activity menu = next(loginScreen("13600000002", "pw"), Menu_Activity.class);
        String[] screens = {".activity.clock.AddAlarmClock_Activity", ".activity.interaction.SendDynamic", null,
                ".activity.community.AudioRecordActivity", "com.duanqu.qupai.android.app.QupaiRecordActivity"};
        for (int i = 0; i < ACTIONS.length; i++) {
            if (i == 2) continue;
            PopupWindow popup = openPopup(menu);
            tap(popup, ACTIONS[i]);
            assertFalse(popup.isShowing());
            assertEquals(screens[i], opened(menu));
        }

        // The recorder's result goes on to the video screen with the recorded file.
        ShadowActivity.IntentForResult asked = shadowOf(menu).getNextStartedActivityForResult();
        // Sends the request intent's own extras back as the RESULT_OK data, so the result handler
        // finds the recording details it asked for.
        shadowOf(menu).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtras(asked.intent));
        Intent play = shadowOf(menu).getNextStartedActivity();
        assertEquals(".activity.community.VideoPlayActivity", play.getComponent().getShortClassName());
        assertTrue(play.getStringExtra("saveFilePath").endsWith(".mp4"));

        // Random call: to the community page, whose call menu then opens.
        PopupWindow popup = openPopup(menu);
        tap(popup, R.id.menuMiddle_ImageView_Call);
        ViewPager pager = (ViewPager) menu.findViewById(R.id.viewPager_Menu);
        assertEquals(1, pager.getCurrentItem());
        // Runs main-looper tasks due within the next 1.5 s, which is when the call menu should be
        // showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        PopupWindow callMenu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The call menu must be a new popup, not the middle popup opened above.
        assertTrue(callMenu != popup && callMenu.isShowing());
        assertTrue(callMenu.getContentView().findViewById(R.id.communityMiddle_ImageView_immediatelyCall) != null);
    }

    @Test
    public void aGuestIsAskedToLogInBeforeEachAction() {
        // No login has happened here, so every action should meet the login dialog.
        Menu_Activity menu = Robolectric.buildActivity(Menu_Activity.class).setup().get();
        for (int action : ACTIONS) {
            PopupWindow popup = openPopup(menu);
            tap(popup, action);
            AlertDialog gate = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("你尚未登录", shadowOf(gate).getTitle().toString());
            // Behind the dialog, no screen may have been started.
            assertNull(opened(menu));
            gate.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            // Closes the popup so each round starts with a fresh one.
            popup.dismiss();
        }
        PopupWindow popup = openPopup(menu);
        tap(popup, ACTIONS[0]);
        AlertDialog gate = ShadowAlertDialog.getLatestAlertDialog();
        gate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertTrue(menu.isFinishing());
        // The positive button finishes the menu and starts the login screen.
        assertEquals(".activity.LoginActivity", opened(menu));
    }
}
