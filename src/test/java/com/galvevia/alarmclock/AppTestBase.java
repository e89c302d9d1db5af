package com.galvevia.alarmclock;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galvevia.alarmclock.activity.LoginActivity;
import com.galvevia.alarmclock.bean.Data;
import com.galvevia.alarmclock.tools.MyHttpClient;
import com.galvevia.alarmclock.tools.securityutils.MD5Util;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import wakeserver.WakeServer;

/**
 * Runs each test against the server replacement in this process, with the app pointed at it,
 * and drives the app's screens as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected WakeServer server;
    private Set<Thread> threadsBefore;

    @Before
    public void startServer() throws Exception {
        // Frames wait for the clock instead of advancing it, so endless animations (the radar
        // sweep) do not keep an idle main looper busy forever.
        ShadowChoreographer.setPaused(true);
        threadsBefore = new HashSet<>(Thread.getAllStackTraces().keySet());
        server = WakeServer.start(0);
        Data.serverIP = server.url();
        Data.sipDomain = "127.0.0.1";
    }

    @After
    public void stopServer() throws InterruptedException {
        // The app's own threads and its worker pool end with the test, as they would with the app's
        // process, so no late post of this test reaches the main looper while the next test sets
        // up. A thread gets a moment to finish its work; the alarm tab's banner thread lives until
        // its fragment is destroyed and posts a tick every few seconds.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!threadsBefore.contains(thread) && thread.getName().startsWith("Thread-")) {
                thread.join(200);
                thread.stop();
                // Stopped here, not during the next test, whose crash handler would get its ThreadDeath.
                thread.join(1000);
            }
        }
        CrashApplication.imageManager.threadPool.shutdownNow();
        CrashApplication.imageManager.threadPool.awaitTermination(5, TimeUnit.SECONDS);
        server.stop();
    }

    /** Lets the main looper and the app's worker threads run until the condition holds. */
    public static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        fail("timed out waiting for " + what);
    }

    /** Lets the main looper run until the app's worker pool has run all that was queued. */
    public static void waitPoolIdle(String what) {
        final ThreadPoolExecutor pool = (ThreadPoolExecutor) CrashApplication.imageManager.threadPool;
        waitFor(what, new Callable<Boolean>() {
            public Boolean call() {
                return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
            }
        });
    }

    /** Posts through the app's own client, as its screens do. */
    public static JSONObject post(String path, JSONObject input) throws Exception {
        String result = MyHttpClient.getInstance().mHttpPost(Data.serverIP + path, null, input);
        assertNotNull(path, result);
        return new JSONObject(result);
    }

    /** Registers an account with the fields the register screen sends. */
    public static int register(String account, String password, String nickname, String sex) throws Exception {
        JSONObject input = new JSONObject().put("region", "北京 北京").put("account", account)
                .put("nickname", nickname).put("password", MD5Util.MD5(password)).put("sex", sex).put("type", "0");
        return post("/wake/user/regist", input).getInt("resultData");
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull("view " + id, view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the activity to start another one, and brings that one up. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        return start(from, type).get();
    }

    /** Waits for the activity to start the given screen and returns the intent it sent. */
    public static Intent started(final Activity from, final Class<?> type) {
        final Intent[] found = new Intent[1];
        waitFor(type.getSimpleName() + " started", new Callable<Boolean>() {
            public Boolean call() {
                Intent intent = shadowOf(from).getNextStartedActivity();
                if (intent != null && intent.getComponent() != null
                        && intent.getComponent().getClassName().equals(type.getName())) {
                    found[0] = intent;
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    /** Like next(), keeping the controller (for pause/resume and new intents). */
    public static <T extends Activity> ActivityController<T> start(Activity from, Class<T> type) {
        return launch(type, started(from, type));
    }

    /** Brings the activity up as Android would for this intent, and lets one frame lay it out. */
    public static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // Frames wait for the clock (see startServer).
        idle(20);
        return controller;
    }

    /** Logs in from the launcher screen with account and password, as a person would. */
    public static LoginActivity loginScreen(String account, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.tel, account);
        type(login, R.id.psw, password);
        click(login, R.id.login);
        return login;
    }

    /** Lets time pass on the main looper, 50 ms at a time, so repeating tasks keep their pace. */
    public static void idle(int millis) {
        for (int left = millis; left > 0; left -= 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, left)));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idle() {
        idle(50);
    }

    public static void tap(View view) {
        view.performClick();
        idle();
    }

    public static String text(View root, int id) {
        TextView view = (TextView) root.findViewById(id);
        assertNotNull("view " + id, view);
        return view.getText().toString();
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    public static void waitText(final Activity activity, final int id, final String expected) {
        waitFor("text " + expected, new Callable<Boolean>() {
            public Boolean call() {
                return expected.equals(text(activity, id));
            }
        });
    }

    public static void waitToast(final String text) {
        waitFor("toast " + text, new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.showedToast(text);
            }
        });
    }

    /** A view in the popup window shown last. */
    public static View popup(int id) {
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("popup", window);
        return window.getContentView().findViewById(id);
    }

    /** The data rows of a list, without its header and footer rows. */
    public static int rows(ListView list) {
        return list.getAdapter() == null ? 0
                : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    public static void waitRows(final ListView list, final int count) {
        waitFor(count + " rows", new Callable<Boolean>() {
            public Boolean call() {
                return rows(list) == count;
            }
        });
    }

    /** The shown row of data item i, scrolled to if needed. */
    public static View row(ListView list, int i) {
        int pos = i + list.getHeaderViewsCount();
        if (pos < list.getFirstVisiblePosition() || pos > list.getLastVisiblePosition()) {
            list.setSelection(pos);
        }
        idle();
        View row = list.getChildAt(pos - list.getFirstVisiblePosition());
        assertNotNull("row " + i, row);
        return row;
    }
}
