/*
 * Signs a user in, either with a typed account and password or through QQ, WeChat or Sina Weibo
 * authorization via ShareSDK, and skips straight to Menu_Activity when a saved login is found at
 * start. Both paths end in login(), which posts a signed multipart request on a background thread.
 * getMessage() parses the reply, writes the profile to the "userinfo" SharedPreferences, refreshes
 * the RongIM user cache and animates the CircularProgressButton to success or error. The shared
 * editor, button and handler fields are touched from both the UI thread and worker threads. A
 * 5-second timeout started by simulateErrorProgress shows a network error unless a reply first
 * switches the button out of indeterminate mode.
 */
package com.galvevia.alarmclock.activity;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.dd.CircularProgressButton;
import com.igexin.sdk.PushManager;
import com.mob.tools.utils.UIHandler;
import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.bean.Data;
import com.galvevia.alarmclock.tools.securityutils.MD5Util;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.UserInfo;

import java.io.File;
import java.nio.charset.Charset;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
    private static final int MSG_AUTH_CANCEL = 3;
    private static final int MSG_AUTH_ERROR = 4;
    private CircularProgressButton mCircularProgressButton;
    /**
     * Set when a platform authorization completes, so that onResume can start the progress spinner
     * and timeout once the user returns from the platform screen.
     */
    private boolean isPlatformLogin = false;

    private EditText account;
    private EditText password;

    private SharedPreferences sp;
    private SharedPreferences.Editor editor;
    private boolean isLogin = false;

    private String logintype;
    private String mNetWorkType;
    /**
     * Holds the last "code" value parsed by getMessage; "1" means success.
     */
    private String code;

    private final String TAG = "LoginActivity";

    private ProgressDialog mProgressDialog;


    @Override
    protected int getContentView() {
        return R.layout.activity_login;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ShareSDK.initSDK(this);

        // sp and editor must exist before getUserInfo below reads them, and before any login reply
        // is written through the editor.
        sp = getSharedPreferences("userinfo", MODE_PRIVATE);
        editor = sp.edit();

        PushManager.getInstance().initialize(this.getApplicationContext());

        // initialize() must run before getUserInfo, because getUserInfo writes into the account
        // and password fields it looks up.
        initialize();
        // A saved userID above 0 means an earlier login completed and saveUserInfo stored the
        // account, so the form is bypassed and the menu opens at once.
        if (getUserInfo() > 0) {
            isLogin = true;
            logintype = sp.getString("loginType", "");
            Intent intent = new Intent(this, Menu_Activity.class);
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
        }
        // Runs even on the auto-login path; mNetWorkType is later sent as the "network" field of
        // the login request.
        getNetWorkType(getApplicationContext());
    }


    /**
     * Shows a toast for messages with what 0, using msg.obj as the text; what 1 and any other code
     * are ignored.
     */
    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    String text = (String) msg.obj;
                    Toast.makeText(LoginActivity.this, text, Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        // After a platform authorization this activity resumes while login() is still running, so
        // the spinner and its 5-second error timeout are started here rather than at the click.
        if (isPlatformLogin) {
            simulateErrorProgress();
            isPlatformLogin = false;
        }


    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    /**
     * Looks up the form fields and the progress button; all later methods rely on these references
     * being set.
     */
    private void initialize() {
        account = (EditText) findViewById(R.id.tel);
        password = (EditText) findViewById(R.id.psw);

        mCircularProgressButton = (CircularProgressButton) findViewById(R.id.login);

    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login:
                // Account is checked before password, so with both empty only the account toast is
                // shown and no request is sent.
                if (TextUtils.isEmpty(account.getText().toString())) {
                    Toast.makeText(LoginActivity.this, "帐号不能为空，请填写帐号！", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(password.getText().toString())) {
                    Toast.makeText(LoginActivity.this, "密码不能为空，请填写密码！", Toast.LENGTH_SHORT).show();
                } else {
                    //开始登陆
                    login(account.getText().toString(), password.getText().toString(), "0", "0", "", "");
                    // Started right after login() spawns its thread, so the spinner shows while
                    // the request is in flight and the timeout can fire if no reply arrives.
                    simulateErrorProgress();

                }
                break;
            case R.id.register:
                startActivity(new Intent(this, RegistActivity.class));
                break;
            case R.id.retrieve_password:
                startActivity(new Intent(this, ForgetPasswordActivity.class));
                break;
            case R.id.img_qq:
                onClickLogin("qq");
                break;
            case R.id.img_wx:
                onClickLogin("wx");
                break;
            case R.id.img_wb:
                onClickLogin("wb");
                break;
            default:
                break;

        }
    }

    private void onClickLogin(String platformName) {
        mProgressDialog = new ProgressDialog(LoginActivity.this);
        mProgressDialog.setMessage("正在跳转。。。");
        mProgressDialog.show();

        // Only "qq", "wx" and "wb" map to a platform; the three click cases pass exactly these
        // values.
        Platform plat = null;
        if ("qq".equals(platformName)) {
            plat = ShareSDK.getPlatform(QQ.NAME);
        } else if ("wx".equals(platformName)) {
            plat = ShareSDK.getPlatform(Wechat.NAME);
        } else if ("wb".equals(platformName)) {
            plat = ShareSDK.getPlatform(SinaWeibo.NAME);
        }
        assert plat != null;
        // SSOSetting(false) together with authorize() starts ShareSDK authorization; the listener
        // below gets the result and, on completion, sends the platform login.
        plat.setPlatformActionListener(listener);
        plat.SSOSetting(false);
        plat.authorize();

    }

    PlatformActionListener listener = new PlatformActionListener() {

        @Override
        public void onError(Platform platform, int action, Throwable t) {
            // Errors and cancels are reported only for the user-info action; other actions just
            // print the stack trace or do nothing.
            if (action == Platform.ACTION_USER_INFOR) {
                UIHandler.sendEmptyMessage(MSG_AUTH_ERROR, mCallback);
            }
            t.printStackTrace();
        }

        @Override
        public void onComplete(final Platform platform, int action, HashMap<String, Object> res) {
            // Set before the worker thread starts, so onResume sees it when the activity comes
            // back to the front.
            isPlatformLogin = true;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    String userId = platform.getDb().getUserId();

                    String usericon = platform.getDb().getUserIcon();
                    // Replaces the last two characters of the icon address with "100", e.g.
                    // "…/qzapp/1/40" becomes "…/qzapp/1/100".
                    usericon = usericon.substring(0, usericon.length() - 2) + "100";

                    String userNickName = platform.getDb().getUserName();
                    String type = "0";


                    Log.i(TAG, "onComplete: 性别:" + platform.getDb().getUserGender());
                    platform.getDb().getUserGender();

                    String userSex;
                    // Sex is sent as "1" when the platform reports "男" or "m" and "0" for anything
                    // else, including null.
                    if ("男".equals(platform.getDb().getUserGender()) || "m".equals(platform.getDb().getUserGender())) {
                        userSex = "1";
                    } else {
                        userSex = "0";
                    }


                    // Platform type codes sent to the server: "1" Wechat, "2" QQ, "3" SinaWeibo;
                    // the typed-account path in onClick uses "0". An unmatched platform name keeps
                    // "0".
                    if ("QQ".equals(platform.getDb().getPlatformNname())) {
                        type = "2";
                    } else if ("Wechat".equals(platform.getDb().getPlatformNname())) {
                        type = "1";
                    } else if ("SinaWeibo".equals(platform.getDb().getPlatformNname())) {
                        type = "3";
                    }

                    // Platform logins pass the platform user id as the account and an empty
                    // password, so the password field carries the MD5 of an empty string.
                    login(userId, "", type, userSex, usericon, userNickName);
                }
            }).start();
        }

        @Override
        public void onCancel(Platform platform, int action) {
            if (action == Platform.ACTION_USER_INFOR) {
                UIHandler.sendEmptyMessage(MSG_AUTH_CANCEL, mCallback);
            }
        }
    };

    /**
     * Only what 9 has a case, and it just reads msg.obj; returning false leaves any message to the
     * handler's own processing.
     */
    private Handler.Callback mCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {

                case 9: {
                    String plat = (String) msg.obj;
                }
                break;
            }
            return false;
        }
    };


    public File getCacheFolder(String name, Context context) {
        File folder = new File(Environment.getExternalStorageDirectory() + File.separator + "android" + File.separator + "data"
                + File.separator + context.getPackageName() + File.separator + "cache", name);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }


    /**
     * Returns the stored userID, or 0 when no account or no password entry is saved. saveUserInfo
     * stores "" as the password, which is not null, so after one completed login this returns that
     * id, e.g. 42, and onCreate auto-logs in.
     */
    private int getUserInfo() {
        int id = 0;
        String user_account = sp.getString("user_account",
                null);
        Log.i("user_account", "" + user_account);
        if (user_account != null) {
            String user_password = sp.getString("user_password",
                    null);
            Log.i("user_password", user_password != null ? "***" : "null");
            if (user_password != null) {
                account.setText(user_account);
                password.setText(user_password);
                // Reads "userID", the key saveUserInfo writes; getMessage separately stores the
                // same id under "user_id".
                id = sp.getInt("userID", 0);
                Log.i("loginactivity_id", "" + id);
            }
        }
        return id;
    }


    /*
            * 发送登录请求
            * */
    protected void login(final String userAccount, final String userPassword, final String type, final String userSex, final String iconPath, final String nickName) {
        // The network call runs on its own thread; the UI is updated only through getMessage,
        // which posts its widget changes with runOnUiThread.
        new Thread() {
            @Override
            public void run() {

                HttpClient httpClient = new DefaultHttpClient();
                HttpPost login_HttpPost = new HttpPost(Data.serverIP + "/wake/user/login");
                MultipartEntity myEntity = new MultipartEntity();
                JSONObject jsonObject_post = new JSONObject();
                try {
                    jsonObject_post.put("account", userAccount);
                    // The password is always hashed before sending, so an empty platform password
                    // still yields a fixed hash string.
                    jsonObject_post.put("password", MD5Util.MD5(userPassword));
                    jsonObject_post.put("type", type);
                    jsonObject_post.put("nickname", nickName);
                    jsonObject_post.put("sex", userSex);

                    jsonObject_post.put("imei", ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getSimState());

                    jsonObject_post.put("page", "1");
                    jsonObject_post.put("region", "China");
                    jsonObject_post.put("imageurl", iconPath);
                    jsonObject_post.put("system", Build.VERSION.SDK_INT);
                    jsonObject_post.put("network", mNetWorkType);
                    Log.i(TAG, "getClientid(getApplication()):" + PushManager.getInstance().getClientid(getApplication()));
                    jsonObject_post.put("clientid", PushManager.getInstance().getClientid(getApplication()));
                    myEntity.addPart("api_client", new StringBody(Data.api_client));
                    myEntity.addPart("api_target", new StringBody(Data.api_target));
                    // api_secret is the MD5 of the exact JSON text sent as api_input with
                    // Data.api_secret appended, so the JSON must not change between these two
                    // toString() calls.
                    myEntity.addPart("api_secret", new StringBody(MD5Util.MD5(jsonObject_post.toString() + Data.api_secret)));
                    myEntity.addPart("api_input", new StringBody(jsonObject_post.toString(), Charset.forName("utf-8")));
                    Log.i(TAG, "run: jsonObject_post:" + jsonObject_post.toString());

                    login_HttpPost.setEntity(myEntity);


                    HttpResponse response = httpClient.execute(login_HttpPost);

                    HttpEntity response_Entity = response.getEntity();

                    Log.i(TAG, "run: response.getStatusLine().getStatusCode():" + response.getStatusLine().getStatusCode());


                    // A non-200 status leaves the button in indeterminate mode, so the 5-second
                    // timeout from simulateErrorProgress later shows the network error.
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        String jsonSrting = EntityUtils.toString(response_Entity, "utf-8");
                        Log.i(TAG, "run: jsonSrting:" + jsonSrting);
                        // Switching indeterminate mode off is what stops simulateErrorProgress's
                        // pending runnable from showing the network error when it fires.
                        mCircularProgressButton.setIndeterminateProgressMode(false);
                        getMessage(jsonSrting, LoginActivity.this, type);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (httpClient != null) {
                        httpClient.getConnectionManager().shutdown();
                    }
                }
            }
        }.start();


    }


    /**
     * Any missing key, including "errorMsg" on a successful reply or "roles" and "alarms", throws
     * JSONException; it is only printed, so neither navigation nor the error animation happens.
     */
    private void getMessage(String jsonSrting, Context context, final String userType) {
        try {
            final JSONObject jsonObject_result = new JSONObject(jsonSrting);
            code = jsonObject_result.getString("code");
            String errorMsg = jsonObject_result.getString("errorMsg");
            Log.i("code_login", code);
            if ("1".equals(code)) {
                final JSONObject resultData = jsonObject_result.getJSONObject("resultData");

                int user_id = resultData.getInt("id");
                Log.i("login_user_id", user_id + "");
                // Profile values go into the shared editor but are written only by the commit()
                // further down, after every required key has been read.
                editor.putInt("user_id", user_id);
                final String nickname = resultData.getString("nickname");

                int sex = resultData.getInt("sex");
                String region = resultData.getString("region");

                String headimage = resultData.getString("headimage");


                String token = resultData.getString("token");


                Log.i(TAG, "token: " + (TextUtils.isEmpty(token) ? "empty" : "***"));


                editor.putString("token", token);

                editor.putString("user_headimage", headimage);

                editor.putString("user_nickname", nickname);

                editor.putInt("user_sex", sex);

                editor.putString("user_region", region);

                //save the last login type
                editor.putString("loginType", userType);

                // Refreshes the chat library's cached name and avatar for this user id, so chat
                // screens show the profile just returned.
                RongIM.getInstance().refreshUserInfoCache(new UserInfo(String.valueOf(user_id), nickname,
                        Uri.parse(headimage)));


                JSONObject unreadMessage = resultData.getJSONObject("unreadMessageNum");
                // The arrays are not used, but their absence throws and aborts the success path.
                resultData.getJSONArray("roles");
                resultData.getJSONArray("alarms");

                editor.putInt("friendMessage_UnreadMessageNumber", unreadMessage.getInt("friendmsg"));
                editor.putInt("systemMessage_UnreadMessageNumber", unreadMessage.getInt("sysmsg"));

                Log.i("friendmsg", "" + unreadMessage.getInt("friendmsg"));
                Log.i("sysmsg", "" + unreadMessage.getInt("sysmsg"));


                // Commits the profile first; saveUserInfo then re-parses the same reply and
                // commits the account and userID that getUserInfo checks on the next start.
                editor.commit();
                saveUserInfo(jsonSrting, userType);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        simulateSuccessProgress(mCircularProgressButton, true);

                        // The 2-second delay lets the 1.5-second success animation finish before
                        // Menu_Activity opens and this activity closes.
                        mHandler.postDelayed(new Runnable() {


                            @Override
                            public void run() {
                                Intent intent = new Intent(LoginActivity.this, Menu_Activity.class);
                                startActivity(intent);
                                finish();
                            }
                        }, 2000);
                    }
                });


            } else {
                // The server's errorMsg becomes the button's error text before the animation
                // drives it into the error state.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mCircularProgressButton.setErrorText(errorMsg);
                        simulateSuccessProgress(mCircularProgressButton, false);
                    }
                });

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the keys getUserInfo needs for auto-login: the account, an empty password entry and
     * userID, plus the full reply as "user_json".
     */
    private void saveUserInfo(String jsonSrting, String type) throws JSONException {
        final JSONObject jsonObject_result = new JSONObject(jsonSrting);
        final JSONObject resultData = jsonObject_result.getJSONObject("resultData");
        final int user_id = resultData.getInt("id");
        final String account = resultData.getString("account");
        //save the account in  shared_item user_account
        editor.putString("user_account", account);
        //the password itself is not kept: the empty entry only marks a saved login for the next start
        editor.putString("user_password", "");
        Log.i("msg", jsonSrting + "帐号" + account);
        editor.putString("user_json", jsonSrting);
        editor.putInt("userID", user_id);
        editor.commit();
    }

    /**
     * Sets mNetWorkType from the active network: WiFi, or 2G, 3G or 4G by mobile subtype, and the
     * unknown label when no network is active; any other connection type leaves the previous
     * value, null on first use.
     */
    public void getNetWorkType(Context context) {
        ConnectivityManager connectMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectMgr.getActiveNetworkInfo();
        if (info != null) {
            switch (info.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    mNetWorkType = "TYPE_WIFI";
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                    // GPRS, CDMA and EDGE count as 2G, and UMTS, HSDPA and the three EVDO
                    // revisions as 3G.
                    if (info.getSubtype() == TelephonyManager.NETWORK_TYPE_GPRS
                            || info.getSubtype() == TelephonyManager.NETWORK_TYPE_CDMA
                            || info.getSubtype() == TelephonyManager.NETWORK_TYPE_EDGE) {
                        mNetWorkType = "2G";

                    } else if (info.getSubtype() == TelephonyManager.NETWORK_TYPE_UMTS
                            || info.getSubtype() == TelephonyManager.NETWORK_TYPE_HSDPA
                            || info.getSubtype() == TelephonyManager.NETWORK_TYPE_EVDO_0
                            || info.getSubtype() == TelephonyManager.NETWORK_TYPE_EVDO_A
                            || info.getSubtype() == TelephonyManager.NETWORK_TYPE_EVDO_B) {
                        mNetWorkType = "3G";

                    } else {
                        // 其余移动网络均视为4G
                        mNetWorkType = "4G";
                    }
                    break;

                default:
                    break;
            }
        } else {
            mNetWorkType = "未知";

        }
    }


    /**
     * Animates the button's progress from 1 to 100 over 1.5 seconds. On success it stays at 100,
     * the complete state; on failure the final frame is changed to -1, the error state, and the
     * button is reset to 0 two seconds later.
     */
    private void simulateSuccessProgress(final CircularProgressButton button, final boolean isSuccess) {
        ValueAnimator widthAnimation = ValueAnimator.ofInt(1, 100);
        widthAnimation.setDuration(1500);
        widthAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        widthAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                // Only the final frame with value 100 is rewritten, so a failed login still shows
                // the bar filling before the error appears.
                if (!isSuccess) {
                    if (value == 100) {
                        value = -1;

                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Log.i(TAG, "run: button.setProgress(0);");
                                button.setProgress(0);
                            }
                        }, 2000);

                    }
                }
                button.setProgress(value);
            }
        });
        widthAnimation.start();
    }

    /**
     * Puts the button in indeterminate mode at progress 50 and, five seconds later, shows a
     * network error only if the mode is still on, that is if no HTTP 200 reply has arrived.
     */
    private void simulateErrorProgress() {
        mCircularProgressButton.setIndeterminateProgressMode(true); // turn on indeterminate progress
        mCircularProgressButton.setProgress(50); // set progress > 0 & < 100 to display indeterminate progress
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mCircularProgressButton.isIndeterminateProgressMode()) {
                    mCircularProgressButton.setErrorText("网络异常，请重试");
                    // -1 puts the button into its error state; after two more seconds 0 returns it
                    // to idle so the user can try again.
                    mCircularProgressButton.setProgress(-1);//控制按钮颜色；；；；错误
                    mHandler.postDelayed(new Runnable() {


                        @Override
                        public void run() {
                            Log.i(TAG, "run: button.setProgress(0);");
                            mCircularProgressButton.setProgress(0);
                        }
                    }, 2000);
                }
            }
        }, 5000);

    }

}
