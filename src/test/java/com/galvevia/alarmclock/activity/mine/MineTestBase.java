package com.galvevia.alarmclock.activity.mine;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ListView;

import com.galvevia.alarmclock.AppTestBase;
import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.Menu_Activity;
import com.galvevia.alarmclock.activity.interaction.UserDynamic;
import com.galvevia.alarmclock.activity.mine.person_information.PersonInformation_Activity;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;


/** Accounts, the logged-in "Mine" tab and the screens it opens, for the mine-area tests. */
abstract class MineTestBase extends AppTestBase {
    static final String PWD = "123456";

    @Before
    public void freshProgram() {
        // Statics start as in a new process.
        Mine.isRefresh = false;
        UserDynamic.isRefresh = false;
        PersonInformation_Activity.nickname = null;
    }

    static String account(String nickname) {
        return "137" + String.format("%08d", Math.abs(nickname.hashCode()) % 100000000);
    }

    /** Registers a user (sex "1" 男, "0" 女) with password PWD and returns its id. */
    static int user(String nickname, String sex) throws Exception {
        return register(account(nickname), PWD, nickname, sex);
    }

    static JSONObject self(int id) throws Exception {
        return post("/wake/user/getSelfInfo", new JSONObject().put("id", id)).getJSONObject("resultData");
    }

    /** Logs in from the launcher screen and opens the Mine tab of the menu. */
    static ActivityController<Menu_Activity> mineTab(String nickname) {
        ActivityController<Menu_Activity> menu = start(loginScreen(account(nickname), PWD), Menu_Activity.class);
        click(menu.get(), R.id.mine_LinearLayout_MenuBottom);
        // The alarm tab's list has come in (and its banners are saved), so its toast comes no later.
        waitToast("您尚未创建闹钟");
        return menu;
    }

    /** Clicks a view of the activity and brings up the screen it opens. */
    static <T extends Activity> ActivityController<T> open(Activity from, int id, Class<T> type) {
        click(from, id);
        return start(from, type);
    }

    /** Coming back to a screen from the one above it. */
    static void back(ActivityController<?> controller) {
        controller.pause().resume();
        idle();
    }

    static void tapRow(ListView list, int i) {
        int pos = i + list.getHeaderViewsCount();
        list.performItemClick(row(list, i), pos, list.getAdapter().getItemId(pos));
        idle();
    }

    /** A long press on row i, as the list reports it. */
    static void longPressRow(ListView list, int i) {
        int pos = i + list.getHeaderViewsCount();
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, i), pos, list.getAdapter().getItemId(pos));
        idle();
    }

    /** Presses a button of the dialog on screen. */
    static void dialogButton(int which) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull("dialog", dialog);
        dialog.getButton(which).performClick();
        idle();
    }
}
