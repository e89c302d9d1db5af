package com.galvevia.alarmclock;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.concurrent.Callable;

import wakeserver.WakeServer;

/**
 * Runs each test against the server replacement in this process, with the app pointed at it,
 * and drives the app's screens as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected WakeServer server;

    @Before
    public void startServer() throws Exception {
        // Frames wait for the clock instead of advancing it, so endless animations (the radar
        // sweep) do not keep an idle main looper busy forever.
        ShadowChoreographer.setPaused(true);
        server = WakeServer.start(0);
        Data.serverIP = server.url();
        Data.sipDomain = "127.0.0.1";
    }

    @After
    public void stopServer() {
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
        final Intent[] started = new Intent[1];
        final Activity source = from;
        waitFor(type.getSimpleName() + " started", new Callable<Boolean>() {
            public Boolean call() {
                Intent intent = shadowOf(source).getNextStartedActivity();
                if (intent != null && intent.getComponent() != null
                        && intent.getComponent().getClassName().equals(type.getName())) {
                    started[0] = intent;
                }
                return started[0] != null;
            }
        });
        ActivityController<T> controller = Robolectric.buildActivity(type, started[0]);
        T activity = controller.setup().get();
        // One frame, so the new screen is laid out (frames wait for the clock, see startServer).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return activity;
    }

    /** Logs in from the launcher screen with account and password, as a person would. */
    public static LoginActivity loginScreen(String account, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.tel, account);
        type(login, R.id.psw, password);
        click(login, R.id.login);
        return login;
    }
}
