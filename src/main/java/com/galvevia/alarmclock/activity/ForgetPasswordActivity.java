/*
 * Runs the SMS check for password recovery: the user enters a phone number, requests a code, then
 * submits it, and once the SMS SDK confirms the code the screen opens SetNewPassword_Activity with
 * that number. onCreate builds the event handler before registering it with SMSSDK, and onDestroy
 * unregisters it. Requesting a code starts a 20-second countdown on the button, driven by a
 * main-thread Handler that reposts timeRunnable. SDK results arrive in afterEvent, which reports
 * successes and error details through toasts posted to the UI thread.
 */
package com.galvevia.alarmclock.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.mine.settings.SetNewPassword_Activity;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPasswordActivity extends BaseActivity {
    private final String TAG = ForgetPasswordActivity.class.getSimpleName();

    private EditText PhoneNumber;
    private EditText VerifyCode;
    private Button get_verify_code;


    //短信验证结果回调的handler
    private EventHandler eventHandler;
    private ProgressDialog progressDialog;
    //提交验证码时使用的手机号
    private volatile String submittedPhone;

    @Override
    protected int getContentView() {
        return R.layout.activity_forget_password;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SMSSDK.initSDK(this, "YOUR_SMSSDK_APP_KEY", "YOUR_SMSSDK_APP_SECRET");
        PhoneNumber = (EditText) findViewById(R.id.enter_phone_number);
        VerifyCode = (EditText) findViewById(R.id.enter_verify_code);
        get_verify_code = (Button) findViewById(R.id.get_verify_code);

        // One dialog is reused for every submission: it is shown in onClick and dismissed at the
        // start of each SDK callback.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("正在提交数据。。。");
        // Must run before the registration on the next statement; otherwise eventHandler would
        // still be null when registered.
        registerEventHandler();
        //注册事件
        SMSSDK.registerEventHandler(eventHandler);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this, pending countdown ticks keep reposting and touching the button after the
        // activity is gone.
        handler.removeCallbacks(timeRunnable);//回收handler在activity中
        SMSSDK.unregisterEventHandler(eventHandler);//销毁事件
    }
    /**
     * 注册短信回调事件
     */
    private void registerEventHandler(){
        eventHandler = new EventHandler() {
            @Override
            public void afterEvent(int event, int result, Object data) {
                // Dismissed on every callback, including code-request results for which the dialog
                // was never shown.
                progressDialog.dismiss();
                Log.i(TAG, data.toString());
                Log.i("result", "" + result);
                Log.i("event", "" + event);
                if (result == SMSSDK.RESULT_COMPLETE) {//回调完成
                    Log.i(TAG, "回调完成");
                    if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {//提交验证码成功
                        Log.i(TAG, "提交验证码成功");
                        Intent intent = new Intent(ForgetPasswordActivity.this, SetNewPassword_Activity.class);
                        // The account extra uses the number captured at submit time, not the
                        // current field text.
                        intent.putExtra("SetNewPassword", false);
                        intent.putExtra("account", submittedPhone);
                        startActivity(intent);
                    } else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
                        //获取验证码成功
                        runOnUiThread("获取验证码成功");
                        Log.i(TAG, "获取验证码成功");
                    } else if (event == SMSSDK.EVENT_GET_SUPPORTED_COUNTRIES) {
                        //返回支持发送验证码的国家列表
                        Log.i(TAG, "返回支持发送验证码的国家列表");
                    }
                } else {
                    // On error, data is cast to Throwable and its message is parsed as JSON. A
                    // non-empty detail field is toasted and ends the callback. A parse failure
                    // only prints the stack trace, so the user sees nothing, and any other result
                    // is just logged.
                    if (result == SMSSDK.RESULT_ERROR) {
                        Throwable throwable = (Throwable) data;
                        JSONObject object = null;
                        try {
                            object = new JSONObject(throwable.getMessage());
                            String des = object.optString("detail");//错误描述
                            if (!TextUtils.isEmpty(des)) {
                                runOnUiThread(des);
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else
                    Log.i(TAG, "未知错误");
                }

            }
        };
    }


    /**
     * Overloads Activity.runOnUiThread(Runnable) by parameter type and posts a short toast of
     * content to the UI thread, so SDK callbacks can show messages.
     */
    private void runOnUiThread(final String content){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getBaseContext(),content,Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Seconds left in the countdown; set to 20 on each code request and decremented only by
     * timeRunnable.
     */
    private int time;
    private Handler handler = new Handler();
    /**
     * 计算倒数
     */
    private void calculateTime(){
        // post rather than postDelayed, so the first tick runs at once instead of after a second.
        handler.post(timeRunnable);
    }
    private Runnable timeRunnable = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "run: time:"+time);
            // Each tick with time above zero decrements it, shows the new value as the hint and
            // reposts itself 1000 ms later. From 20 the hints run 19, 18 … 0, and the tick after
            // reaching 0 re-enables the button, about 20 seconds after the click.
            if (time>0){
                time--;
                // Text is cleared so the hint carrying the count is visible.
                get_verify_code.setText("");
                get_verify_code.setHint(time+"");
                handler.postDelayed(this,1000);
            }else if (time<=0){
                get_verify_code.setEnabled(true);
                get_verify_code.setText("获取验证码");
            }
        }
    };

    /**
     * Dispatches on the clicked view's id; both action buttons first require a non-empty trimmed
     * phone number.
     */
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.iv_back:
                finish();
                break;
            case R.id.get_verify_code:
                if (TextUtils.isEmpty(PhoneNumber.getText().toString().trim())){
                    Toast.makeText(this, "手机号不能为空！", Toast.LENGTH_SHORT).show();
                }else{
                    //请求Sms验证码
                    SMSSDK.getVerificationCode("86",PhoneNumber.getText().toString().trim());
                    // time is set before calculateTime so the first tick counts down from 20, and
                    // the disabled button blocks further requests until the countdown ends.
                    time = 20;
                    //点击后禁用按钮
                    get_verify_code.setEnabled(false);
                    calculateTime();
                }
                Log.i(TAG, "onClick: get_verify_code");
                break;
            case R.id.nextStep:
                Log.i(TAG, "onClick: nextStep"+PhoneNumber.getText().toString().trim());
                if (TextUtils.isEmpty(PhoneNumber.getText().toString().trim())){
                    Toast.makeText(this, "手机号不能为空！", Toast.LENGTH_SHORT).show();
                }else if (TextUtils.isEmpty(VerifyCode.getText().toString().trim())){
                    Toast.makeText(this, "验证码不能为空！", Toast.LENGTH_SHORT).show();
                }else{
                    //提交验证码
                    submittedPhone = PhoneNumber.getText().toString().trim();
                    // submittedPhone was stored just above, so the success callback forwards the
                    // number that was verified even if the field changes meanwhile; being
                    // volatile, the value is visible if the callback runs on another thread.
                    SMSSDK.submitVerificationCode("86",submittedPhone,VerifyCode.getText().toString());
                    progressDialog.show();
                }
                break;
        }
    }
}
