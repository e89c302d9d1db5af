/*
 * Drives the account screens against the in-process server replacement and checks screens, toasts,
 * dialogs and the "userinfo" preferences. SMS codes come from the log through smsCode. Accounts
 * made with the base class's register() skip the register screen. Each screen is started the way
 * the app starts it, through next() or a fresh controller.
 */
package com.galvevia.alarmclock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.galvevia.alarmclock.AppTestBase;
import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.mine.settings.SetNewPassword_Activity;
import com.galvevia.alarmclock.bean.Data;
import com.galvevia.alarmclock.tools.MyHttpClient;
import com.galvevia.alarmclock.tools.city.CityPicker;
import com.galvevia.alarmclock.tools.securityutils.MD5Util;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Register, log in (phone, third party, automatic), forgot password, and the request rules under them. */
public class AccountTest extends AppTestBase {

    /**
     * Login keeps the user in these preferences, and each test reads them after the screens have
     * written to them.
     */
    private static SharedPreferences userinfo() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("userinfo", Context.MODE_PRIVATE);
    }

    /** Reads the code the SMS stand-in "sent" to the phone (it logs it with tag SMSSDK). */
    static String smsCode(final String phone) {
        // Later matching log lines overwrite earlier ones, so the newest code for the phone wins.
        // The code is the last four characters of the line.
        final String[] code = new String[1];
        waitFor("SMS code for " + phone, () -> {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SMSSDK")) {
                if (item.msg.contains(phone)) code[0] = item.msg.substring(item.msg.length() - 4);
            }
            return code[0] != null;
        });
        return code[0];
    }

    private static String buttonText(LoginActivity login) {
        return ((Button) login.findViewById(R.id.login)).getText().toString();
    }

    @Test
    public void registerPicksRegionGetsSmsCodeAndCreatesTheAccount() throws Exception {
        // The region comes from the city picker popup that opens when the field is tapped.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.register);
        RegistActivity regist = next(login, RegistActivity.class);
        click(regist, R.id.et_region);
        CityPicker picker = (CityPicker) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.citypicker);
        NumberPicker province = (NumberPicker) picker.getChildAt(0);
        // setValue does not notify the listener, so the test calls the listener itself with old
        // value 0 and new value 1, as a swipe would.
        province.setValue(1);
        shadowOf(province).getOnValueChangeListener().onValueChange(province, 0, 1);
        assertEquals("天津市和平区", ((EditText) regist.findViewById(R.id.et_region)).getText().toString());

        type(regist, R.id.account, "13800000001");
        click(regist, R.id.gain_verification_code);
        // smsCode waits for the logged code, so the code is typed before the success toast is
        // checked.
        type(regist, R.id.verification_code, smsCode("13800000001"));
        waitToast("获取验证码成功");
        // After a successful request the code button stays disabled.
        assertFalse(regist.findViewById(R.id.gain_verification_code).isEnabled());
        type(regist, R.id.nickname, "小明");
        type(regist, R.id.password, "secret1");
        click(regist, R.id.present);
        // Submitting finishes the register screen and returns to login.
        waitFor("registered and back to login", regist::isFinishing);
        assertTrue(ShadowToast.showedToast("注册成功！"));

        // Logging in with the new account proves the account exists, and the login stores the
        // picked region and the nickname.
        next(loginScreen("13800000001", "secret1"), Menu_Activity.class);
        assertEquals("天津市和平区", userinfo().getString("user_region", null));
        assertEquals("小明", userinfo().getString("user_nickname", null));
    }

    @Test
    public void registerRefusesEmptyFieldsWrongCodeAndATakenAccount() throws Exception {
        // The number is taken in advance, so the final submit runs into the taken-account check.
        register("13800000002", "pw", "已有", "1");
        RegistActivity regist = Robolectric.buildActivity(RegistActivity.class).setup().get();
        int[] fields = {R.id.et_region, R.id.account, R.id.verification_code, R.id.nickname, R.id.password};
        String[] toasts = {"地区栏不能为空！", "手机号不能为空！", "验证码不能为空！", "昵称不能为空！", "密码不能为空！"};
        // Each submit stops at the first empty field, in the order of the toasts. The field is
        // filled afterwards so the next submit reaches the next check, and index 1 gets the taken
        // number.
        for (int i = 0; i < fields.length; i++) {
            click(regist, R.id.present);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            type(regist, fields[i], i == 1 ? "13800000002" : "x");
        }
        click(regist, R.id.gain_verification_code);
        String code = smsCode("13800000002");
        // Any code other than the sent one works; the two choices make sure the typed code
        // differs.
        type(regist, R.id.verification_code, code.equals("0000") ? "1111" : "0000");
        click(regist, R.id.present);
        waitToast("验证码错误");
        // The progress dialog must also close on the SMS error, not only on server replies.
        waitFor("progress dialog gone after the SMS error", () -> !ShadowDialog.getLatestDialog().isShowing());

        type(regist, R.id.verification_code, code);
        click(regist, R.id.present);
        // With the right code the server refuses the number, the dialog is closed and the screen
        // stays open.
        waitToast("该手机号已注册");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(regist.isFinishing());
    }

    @Test
    public void aFailedRegistrationRequestClosesTheDialogAndSaysSo() {
        // The fields are typed directly, skipping the region popup.
        RegistActivity regist = Robolectric.buildActivity(RegistActivity.class).setup().get();
        type(regist, R.id.et_region, "北京");
        type(regist, R.id.account, "13800000006");
        type(regist, R.id.nickname, "丁");
        type(regist, R.id.password, "pw6");
        click(regist, R.id.gain_verification_code);
        type(regist, R.id.verification_code, smsCode("13800000006"));
        // A server answering 404, then no server at all.
        for (String broken : new String[] {Data.serverIP + "/gone", "http://127.0.0.1:1"}) {
            // The base class sets Data.serverIP again before the next test.
            Data.serverIP = broken;
            // Reset so that the first round's toast cannot satisfy waitToast in the second round.
            ShadowToast.reset();
            click(regist, R.id.present);
            waitToast("网络异常，请重试");
            waitFor("progress dialog gone", () -> !ShadowDialog.getLatestDialog().isShowing());
            assertFalse(regist.isFinishing());
        }
    }

    @Test
    public void loginRefusesEmptyFieldsAndShowsTheServersError() throws Exception {
        register("13800000003", "right", "甲", "1");
        // Each call builds a fresh login screen, so each toast belongs to one attempt.
        loginScreen("", "");
        assertEquals("帐号不能为空，请填写帐号！", ShadowToast.getTextOfLatestToast());
        loginScreen("13800000003", "");
        assertEquals("密码不能为空，请填写密码！", ShadowToast.getTextOfLatestToast());
        final LoginActivity login = loginScreen("13800000003", "wrong");
        // A server error shows as the login button's text, not as a toast.
        waitFor("error on the button", () -> "密码错误".equals(buttonText(login)));
        // Nothing is started and no user id is stored.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(0, userinfo().getInt("user_id", 0));
    }

    @Test
    public void loginStoresTheUserAndOpensTheMenuThenLogsInByItselfNextTime() throws Exception {
        // register returns the id from resultData, and login must store it under both keys.
        int id = register("13800000004", "pw4", "乙", "0");
        Menu_Activity menu = next(loginScreen("13800000004", "pw4"), Menu_Activity.class);
        SharedPreferences prefs = userinfo();
        assertEquals(id, prefs.getInt("user_id", 0));
        assertEquals(id, prefs.getInt("userID", 0));
        assertEquals("乙", prefs.getString("user_nickname", null));
        assertEquals(0, prefs.getInt("user_sex", -1));
        assertEquals("13800000004", prefs.getString("user_account", null));
        // The password key exists but holds an empty string.
        assertEquals("the password itself is not kept", "", prefs.getString("user_password", null));
        assertEquals("0", prefs.getString("loginType", null));
        assertFalse(prefs.getString("token", "").isEmpty());
        // user_json keeps the whole login reply, with the user under resultData.
        assertEquals(id, new JSONObject(prefs.getString("user_json", "")).getJSONObject("resultData").getInt("id"));
        // The menu's pager has four pages.
        assertEquals(4, ((android.support.v4.view.ViewPager) menu.findViewById(R.id.viewPager_Menu)).getAdapter().getCount());

        // With a login stored, a new login screen finishes itself at once and starts the menu.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(again.isFinishing());
        assertEquals(Menu_Activity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void thirdPartyLoginMakesTheAccountAndOpensTheMenu() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.img_qq);
        // The QQ icon shows a progress dialog while the third-party login runs.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        next(login, Menu_Activity.class);
        // Third-party logins store type "2", and the nickname made for the account starts with
        // "QQ_".
        assertEquals("2", userinfo().getString("loginType", null));
        assertTrue(userinfo().getString("user_nickname", "").startsWith("QQ_"));
        assertTrue(userinfo().getInt("user_id", 0) > 0);
    }

    @Test
    public void forgotPasswordSetsANewOneByAnSmsCode() throws Exception {
        register("13800000005", "old", "丙", "1");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.retrieve_password);
        ForgetPasswordActivity forget = next(login, ForgetPasswordActivity.class);
        // The next step checks for an empty phone number before anything else.
        click(forget, R.id.nextStep);
        assertEquals("手机号不能为空！", ShadowToast.getTextOfLatestToast());
        type(forget, R.id.enter_phone_number, "13800000005");
        click(forget, R.id.get_verify_code);
        type(forget, R.id.enter_verify_code, smsCode("13800000005"));
        click(forget, R.id.nextStep);
        SetNewPassword_Activity set = next(forget, SetNewPassword_Activity.class);
        // When the screen is reached from the forgotten-password flow, the old-password field is
        // hidden.
        assertEquals(View.GONE, set.findViewById(R.id.oldPassword_setNewPassword).getVisibility());
        type(set, R.id.newPassword_setNewPassword, "new5");
        type(set, R.id.confirmNewPassword_setNewPassword, "new5");
        click(set, R.id.confirmModification_setNewPassword);
        // Confirming returns to a login screen and shows a success toast.
        next(set, LoginActivity.class);
        assertTrue(ShadowToast.showedToast("修改密码成功"));

        // The new password now logs in.
        next(loginScreen("13800000005", "new5"), Menu_Activity.class);
    }

    /**
     * mHttpPost returns null, not an exception, when the connection is refused.
     */
    @Test
    public void anUnreachableServerGivesNull() {
        // Nothing listens on port 1 of this machine.
        assertNull(MyHttpClient.getInstance().mHttpPost("http://127.0.0.1:1/wake/user/getbanners", null, new JSONObject()));
    }

    @Test
    public void md5IsTheLowercaseHexOfTheUtf8Bytes() {
        // The two known digests pin the format: 32 lowercase hex characters.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Util.MD5("abc"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", MD5Util.MD5(""));
    }
}
