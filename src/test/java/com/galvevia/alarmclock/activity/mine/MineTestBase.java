package com.galvevia.alarmclock.activity.mine;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galvevia.alarmclock.AppTestBase;
import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.Menu_Activity;
import com.galvevia.alarmclock.activity.mine.person_information.PersonInformation_Activity;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Accounts, the logged-in "Mine" tab and the screens it opens, for the mine-area tests. */
abstract class MineTestBase extends AppTestBase {
    static final String PWD = "123456";

    @Before
    public void freshProgram() {
        // Statics start as in a new process.
        Mine.isRefresh = false;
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
        return menu;
    }

    /** Waits for the activity to start the given screen and returns the intent it sent. */
    static Intent started(Activity from, Class<?> type) {
        Intent[] found = new Intent[1];
        waitFor(type.getSimpleName() + " started", () -> {
            Intent intent = shadowOf(from).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                found[0] = intent;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Brings up the screen the activity started, laid out, with its controller. */
    static <T extends Activity> ActivityController<T> start(Activity from, Class<T> type) {
        return launch(type, started(from, type));
    }

    static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller;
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

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    static String text(View root, int id) {
        TextView view = (TextView) root.findViewById(id);
        assertNotNull("view " + id, view);
        return view.getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static void waitText(Activity activity, int id, String expected) {
        waitFor("text " + expected, () -> expected.equals(text(activity, id)));
    }

    static void waitToast(String expected) {
        waitFor("toast " + expected, () -> ShadowToast.showedToast(expected));
    }

    static int rows(ListView list) {
        return list.getAdapter() == null ? 0
                : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    static void waitRows(ListView list, int count) {
        waitFor(count + " rows", () -> rows(list) == count);
    }

    /** The shown row of data item i (scrolled to if needed). */
    static View row(ListView list, int i) {
        int pos = i + list.getHeaderViewsCount();
        if (pos < list.getFirstVisiblePosition() || pos > list.getLastVisiblePosition()) {
            list.setSelection(pos);
            idle();
        }
        View row = list.getChildAt(pos - list.getFirstVisiblePosition());
        assertNotNull("row " + i, row);
        return row;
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

    static void tap(View view) {
        view.performClick();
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
