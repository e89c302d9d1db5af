/*
 * Registers a new user in two stages: the SMS SDK first sends a phone verification code and then
 * checks it, and only a passed check leads to an HTTP POST of the form to the server. Tapping the
 * region field opens a popup city picker that fills the field. The code button starts a 20-second
 * countdown that relabels the button once a second. The submit button validates every field before
 * asking the SDK to check the code. The SDK reports back through one event handler, registered in
 * onCreate and unregistered in onDestroy.
 */
package com.galvevia.alarmclock.activity;

import android.app.ProgressDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.Toast;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.bean.Data;
import com.galvevia.alarmclock.tools.city.CityPicker;
import com.galvevia.alarmclock.tools.securityutils.MD5Util;

import java.nio.charset.Charset;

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

public class RegistActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Shown when the code is submitted; dismissed on an SDK error, after the server replies, or
     * when the request fails.
     */
    private ProgressDialog progressDialog;      //提交数据时对话框
    /**
     * Sent as "sex" in the registration JSON; starts at 1, and the radio listener sets it to 1 for
     * radio1 and 0 for radio0.
     */
    private int sex = 1;                        //性别
    /**
     * Built by registerEventHandler; the same instance is passed to register in onCreate and to
     * unregister in onDestroy.
     */
    private EventHandler eventHandler;

    private EditText region, account, verification_code, nickname, password;     // 地区 ， 手机号 ，验证码  ， 昵称  ，密码
    private Button gain_verification_code;      //获取手机验证码的按钮
    private RadioGroup radiogroup_sex;          //性别
    /**
     * Seconds left in the resend countdown; set to 20 on each code request and lowered by one on
     * each tick of timeRunnable.
     */
    private int time = 0;
    private final String TAG = "ShortMessage";
    /**
     * Created with the activity on the main thread, so the countdown ticks posted to it run there
     * and may update views.
     */
    Handler handler = new Handler();

    @Override
    protected int getContentView() {
        return R.layout.activity_regist;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before the event handler is registered and before any code request is made.
        SMSSDK.initSDK(this, "YOUR_SMSSDK_APP_KEY","YOUR_SMSSDK_APP_SECRET");

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("正在提交数据。。。");

        gain_verification_code = (Button) findViewById(R.id.gain_verification_code);

        region = (EditText) findViewById(R.id.et_region);
        region.setOnClickListener(this);
        account = (EditText) findViewById(R.id.account);    // 手机号
        verification_code = (EditText) findViewById(R.id.verification_code);    //  验证码
        nickname = (EditText) findViewById(R.id.nickname);      //  昵称
        password = (EditText) findViewById(R.id.password);      //  密码

        // 性别
        radiogroup_sex = (RadioGroup) findViewById(R.id.radioGroup_to_sex);
        // A checked id other than radio0 or radio1 leaves sex unchanged.
        radiogroup_sex.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.radio1:
                        sex = 1;
                        break;
                    case R.id.radio0:
                        sex = 0;
                        break;
                }
            }
        });


        // Builds the handler first, because the next line passes the field to the SDK; swapping
        // the two lines would pass a null field.
        registerEventHandler();     // 注册监听器
        SMSSDK.registerEventHandler(eventHandler); //注册短信回调
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes any pending countdown tick so none runs after the activity is destroyed, then
        // stops SDK callbacks into this activity.
        handler.removeCallbacks(timeRunnable);
        SMSSDK.unregisterEventHandler(eventHandler);
    }

    /**
     * 倒计时
     */
    private void calculateTime() {
        // Runs the first tick at once: with time at 20 the button shows 19 right away, then 18 a
        // second later, down to 0; the tick after that finds 0 and re-enables the button.
        handler.post(timeRunnable);
    }

    /**
     * 倒计时Runnable
     */
    private Runnable timeRunnable = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "run: time:" + time);
            if (time > 0) {
                time--;
                // The text is cleared so the hint, which holds the remaining seconds, is visible.
                gain_verification_code.setText("");
                gain_verification_code.setHint(time + "");
                handler.postDelayed(this, 1000);
            } else {
                gain_verification_code.setEnabled(true);
                gain_verification_code.setText("获取验证码");
            }
        }
    };

    private void registerEventHandler() {
        eventHandler = new EventHandler() {
            // Receives every SDK outcome; messages for the user go through the
            // runOnUiThread(String) helper, so toasts are posted to the UI thread.
            public void afterEvent(int event, int result, Object data) {
                //返回结果数据监听
                Log.i(TAG, data.toString());
                Log.i("result", result + "");
                Log.i("event", event + "");
                if (result == SMSSDK.RESULT_COMPLETE) {
                    //回调完成
                    Log.i(TAG, "回调完成");
                    if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
                        // 提交验证码成功
                        Log.i(TAG, "提交验证码成功");
                        // A confirmed code is the only path into register(), so the form is never
                        // sent without a passed SMS check.
                        register();             // 注册
                    } else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
                        //获取验证码
                        runOnUiThread("获取验证码成功");
                        Log.i(TAG, "获取验证码成功");
                    } else if (event == SMSSDK.EVENT_GET_SUPPORTED_COUNTRIES) {
                        Log.i(TAG, "返回支持发送验证码的国家列表");
                        //返回支持发送验证码的国家列表
                    }
                } else if (result == SMSSDK.RESULT_ERROR) {
                    // On error, data is cast to a Throwable whose message is parsed as JSON; a
                    // non-empty "detail" is shown to the user, and unparseable text is only
                    // printed. The dialog is closed first, so it closes even when parsing fails.
                    progressDialog.dismiss();
                    Throwable throwable = (Throwable) data ;
                    try {
                        JSONObject object = new JSONObject(throwable.getMessage());
                        String des = object.optString("detail");//错误描述
                        if (!TextUtils.isEmpty(des)) {
                            runOnUiThread(des);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else{
                    Log.i(TAG, "未知错误");
                }
            }
        };
    }

    /**
     * Overloads Activity.runOnUiThread(Runnable) with a String argument; the call inside resolves
     * to the Runnable version by argument type, so there is no recursion.
     */
    private void runOnUiThread(final String content) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getBaseContext(), content, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 显示地区选择的窗口
     * */
    private void showRegionWindow() {
        // Inflates the city picker layout into a full-width popup; each selection writes the
        // chosen city into the region field, and the selection listener does not close the popup.
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.region, null);
        final CityPicker cityPicker = (CityPicker) view.findViewById(R.id.citypicker);

        // The final true already makes the window focusable; the next call sets it again.
        final PopupWindow popWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        popWindow.setFocusable(true);//加上这个popupwindow中的ListView才可以接收点击事件

        //设置允许在外点击消失
        ColorDrawable dw = new ColorDrawable(0xFFFFFFFF);
        popWindow.setBackgroundDrawable(dw);

        //设置动画
        popWindow.setAnimationStyle(R.style.mypopwindow_anim_style);

        // Shown in the window of the region field with bottom gravity and zero offsets, which
        // places it at the bottom of the screen.
        popWindow.showAtLocation((View) findViewById(R.id.et_region), Gravity.BOTTOM, 0, 0);

        cityPicker.setOnSelectingListener(new CityPicker.OnSelectingListener() {
            @Override
            public void selected(boolean selected, String citySelected) {
                region.setText(citySelected);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:  // 返回
                finish();
                break;
            case R.id.present:  //  提交
                // The code check starts only when all five fields are non-empty; the form itself
                // is sent later, from the SDK callback.
                if(allFieldsFilled()) {
                    progressDialog.show();
                    SMSSDK.submitVerificationCode("86", account.getText().toString(), verification_code.getText().toString());
                }
                break;
            case R.id.gain_verification_code:   // 获取验证码
                // Only the phone field is required for a code request.
                if( TextUtils.isEmpty(account.getText().toString())){
                    Toast.makeText(RegistActivity.this, "手机号不能为空！", Toast.LENGTH_SHORT).show();
                }else {
                    // time is set before calculateTime because the first tick reads it
                    // immediately.
                    time = 20;
                    gain_verification_code.setEnabled(false);
                    calculateTime();
                    SMSSDK.getVerificationCode("86", account.getText().toString().trim());
                }
                break;
            case R.id.et_region:    // 地区
                showRegionWindow();
                break;
        }
    }

    /**
     * Checks the fields in form order and toasts only the first empty one, returning false;
     * returns true only when none is empty. TextUtils.isEmpty checks length only, so text of
     * spaces counts as filled.
     */
    private boolean allFieldsFilled(){
        boolean filled = false;
        if (TextUtils.isEmpty(region.getText().toString())){
            Toast.makeText(RegistActivity.this, "地区栏不能为空！", Toast.LENGTH_SHORT).show();
        }else if (TextUtils.isEmpty(account.getText().toString())){
            Toast.makeText(RegistActivity.this, "手机号不能为空！", Toast.LENGTH_SHORT).show();
        }else if (TextUtils.isEmpty(verification_code.getText().toString())){
            Toast.makeText(RegistActivity.this, "验证码不能为空！", Toast.LENGTH_SHORT).show();
        }else if (TextUtils.isEmpty(nickname.getText().toString())){
            Toast.makeText(RegistActivity.this, "昵称不能为空！", Toast.LENGTH_SHORT).show();
        }else if (TextUtils.isEmpty(password.getText().toString())){
            Toast.makeText(RegistActivity.this, "密码不能为空！", Toast.LENGTH_SHORT).show();
        }else {
            filled = true;
        }
        return filled;
    }

    /**
     * Runs on a new thread because Android does not allow network calls on the main thread. The
     * JSON form is signed with the MD5 of its text plus Data.api_secret and sent as multipart
     * parts; a reply code of "1" closes the activity, and any other code shows the server's
     * errorMsg.
     */
    private void register(){
        new Thread() {
            public void run() {
                // 定义一个HttpClient
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(Data.serverIP + "/wake/user/regist");
                MultipartEntity mpEntity = new MultipartEntity();
                JSONObject jsonObject_post;
                try {
                    jsonObject_post = new JSONObject();
                    jsonObject_post.put("region",region.getText().toString());
                    jsonObject_post.put("account",account.getText().toString());
                    jsonObject_post.put("nickname",nickname.getText().toString());
                    // The password is sent as its MD5 digest, not as typed.
                    jsonObject_post.put("password",MD5Util.MD5(password.getText().toString()));
                    jsonObject_post.put("sex",sex);
                    jsonObject_post.put("type","0");
                    mpEntity.addPart("api_client", new StringBody(Data.api_client));
                    mpEntity.addPart("api_target", new StringBody(Data.api_target));
                    // The signature and api_input both use the text of jsonObject_post after its
                    // last put, so the server can recompute the same digest; changing the object
                    // after this line would break that match.
                    mpEntity.addPart("api_secret", new StringBody(MD5Util.MD5(jsonObject_post.toString() + Data.api_secret)));
                    // Only api_input is given an explicit UTF-8 charset, so region and nickname
                    // text outside ASCII goes out as UTF-8.
                    mpEntity.addPart("api_input", new StringBody(jsonObject_post.toString(), Charset.forName("UTF-8")));
                    httpPost.setEntity(mpEntity);

                    HttpResponse response = httpClient.execute(httpPost);
                    HttpEntity response_Entity = response.getEntity();
                    Log.d("regist", response.getStatusLine().getStatusCode() + "");
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        String jsonSrting = EntityUtils.toString(response_Entity, "utf-8");
                        Log.d("jsonSrting", jsonSrting);
                        JSONObject jsonObject_result = new JSONObject(jsonSrting);
                        // getString throws if code, errorMsg or resultData is missing; the catch
                        // below then shows the network-error toast.
                        final String code = jsonObject_result.getString("code");
                        final String errorMsg = jsonObject_result.getString("errorMsg");
                        String resultData = jsonObject_result.getString("resultData");
                        Log.i("resultData",resultData);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                if ("1".equals(code)) {
                                    Toast.makeText(RegistActivity.this, "注册成功！", Toast.LENGTH_SHORT).show();
                                    try {
                                        Thread.sleep(500);
                                        finish();
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    Toast.makeText(RegistActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } else {
                        progressDialog.dismiss();
                        runOnUiThread("网络异常，请重试");
                    }
                    // Consumes whatever is left of the response body before the connection manager
                    // is shut down.
                    if (response_Entity != null) {
                        response_Entity.consumeContent();
                    }
                }catch (Exception e) {
                    progressDialog.dismiss();
                    runOnUiThread("网络异常，请重试");
                } finally {
                    // 关闭连接管理器，并且释放其占用的所有资源，包括活动的连接跟已分配的资源。
                    httpClient.getConnectionManager().shutdown();
                }
            }
        }.start();
    }
}
