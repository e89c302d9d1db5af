/*
 * Shown when a push message says the account signed in on another device. It reads the JSON string
 * extra "data" and uses its "msg" field as the dialog text when present, falling back to a default
 * notice otherwise. It then clears the "userinfo" preferences and shows a dialog that the user can
 * only leave through its button, which opens LoginActivity in a fresh task.
 */
package com.galvevia.alarmclock.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个推 "offline" 消息：帐号在别处登录，本机下线。提示用户，清除登录信息并回到登录界面。
 * 没有布局，只显示对话框。
 */
public class GeTuiPushReceiver_Activity extends BaseActivity {
    private final String TAG = "GeTuiPushReceiver_Act";

    @Override
    protected int getContentView() {
        // Returning 0 makes BaseActivity skip setContentView, so the only thing on screen is the
        // dialog.
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String message = "你的帐号已在其他设备登录，请重新登录";
        String data = getIntent().getStringExtra("data");
        Log.i(TAG, "onCreate: data:" + data);
        try {
            JSONObject mJsonObject = new JSONObject(data);
            if (mJsonObject.has("msg")) {
                message = mJsonObject.getString("msg");
            }
        } catch (JSONException e) {
            // Malformed JSON only leaves the default message in place; the preferences are still
            // cleared and the dialog is still shown.
            e.printStackTrace();
        }

        // 清除登录信息，与设置中的“退出当前登录”相同
        getSharedPreferences("userinfo", MODE_PRIVATE).edit().clear().commit();

        new AlertDialog.Builder(this)
                .setTitle("下线通知")
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("重新登录", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(GeTuiPushReceiver_Activity.this, LoginActivity.class);
                        // NEW_TASK together with CLEAR_TASK removes every activity of the old
                        // task, so pressing back cannot return to screens from the signed-out
                        // session.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    }
                }).show();
    }
}
