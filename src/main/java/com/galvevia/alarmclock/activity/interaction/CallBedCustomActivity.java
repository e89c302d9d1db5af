/*
 * Lets the user pick a day (today, tomorrow or the day after) and an hour and minute, then sends a
 * friend a wake-up request as a text message through the server. onCreate reads both user IDs and
 * the avatar string from the launching intent, loads the avatar, and calls init to preset both
 * pickers to the current time. Day taps go through changeTarget, which moves the highlight and
 * records the chosen index. The confirm tap formats the text and hands it to sendFriendMsg, which
 * posts it on a worker thread, toasts the outcome on the UI thread and closes the activity on
 * success.
 */
package com.galvevia.alarmclock.activity.interaction;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.Toast;

import com.galvevia.alarmclock.CrashApplication;
import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.BaseActivity;
import com.galvevia.alarmclock.bean.Data;
import com.galvevia.alarmclock.tools.MyHttpClient;
import com.galvevia.alarmclock.tools.securityutils.MD5Util;
import com.galvevia.alarmclock.view.MyNumberPicker;

import java.lang.reflect.Field;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class CallBedCustomActivity extends BaseActivity {

    /**
     * Sender and receiver IDs from the intent, sent as sid and rid; each is 0 when its extra is
     * absent.
     */
    private int userID,peerID;

    @Override
    protected int getContentView() {
        return R.layout.call_bed_custom;
    }

    private ImageView headPortrait,today,tomorrow,theDayAfterTomorrow;     //头像
    private MyNumberPicker myNumberPickerHour,myNumberPickerMinute;  //按日期选定叫醒
    private Calendar mDate;

    /**
     * recover is the index of the currently highlighted day view and beSelected the chosen day
     * index; both start at 1, so tomorrow is the default day and the first changeTarget call grays
     * tomorrow's view.
     */
    private int recover=1,beSelected=1;

    private final String TAG="CallBedCustomActivity";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userID=getIntent().getIntExtra("userID",0);
        peerID=getIntent().getIntExtra("peerID",0);
        String headimage=getIntent().getStringExtra("headimage");

        today=(ImageView)findViewById(R.id.today);
        tomorrow=(ImageView)findViewById(R.id.tomorrow);
        theDayAfterTomorrow=(ImageView)findViewById(R.id.theDayAfterTomorrow);

        headPortrait=(ImageView)findViewById(R.id.headPortrait);
        // The cache key joins the peer ID with the MD5 of the image string, so a changed avatar
        // for the same friend gets a new key.
        String imageName="friend"+peerID+"--"+ MD5Util.MD5(headimage);
        CrashApplication.imageManager.loadBigBitmap(imageName, headPortrait, headimage, 60, 60);

        init();
    }

    /**
     * Runs on the image manager's shared pool to keep the network call off the UI thread. A null
     * result toasts a failure; code 1 toasts success and finishes the activity; any other code
     * toasts errorMsg. JSON errors are only printed, with no toast.
     */
    private void sendFriendMsg(final String content) {
        CrashApplication.imageManager.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject_post = new JSONObject();
                    jsonObject_post.put("sid", userID);
                    jsonObject_post.put("rid", peerID);
                    jsonObject_post.put("content", content);
                    jsonObject_post.put("type", 1);//一定是型1
                    String result = MyHttpClient.getInstance().mHttpPost(Data.serverIP + "/wake/user/sendFriendMsg", TAG, jsonObject_post);
                    if (result == null) {
                        runOnUiThread("result返回失败!");
                        return;
                    }
                    final JSONObject mJsonObjectResult = new JSONObject(result);
                    if (mJsonObjectResult.getInt("code") == 1) { //成功
                        runOnUiThread("发送信息成功");
                        finish();
                    } else {
                        runOnUiThread("发送信息失败:" + mJsonObjectResult.getString("errorMsg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Overloads Activity.runOnUiThread with a String parameter so the worker thread in
     * sendFriendMsg can show a toast.
     */
    private void runOnUiThread(final String content) {
        runOnUiThread(new Runnable() {
            //在主线程执行控件
            @Override
            public void run() {
                Toast.makeText(getBaseContext(), content, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Both pickers start at the current local time, e.g. 14:37 sets hour 14 and minute 37.
     */
    private void init(){
        mDate = Calendar.getInstance();
        int hour = mDate.get(Calendar.HOUR_OF_DAY);
        int minute = mDate.get(Calendar.MINUTE);
        mDate.get(Calendar.DATE);

        // The IDs are crossed: np_date holds the hour and np_hour the minute.
        myNumberPickerHour = (MyNumberPicker) findViewById(R.id.np_date);
        myNumberPickerHour.setMinValue(0);
        myNumberPickerHour.setMaxValue(23);
        myNumberPickerHour.setValue(hour);

        myNumberPickerMinute = (MyNumberPicker) findViewById(R.id.np_hour);
        myNumberPickerMinute.setMinValue(0);
        myNumberPickerMinute.setMaxValue(59);
        myNumberPickerMinute.setValue(minute);

        setNumberPickerDividerColor(myNumberPickerHour);  //颜色
        setNumberPickerDividerColor(myNumberPickerMinute);
    }

    /**
     * Uses reflection to set NumberPicker's private mSelectionDivider field to a gray drawable.
     * The loop stops after the first match; if no field has that name, nothing changes. Exceptions
     * are only printed.
     */
    private void setNumberPickerDividerColor(NumberPicker numberPicker) {
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    pf.set(numberPicker, new ColorDrawable(Color.parseColor("#787884")));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    /**
     * Indices 0, 1 and 2 map to today, tomorrow and the day after. The old view is grayed before
     * the new one is highlighted, so tapping the already-selected day keeps it highlighted.
     */
    private void changeTarget(int fresh) {
        beSelected=fresh;
        ImageView[] alarmViews = new ImageView[]{today, tomorrow, theDayAfterTomorrow};
        int[] drawables=new int[]{R.drawable.circle, R.drawable.circle_gray};
        alarmViews[recover].setImageResource(drawables[1]);
        alarmViews[fresh].setImageResource(drawables[0]);
        recover = fresh;
    }


    /**
     * Back closes without sending. The three day views select indices 0 to 2. Confirm reads both
     * pickers and sends the message for the chosen day.
     */
    public void onClick(View view){
        switch (view.getId()){
            case R.id.back:
                finish();
                break;
            case R.id.today:
                changeTarget(0);
                break;
            case R.id.tomorrow:
                changeTarget(1);
                break;
            case R.id.theDayAfterTomorrow:
                changeTarget(2);
                break;
            case R.id.confirm:
                int hour=myNumberPickerHour.getValue();
                int minute=myNumberPickerMinute.getValue();
                Log.i("hour",""+hour);
                Log.i("minute",""+minute);

                // Indexed by beSelected, so the order of these labels must match the 0, 1, 2
                // indices used by changeTarget.
                String[] day=new String[]{"今天","明天","后天"};
                // The minute is zero-padded: tomorrow at 7:05 gives "请在明天 7:05 来叫我起床".
                String content="请在"+day[beSelected]+" "+hour+":"+(minute<10?"0"+minute:""+minute)+" 来叫我起床";
                // The activity finishes only when the server reports success, so after a failure
                // the user stays on this screen and can confirm again.
                sendFriendMsg(content);
                break;
        }
    }
}
