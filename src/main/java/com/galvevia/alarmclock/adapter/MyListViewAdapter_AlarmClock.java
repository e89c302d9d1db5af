/*
 * Shows one row per alarm with its wake time, repeat text and an on/off switch, and turns an alarm
 * on or off through the server when the switch is tapped. A tap saves the tapped switch, sets
 * isChanging and runs httpPost on the shared thread pool. When the server answers code "1",
 * httpPost flips the local status, starts getRing to download the alarm's image and media, and
 * schedules or cancels the system alarm through MyAlarmManager. The pool thread then sends message
 * 0, 1 or 2 to handler, which redraws the switch and clears isChanging. Each alarm's time, repeat
 * days, file paths, type and mid are kept in the "userinfo" preferences under keys that start with
 * the alarm id.
 */
package com.galvevia.alarmclock.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.galvevia.alarmclock.CrashApplication;
import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.community.SystemAlarmClockActivity;
import com.galvevia.alarmclock.bean.Clock;
import com.galvevia.alarmclock.bean.Data;
import com.galvevia.alarmclock.tools.MyAlarmManager;
import com.galvevia.alarmclock.tools.MyHttpClient;
import com.galvevia.alarmclock.tools.dynamicutils.LocalHostInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

public class MyListViewAdapter_AlarmClock extends BaseAdapter{
    private final String TAG = "Adapter_AlarmClock";
    private LayoutInflater inflater;
    private List<Clock> clockLists;
    /**
     * Status sent in the last request, always the opposite of the row's status at that moment;
     * httpPost writes it back to the row only after the server accepts it.
     */
    private int status;
    private Context context;
    private int user_id;
    /**
     * Id of the alarm in the last request. httpPost sets it before it starts getRing, and getRing
     * reads it from another pool thread.
     */
    private int aid;
    /**
     * These three are filled in after a successful switch and then written to preferences for the
     * alarm id.
     */
    private int displayHour;
    private int displayMinute;
    private String repeat;
    private int click_position;
    /**
     * The switch that handler redraws. It is the one tapped while isChanging was false, so it
     * belongs to the request now running.
     */
    private ToggleButton click_Switch;
    /**
     * While true, taps on any row's switch are ignored, so at most one switch request runs at a
     * time. Only handler sets it back to false.
     */
    private boolean isChanging = false;
    private int hourDifference,minuteDifference;

    /**
     * The list reference is kept, not copied, so the status changes made in httpPost show up in
     * the caller's list as well.
     */
    public MyListViewAdapter_AlarmClock(Context context, ArrayList<Clock> clockLists, int user_id){
        this.inflater = LayoutInflater.from(context);
        this.clockLists = clockLists;
        this.context = context;
        this.user_id = user_id;
    }

    @Override
    public int getCount() {
        return clockLists.size();
    }

    @Override
    public Object getItem(int position) {
        return clockLists.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView==null){
            convertView = inflater.inflate(R.layout.listview_alarm_clock, null);
            viewHolder = new ViewHolder();
            viewHolder.time = (TextView)convertView.findViewById(R.id.time_TextView_listViewAlarmClock);
            viewHolder.repeat = (TextView)convertView.findViewById(R.id.repeat_TextView_listViewAlarmClock);
            viewHolder.mySwitch = (ToggleButton)convertView.findViewById(R.id.Switch_listViewAlarmClock);

            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.time.setText(clockLists.get(position).getWaketime());
        viewHolder.repeat.setText(clockLists.get(position).getRepeats());
        // Status 1 draws the checked image and any other value draws the unchecked one. The
        // adapter shows the state through the drawable, not through the button's checked flag.
        if (clockLists.get(position).getStatus()==1){
            viewHolder.mySwitch.setButtonDrawable(R.drawable.toggle_btn_checked);
        }else{
            viewHolder.mySwitch.setButtonDrawable(R.drawable.toggle_btn_unchecked);
        }
        final ViewHolder holder = viewHolder;
        // The listener is set again on each bind, so a recycled row acts on the position it now
        // shows and not on an older one.
        viewHolder.mySwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isChanging){
                    click_position = position;
                    click_Switch = holder.mySwitch;
                    isChanging = true;
                    httpPost(position);
                }
            }
        });
        return convertView;
    }

    class ViewHolder{
        TextView time;
        TextView repeat;
        ToggleButton mySwitch;
    }

    private void calculateTimeDifference(int position){
        Calendar mCalendar = Calendar.getInstance();
        int theHour = mCalendar.get(Calendar.HOUR_OF_DAY);
        int theMinute = mCalendar.get(Calendar.MINUTE);
        String[] timeParts = clockLists.get(position).getWaketime().split(":");
        int displayHour = Integer.parseInt(timeParts[0]);
        int displayMinute = Integer.parseInt(timeParts[1]);
        hourDifference = displayHour - theHour;
        minuteDifference = displayMinute - theMinute;
        if (displayHour<theHour){
            hourDifference = 24-theHour+displayHour;
        }
        if (displayMinute<theMinute){
            minuteDifference = 60-theMinute+displayMinute;
            if (hourDifference==0){
                hourDifference = 23;
            }else{
                hourDifference--;
            }
        }
    }

    /**
     * 切换闹钟的开关状态，关闭闹钟同时需要取消提醒的线程
     */
    private void httpPost(final int position){
        // The network call runs on the shared pool, off the thread that handler belongs to.
        // Results reach the UI only through handler messages.
        CrashApplication.imageManager.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try{
                    JSONObject jsonObject_post = new JSONObject();
                    jsonObject_post.put("uid", user_id);
                    jsonObject_post.put("aid", clockLists.get(position).getId());
                    // The requested status flips the current one: 1 becomes 0, and any other value
                    // becomes 1.
                    if (clockLists.get(position).getStatus()==1){
                        status = 0;
                    }else{
                        status = 1;
                    }
                    jsonObject_post.put("status", status);
                    // Set before the request and before getRing starts, because getRing reads this
                    // field and not the row.
                    aid = clockLists.get(position).getId();
                    String jsonSrting = MyHttpClient.getInstance().mHttpPost(Data.serverIP
                            + "/wake/alarm/switchAlarm", null, jsonObject_post);
                    JSONObject jsonObject_result = new JSONObject(jsonSrting);
                    // getString throws if "code" or "errorMsg" is missing. The catch below then
                    // turns that into message 2.
                    String code = jsonObject_result.getString("code");
                    jsonObject_result.getString("errorMsg");

                    // The local status changes only after the server accepts the request, so the
                    // next redraw of the row matches the server.
                    if (code.equals("1")){
                        clockLists.get(position).setStatus(status);
                        // getRing runs as a separate pool task for both on and off, and nothing
                        // waits for it. Its preference writes can land before or after the alarm
                        // is scheduled.
                        getRing();
                        Intent intent = new Intent(context, SystemAlarmClockActivity.class);
                        intent.putExtra("aid", aid);

                        // A wake time of "07:30" gives displayHour 7 and displayMinute 30. A value
                        // without a colon throws here, and the catch sends message 2.
                        String[] timeParts = clockLists.get(position).getWaketime().split(":");
                        displayHour = Integer.parseInt(timeParts[0]);
                        displayMinute = Integer.parseInt(timeParts[1]);
                        repeat = clockLists.get(position).getRepeatNumber();
                        MyAlarmManager myAlarmManager = new MyAlarmManager(context, aid, intent);
                        // This reads the status that was just stored: 1 schedules the alarm and 0
                        // cancels it.
                        if (clockLists.get(position).getStatus()==1){
                            // The ring screen reads the time and repeat days under these keys.
                            SharedPreferences.Editor editor = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit();
                            editor.putString(aid+"repeat", repeat);
                            editor.putInt(aid+"displayHour", displayHour);
                            editor.putInt(aid+"displayMinute", displayMinute);
                            editor.apply();
                            Log.i(TAG, "run: displayHour:"+displayHour+"\tdisplayMinute:"+displayMinute+"\trepeat:"+repeat);
                            String result = myAlarmManager.creatAlarmClock(displayHour, displayMinute, repeat);
                            Log.i(TAG, "run: result:"+result);
                            // Each path through this task that ends normally or throws an
                            // Exception sends exactly one of messages 0, 1 or 2, so isChanging is
                            // always cleared.
                            handler.sendEmptyMessage(1);
                        }else{
                            myAlarmManager.cancelAlarmClock();
                            handler.sendEmptyMessage(0);
                        }

                    }else {
                        handler.sendEmptyMessage(2);
                    }
                }catch (Exception e){
                    // A failed request is reported like a refused one, which also frees the
                    // switches again.
                    e.printStackTrace();
                    handler.sendEmptyMessage(2);
                }
            }
        });
    }

    /**
     * 获取闹钟的Ring
     */
    private void getRing(){
        CrashApplication.imageManager.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try{
                    JSONObject jsonObject_post = new JSONObject();
                    // The uid comes from LocalHostInfo, not from the user_id given to the
                    // constructor.
                    jsonObject_post.put("uid", LocalHostInfo.INSTANCE.getHostId());
                    jsonObject_post.put("aid", aid);
                    String jsonSrting = MyHttpClient.getInstance().mHttpPost(Data.serverIP
                            + "/wake/media/getRing", TAG, jsonObject_post);
                    JSONObject jsonObject_result = new JSONObject(jsonSrting);
                    String code = jsonObject_result.getString("code");
                    final String errorMsg = jsonObject_result.getString("errorMsg");

                    // For any other code, the server's errorMsg is shown with handler.post so the
                    // Toast runs on the handler's thread.
                    if (code.equals("1")){
                        JSONObject mJsonObject_resultData = jsonObject_result.getJSONObject("resultData");
                        String imageUrl = mJsonObject_resultData.getString("image");
                        String fileUrl = mJsonObject_resultData.getString("url");
                        int type = mJsonObject_resultData.getInt("type");
                        // This local aid, taken from the response, hides the field. It sets the
                        // file names and preference keys below.
                        int aid = mJsonObject_resultData.getInt("aid");
                        int mid = mJsonObject_resultData.getInt("mid");

                        String imageName = null;
                        // An image URL of three characters or fewer leaves imageName null. A URL
                        // ending "a/b.jpg" with aid 12 gives "12--alarmclockImage.jpg", because
                        // the last dot-separated part is the extension.
                        if (imageUrl.length()>3){
                            String [] imageUrlParts = imageUrl.split("\\.");
                            imageName = aid+"--"+"alarmclockImage" + "." + imageUrlParts[imageUrlParts.length-1];
                            Log.i(TAG, "run: imageName:"+imageName);
                        }

                        File imageFolder = CrashApplication.imageManager.getCacheFolder("camera");
                        File folder;
                        // Type 1 saves into the audio cache folder and any other type into the
                        // video folder.
                        if (type == 1){
                            folder = CrashApplication.imageManager.getCacheFolder("audio");
                        }else {
                            folder = CrashApplication.imageManager.getCacheFolder("video");
                        }
                        String [] fileUrlParts = fileUrl.split("\\.");
                        // The media name follows the same rule as the image name: with aid 12 and
                        // a URL ending ".mp3", it becomes "12--alarmclockMedia.mp3".
                        String mediaName = aid+"--"+"alarmclockMedia" + "." + fileUrlParts[fileUrlParts.length-1];
                        Log.i(TAG, "run: mediaName:"+mediaName);

                        String getImagePath = CrashApplication.imageManager.downloadAndCoverFile(imageFolder, imageUrl, imageName);
                        String saveFilePath = CrashApplication.imageManager.downloadAndCoverFile(folder, fileUrl, mediaName);

                        //先将图片和媒体文件以aid为文件名字段保存，然后保存路径名String到sharePreference中
                        SharedPreferences sharedPreferences = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString(aid+"getImagePath",getImagePath);
                        editor.putString(aid+"saveFilePath",saveFilePath);
                        editor.putInt(aid+"type",type);
                        editor.putInt(aid+"mid",mid);
                        editor.apply();
                    }else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context,errorMsg,Toast.LENGTH_SHORT).show();
                            }
                        });

                    }

                }catch (Exception e){
                    // Failures here are only printed. getRing sends no handler message, so the
                    // switch and isChanging are not affected.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Built with no Looper argument, so it is bound to the thread that creates the adapter. Every
     * case clears isChanging.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                // Message 0: the alarm was switched off and cancelled.
                case 0:
                    isChanging = false;
                    click_Switch.setButtonDrawable(R.drawable.toggle_btn_unchecked);
                    Toast.makeText(context,"成功关闭闹钟", Toast.LENGTH_SHORT).show();
                    break;
                // Message 1: the alarm was switched on and scheduled. Unlike switching off, this
                // shows no toast.
                case 1:
                    click_Switch.setButtonDrawable(R.drawable.toggle_btn_checked);
                    isChanging = false;
                    break;
                // Message 2: the server refused or the request failed. The switch drawable is left
                // as it was.
                case 2:
                    isChanging = false;
                    Toast.makeText(context,"数据传输异常", Toast.LENGTH_SHORT).show();
                    break;
                default:break;
            }
        }
    };
}
