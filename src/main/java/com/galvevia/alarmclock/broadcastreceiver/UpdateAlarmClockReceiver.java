/*
 * Reschedules or cancels a local alarm when a broadcast names a user. The targetId extra is posted
 * to the server's getUserBaseInfo endpoint on a background thread. The returned alarm id (aid) is
 * used to look up that alarm's stored repeat string and display time. MyAlarmManager then sets or
 * cancels the alarm that opens SystemAlarmClockActivity.
 */
package com.galvevia.alarmclock.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.galvevia.alarmclock.activity.community.SystemAlarmClockActivity;
import com.galvevia.alarmclock.bean.Data;
import com.galvevia.alarmclock.tools.MyAlarmManager;
import com.galvevia.alarmclock.tools.MyHttpClient;

import org.json.JSONObject;

public class UpdateAlarmClockReceiver extends BroadcastReceiver {

    private final String TAG = "UpdateClockReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String targetId = intent.getStringExtra("targetId");
        Log.i(TAG, "onReceive: targetId:" + targetId);
        getUserBaseInfo(targetId, context);
    }


    /**
     * The network work runs on a new thread because onReceive runs on the main thread. Every
     * failure, from I/O to a missing JSON key, is only printed.
     */
    private void getUserBaseInfo(final String uid, final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject_post = new JSONObject();
                    jsonObject_post.put("uid", uid);

                    String result = MyHttpClient.getInstance().mHttpPost(Data.serverIP + "/wake/user/getUserBaseInfo", TAG, jsonObject_post);
                    Log.i(TAG, "run: result:" + result);
                    JSONObject jsonObject_result = new JSONObject(result);
                    // code, errorMsg and resultData are all required; if any of them is absent,
                    // the outer catch ends the run.
                    String code = jsonObject_result.getString("code");
                    String errorMsg = jsonObject_result.getString("errorMsg");

                    JSONObject resultData = jsonObject_result.getJSONObject("resultData");
                    try {
                        // Only code "1" acts; any other code does nothing.
                        if (code.equals("1")) {
                            int aid = resultData.getInt("aid");
                            Log.i(TAG, "run: aid------------:" + aid);

                            SharedPreferences sharedPreferences = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
                            // Settings are keyed with aid as a prefix, so aid 7 reads 7repeat,
                            // 7displayHour and 7displayMinute. A missing hour or minute defaults
                            // to 0.
                            String repeat = sharedPreferences.getString(aid + "repeat", null);
                            int displayHour = sharedPreferences.getInt(aid + "displayHour", 0);
                            int displayMinute = sharedPreferences.getInt(aid + "displayMinute", 0);
                            Log.i(TAG, "run: repeat:" + repeat);
                            Log.i(TAG, "run: displayHour:" + displayHour);

                            Intent intent = new Intent(context, SystemAlarmClockActivity.class);
                            intent.putExtra("aid", aid);

                            MyAlarmManager myAlarmManager = new MyAlarmManager(context, aid, intent);

                            // A non-empty repeat string sets a delayed alarm at the stored time,
                            // while an empty one cancels the alarm for this aid.
                            if (repeat.length() >= 1) {
                                myAlarmManager.creatDelayedAlarmClock(displayHour, displayMinute, repeat);
                            } else {
                                myAlarmManager.cancelAlarmClock();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
