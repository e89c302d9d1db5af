/*
 * Screen for creating or editing one alarm. It starts from the current time or from a Clock passed
 * as the "editClock" extra, and lets the user set the time, repeat days, call voice and voice tip
 * through dialogs. On save it posts JSON to the server on a pool thread. On success it uses the
 * returned aid to download image and media files, store their paths and the schedule in "userinfo"
 * preferences under aid-prefixed keys, and register a system alarm through MyAlarmManager.
 * displayHour/displayMinute, repeat, sex and tipSwitch are shared between the dialog handlers in
 * onClick and saveAlarm.
 */
package com.galvevia.alarmclock.activity.clock;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.galvevia.alarmclock.CrashApplication;
import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.BaseActivity;
import com.galvevia.alarmclock.activity.clock.topup.GoldTopUp_Activity;
import com.galvevia.alarmclock.activity.community.SystemAlarmClockActivity;
import com.galvevia.alarmclock.adapter.MyListViewAdapter_SetClockType;
import com.galvevia.alarmclock.bean.Character_clock;
import com.galvevia.alarmclock.bean.Clock;
import com.galvevia.alarmclock.bean.Data;
import com.galvevia.alarmclock.tools.MyAlarmManager;
import com.galvevia.alarmclock.tools.MyHttpClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

/*
设置闹钟
 */
public class AddAlarmClock_Activity extends BaseActivity {

    /**
     * displayTime shows the "HH:mm" text; the repeat TextView's label is also read back by
     * setRepeat to restore which day boxes are ticked.
     */
    private TextView displayTime, setRepeat_TextView_addAlarmClock;
    /**
     * Hour and minute are kept as strings that resetDisplayTime zero-pads ("7" becomes "07"), and
     * they are parsed back with Integer.parseInt for the picker and for scheduling.
     */
    private String displayHour;
    private String displayMinute;
    private String displayCustom;
    /**
     * Holds whichever dialog was opened last (time, repeat or clock type), so each cancel() in
     * onClick and OK_setReapet closes that most recent one.
     */
    private AlertDialog alertDialog;
    /**
     * Layout id handed to BaseActivity for this screen.
     */
    @Override
    protected int getContentView() {
        return R.layout.add_alarm_clock_02;
    }

    private ListView listView_setClockType;
    private TextView setClockType_TextView01_addAlarmClock;
    /**
     * These role rows are only set VISIBLE, with their texts, once a row in the clock-type list is
     * clicked.
     */
    private RelativeLayout require_LinearLayout_addAlarmClock;
    private RelativeLayout introduce_LinearLayout_addAlarmClock;
    private TextView require_TextView_addAlarmClock;
    private TextView introduce_TextView_addAlarmClock;
    /**
     * Comma-separated day numbers, 1 for Monday through 7 for Sunday. It defaults to all seven, is
     * replaced by editClock's value when editing, and by repeatList's text once the repeat dialog
     * is confirmed.
     */
    private String repeat="1,2,3,4,5,6,7";
    /**
     * Chinese day labels collected in the same Monday-to-Sunday order as repeatList, used only to
     * build the summary label.
     */
    private List<String> displayCustomList=new ArrayList();
    private List<Integer> repeatList=new ArrayList<>();
    /**
     * Set true only by OK_setReapet; until then saveAlarm sends repeat exactly as it was loaded or
     * defaulted.
     */
    private boolean isSetReapet=false;
    private LayoutInflater inflater;
    /**
     * Rebound to a freshly inflated dialog view on every setRepeat call, and null until that first
     * call, so OK_setReapet depends on setRepeat having run.
     */
    private CheckBox Monday_RadioButton_SetRepeat,Tuesday_RadioButton_SetRepeat,Wednesday_RadioButton_SetRepeat,
            Thursday_RadioButton_SetRepeat,Friday_RadioButton_SetRepeat,Saturday_RadioButton_SetRepeat,Sunday_RadioButton_SetRepeat;

    /**
     * The female button maps to sex 0, male to 1 and random to 2; onClick keeps the three mutually
     * exclusive by hand.
     */
    private RadioButton random_addAlarmClock,female_addAlarmClock,male_addAlarmClock;
    private ToggleButton tipSwitch_addAlarmClock;
    private EditText  giveTips_addAlarmClock,remark_addAlarmClock;
    /**
     * Starts at 2, matching the random button, and is sent to the server as "callsex".
     */
    private int sex=2;
    /**
     * Mirrors the toggle as 0 or 1 and is sent as "freestatus".
     */
    private int tipSwitch=0;
    /**
     * "userinfo" preferences: supplies user_id and also receives the per-alarm entries written
     * after a successful save.
     */
    private SharedPreferences sharedPreferences;
    private int currentHour;
    private int currentMinute;
    /**
     * Loaded from editClock, but saveAlarm sends a fixed status of 1 rather than this field.
     */
    private int switchStatus=1;//1为开启,0为关闭
    private ImageView guidance_addalarmclock;//引导
    /**
     * 0 for a new alarm, otherwise the edited Clock's id; sent to the server as "id".
     */
    private int clock_id=0;
    private Clock editClock;
    /**
     * Falls back to 0 when no user_id is stored.
     */
    private int user_id;
    /**
     * setClockType appends five blank entries on each call, so the list grows every time that
     * dialog is opened.
     */
    private List<Character_clock> characterLists=new ArrayList<>();
    private final String TAG="AddAlarmClock_Activity";
    /**
     * Built as "<aid>--alarmclockImage.<ext>" and "<aid>--alarmclockMedia.<ext>" from the server's
     * URLs; imageName keeps its previous value, null at first, when the image URL is too short.
     */
    private String imageName,mediaName;
    /**
     * Shown for the whole save and dismissed by the handler or by the server-error toast.
     */
    private ProgressDialog progressDialog;
    @SuppressLint("SimpleDateFormat")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initialize() runs before the edit branch because that branch writes into the views it
        // binds.
        super.onCreate(savedInstanceState);
        inflater=LayoutInflater.from(this);
        //获取用户信息
        sharedPreferences = getSharedPreferences("userinfo", MODE_PRIVATE);
        // The id is read once here and reused as "uid" in every save.
        user_id =sharedPreferences.getInt("user_id",0);
        //绑定控件
        initialize();
        progressDialog=new ProgressDialog(this);
        progressDialog.setMessage("传输中。。。");
        //设置当前时间
        Calendar calendar=Calendar.getInstance();
        // Defaults are unpadded here, for example 7 and 5; resetDisplayTime at the end turns them
        // into "07" and "05".
        currentHour=calendar.get(Calendar.HOUR_OF_DAY);
        currentMinute=calendar.get(Calendar.MINUTE);
        displayHour=currentHour+"";
        displayMinute=currentMinute+"";
        //获取编辑闹钟的信息
        editClock=getIntent().getParcelableExtra("editClock");
        // Edit mode: every field below is overwritten from the passed Clock; otherwise the
        // defaults above stay.
        if(editClock!=null){
            clock_id=editClock.getId();
            Log.i("editClock", editClock.toString());
            //重复
            repeat=editClock.getRepeatNumber();
            setRepeat_TextView_addAlarmClock.setText(editClock.getRepeats());
            //设置时间
            String[] wakeTime = editClock.getWaketime().split(":");
            displayHour = wakeTime[0];
            displayMinute = wakeTime[1];
            //设置开关状态
            switchStatus = editClock.getStatus();
            //设置称呼
            sex = editClock.getSex();
            // Any sex value other than 0 or 1 is shown as random.
            if(sex==0){
                female_addAlarmClock.setChecked(true);
                male_addAlarmClock.setChecked(false);
                random_addAlarmClock.setChecked(false);
            }else if(sex==1){
                female_addAlarmClock.setChecked(false);
                male_addAlarmClock.setChecked(true);
                random_addAlarmClock.setChecked(false);
            }else {
                female_addAlarmClock.setChecked(false);
                male_addAlarmClock.setChecked(false);
                random_addAlarmClock.setChecked(true);
            }
            //设置语音状态
            tipSwitch=editClock.getFreeStatus();
            //语音价格
            giveTips_addAlarmClock.setText(editClock.getFree()+"");
            // Any non-zero freeStatus turns the toggle on.
            if(tipSwitch==0){
                tipSwitch_addAlarmClock.setChecked(false);
            }else {
                tipSwitch_addAlarmClock.setChecked(true);
            }
            //给自己的悄悄话
            remark_addAlarmClock.setText(editClock.getRemark());
        }
        //处理时间
        resetDisplayTime();
        // The label is set only after padding, so an edited "7:5" shows as "07:05".
        displayTime.setText(displayHour+":"+displayMinute);
    }


    /**
     * Builds the save request on CrashApplication's pool thread, then reports through the handler
     * or runOnUiThread because views must only be touched on the main thread.
     */
    private void saveAlarm(){
        progressDialog.show();
        CrashApplication.imageManager.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try{
                    JSONObject jsonObject_post = new JSONObject();

                    //设置所要设置的闹钟
                    jsonObject_post.put("uid", user_id);
                    // 0 asks the server to create an alarm; a non-zero id comes from the edited
                    // Clock.
                    jsonObject_post.put("id", clock_id);
                    jsonObject_post.put("assignUser", 0);
                    //设置重复
                    if(isSetReapet){
                        // List.toString gives "[1, 3, 5]", and stripping the brackets sends "1, 3,
                        // 5" with spaces. An empty list sends "".
                        repeat=repeatList.toString().substring(1,repeatList.toString().length()-1);
                    }
                    Log.i(TAG, "run: repeat:"+repeat);
                    jsonObject_post.put("repeats",repeat);

                    //闹铃时间
                    jsonObject_post.put("waketime",displayHour+":"+displayMinute);
                    Log.i(TAG, "waketime:"+displayHour+":"+displayMinute);
                    //开关状态
                    jsonObject_post.put("status", 1);
                    //闹钟方案
                    jsonObject_post.put("type", 0);
                    //角色
                    jsonObject_post.put("roleId", 0);
                    jsonObject_post.put("role", "角色");
                    //给自己的悄悄话
                    String remark=remark_addAlarmClock.getText().toString();
                    jsonObject_post.put("remark", remark);
                    //语音价格
                    int free=0;
                    // An empty field sends 0. Non-numeric text makes parseInt throw, and the outer
                    // catch reports a failed save before any request is made.
                    if(!TextUtils.isEmpty(giveTips_addAlarmClock.getText())){
                        free= Integer.parseInt(giveTips_addAlarmClock.getText()+"");
                    }
                    jsonObject_post.put("free", free);
                    //语音状态
                    jsonObject_post.put("freestatus", tipSwitch);
                    jsonObject_post.put("callsex", sex);
                    // The response string is parsed as JSON; a null result is handled just below.
                    String jsonSrting = MyHttpClient.getInstance().mHttpPost(Data.serverIP+"/wake/alarm/saveAlarm", "AddAlarmClock_Activity", jsonObject_post);
                    // A null response is reported as a failed save (message 0).
                    if(jsonSrting==null){
                        handler.sendEmptyMessage(0);
                    }else{
                        final JSONObject jsonObject_result=new JSONObject(jsonSrting);
                        // Only code "1" counts as success. A missing "code" or "errorMsg" makes
                        // getString throw, which the outer catch turns into message 0.
                        String code=jsonObject_result.getString("code");
                        final   String errorMsg=jsonObject_result.getString("errorMsg");
                        if(code.equals("1")){
                            //处理事宜
                            final JSONObject mJsonObject_resultData=jsonObject_result.getJSONObject("resultData");
                            String imageUrl=mJsonObject_resultData.getString("image");
                            final String fileUrl=mJsonObject_resultData.getString("url");
                            // type 1 selects the audio cache folder; any other value selects the
                            // video folder.
                            int type=mJsonObject_resultData.getInt("type");
                            int aid=mJsonObject_resultData.getInt("aid");//提醒id
                            int mid=mJsonObject_resultData.getInt("mid");//语音id
                           // For a URL ending "a.b.png", splitting on dots leaves "png", so aid 42
                           // gives "42--alarmclockImage.png".
                           if(imageUrl.length()>3){
                               String [] imageUrlParts=imageUrl.split("\\.");
                               imageName=aid+"--alarmclockImage."+imageUrlParts[imageUrlParts.length-1];
                               Log.i(TAG, "run: imageName:"+imageName);
                           }
                            final File imageFolder= CrashApplication.imageManager.getCacheFolder("camera");
                            final File folder;
                            if (type==1){
                                folder= CrashApplication.imageManager.getCacheFolder("audio");
                            }else {
                                folder= CrashApplication.imageManager.getCacheFolder("video");
                            }
                            // The media name follows the same scheme as the image name; a URL with
                            // no dot uses the whole URL as the extension part.
                            String[] fileUrlParts=fileUrl.split("\\.");
                            mediaName=aid+"--alarmclockMedia."+fileUrlParts[fileUrlParts.length-1];
                            Log.i(TAG, "run: mediaName:"+mediaName);
                            // A second pool task does the downloads and scheduling, so the outer
                            // task posts success and calls finish() without waiting for it.
                            CrashApplication.imageManager.threadPool.execute(new Runnable() {
                                @Override
                                public void run() {
                                    // Each download returns a local path that is stored below for
                                    // later use with this aid.
                                    final  String getImagePath= CrashApplication.imageManager.downloadAndCoverFile(imageFolder,imageUrl,imageName);
                                    final String saveFilePath=CrashApplication.imageManager.downloadAndCoverFile(folder,fileUrl,mediaName);
                                    // The padded strings parse back to plain ints, so "07" becomes
                                    // 7 for the alarm manager.
                                    int displayHour=Integer.parseInt(AddAlarmClock_Activity.this.displayHour);
                                    int displayMinute=Integer.parseInt(AddAlarmClock_Activity.this.displayMinute);
                                   // Keys are the aid followed by a field name, so aid 42 writes
                                   // "42getImagePath", "42repeat", "42displayHour" and so on;
                                   // apply() writes asynchronously.
                                   final SharedPreferences.Editor editor=sharedPreferences.edit();
                                    editor.putString(aid+"getImagePath",getImagePath);
                                    editor.putString(aid+"saveFilePath",saveFilePath);
                                    editor.putString(aid+"repeat",repeat);
                                    editor.putInt(aid+"displayHour",displayHour);
                                    editor.putInt(aid+"displayMinute",displayMinute);
                                    editor.putInt(aid+"type",type);
                                    editor.putInt(aid+"mid",mid);
                                    editor.apply();
                                    //新建闹钟
                                    final Intent intent = new Intent(AddAlarmClock_Activity.this, SystemAlarmClockActivity.class);
                                    intent.putExtra("aid",aid);
                                    MyAlarmManager myAlarmManager = new MyAlarmManager(AddAlarmClock_Activity.this, aid, intent);
                                    // Registers the system alarm from the hour, minute and the
                                    // repeat string sent to the server.
                                    String result = myAlarmManager.creatAlarmClock(displayHour, displayMinute, repeat);
                                    Log.i(TAG, "run: 新建闹钟:"+aid);
                                    Log.i(TAG, "run: result:"+result);
                                }
                            });
                            // Success is reported and the screen closes as soon as the server
                            // accepts the alarm, before the downloads finish.
                            handler.sendEmptyMessage(1);
                            finish();
                        }else{
                            // A non-"1" code shows the server's errorMsg and dismisses the
                            // progress dialog on the UI thread; the screen stays open.
                            AddAlarmClock_Activity.this.runOnUiThread(new Runnable(){
                                public void run() {
                                    Toast.makeText(getBaseContext(), errorMsg, Toast.LENGTH_SHORT).show();
                                    progressDialog.dismiss();
                                }
                            });
                        }
                    }
                }catch (Exception e){
                    // Any JSON, parsing or request failure in the outer task becomes message 0.
                    e.printStackTrace();
                    handler.sendEmptyMessage(0);
                }
            }
        });

    }

    /**
     * Created as a field during construction on the main thread, so handleMessage runs there.
     * Message 0 means failure and 1 means success, and both dismiss the progress dialog.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){

                case 0:{
                    Toast.makeText(AddAlarmClock_Activity.this,"保存闹钟失败！",Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                    break;
                }
                case 1:{
                    Toast.makeText(AddAlarmClock_Activity.this,"保存闹钟成功！",Toast.LENGTH_SHORT).show();

                    progressDialog.dismiss();
                    break;
                }
            }
        }
    };

    /**
     * Rebuilds both lists from scratch by checking the boxes Monday to Sunday in fixed order, so
     * repeatList is always ascending.
     */
    private void OK_setReapet(){
        isSetReapet=true;
        displayCustomList.clear();
        repeatList.clear();
        if (Monday_RadioButton_SetRepeat.isChecked()){
            displayCustom="周一";
            displayCustomList.add(displayCustom);
            repeatList.add(1);
        }
        if(Tuesday_RadioButton_SetRepeat.isChecked()){
            displayCustom="周二";
            displayCustomList.add(displayCustom);
            repeatList.add(2);
        }
        if (Wednesday_RadioButton_SetRepeat.isChecked()){
            displayCustom="周三";
            displayCustomList.add(displayCustom);
            repeatList.add(3);
        }
        if(Thursday_RadioButton_SetRepeat.isChecked()){
            displayCustom="周四";
            displayCustomList.add(displayCustom);
            repeatList.add(4);
        }
        if(Friday_RadioButton_SetRepeat.isChecked()){
            displayCustom="周五";
            displayCustomList.add(displayCustom);
            repeatList.add(5);
        }
        if (Saturday_RadioButton_SetRepeat.isChecked()){
            displayCustom="周六";
            displayCustomList.add(displayCustom);
            repeatList.add(6);
        }
        if (Sunday_RadioButton_SetRepeat.isChecked()){
            displayCustom="周日";
            displayCustomList.add(displayCustom);
            repeatList.add(7);
        }
        String displayCustomText=displayCustomList.toString();
        // Seven days are labelled "每天" and none "仅响一次"; otherwise the labels are joined, so Monday
        // and Friday give "周一, 周五". setRepeat recognises all three forms.
        if(displayCustomList.size()==7){
            setRepeat_TextView_addAlarmClock.setText("每天");
        }else if(displayCustomList.size()==0){
            setRepeat_TextView_addAlarmClock.setText("仅响一次");
        }else {
            setRepeat_TextView_addAlarmClock.setText(displayCustomText.substring(1,displayCustomText.length()-1));
        }
        // Closes the repeat dialog, which alertDialog still holds from setRepeat.
        alertDialog.cancel();
    }

    /**
     * Opens a list dialog of role entries; clicking a row closes it and fills the require and
     * introduce rows from that entry.
     */
    private void setClockType(){
        //注意如果两个视图都要加监听器，到不同的视图里面设置监听器（我的Activity是倒置的）
        View setclocktype_view = inflater.inflate(R.layout.setclocktype_addalarmclock, null);
        alertDialog=new AlertDialog.Builder(this)
                .setView(setclocktype_view).create();
        alertDialog.show();
        listView_setClockType = (ListView) setclocktype_view.findViewById(R.id.listView_setClockType);
        //模拟数据

        characterLists.add(new Character_clock());
        characterLists.add(new Character_clock());
        characterLists.add(new Character_clock());
        characterLists.add(new Character_clock());
        characterLists.add(new Character_clock());

        listView_setClockType.setAdapter(new MyListViewAdapter_SetClockType(setclocktype_view.getContext(),characterLists));
        listView_setClockType.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                alertDialog.cancel();
                require_LinearLayout_addAlarmClock.setVisibility(View.VISIBLE);
                introduce_LinearLayout_addAlarmClock.setVisibility(View.VISIBLE);
                setClockType_TextView01_addAlarmClock.setText("定制闹钟");
                // The clicked row position indexes characterLists directly.
                require_TextView_addAlarmClock.setText("角色要求："+characterLists.get(position).getName());
                introduce_TextView_addAlarmClock.setText("角色介绍：" +characterLists.get(position).getIntroduction());
            }
        });
        //设置监听器
        onClick(setclocktype_view);
    }
    /**
     * Inflates a new repeat dialog each time and ticks its boxes from the current summary label
     * before showing it.
     */
    private void setRepeat(){
        //注意如果两个视图都要加监听器，到不同的视图里面设置监听器（我的Activity是倒置的）
        View setRepeatCustom_view = inflater.inflate(R.layout.setrepeat_addalarmclock_custom, null);
        Monday_RadioButton_SetRepeat = (CheckBox) setRepeatCustom_view.findViewById(R.id.Monday_RadioButton_SetRepeat);
        Tuesday_RadioButton_SetRepeat = (CheckBox) setRepeatCustom_view.findViewById(R.id.Tuesday_RadioButton_SetRepeat);
        Wednesday_RadioButton_SetRepeat = (CheckBox) setRepeatCustom_view.findViewById(R.id.Wednesday_RadioButton_SetRepeat);
        Thursday_RadioButton_SetRepeat = (CheckBox) setRepeatCustom_view.findViewById(R.id.Thursday_RadioButton_SetRepeat);
        Friday_RadioButton_SetRepeat = (CheckBox) setRepeatCustom_view.findViewById(R.id.Friday_RadioButton_SetRepeat);
        Saturday_RadioButton_SetRepeat = (CheckBox) setRepeatCustom_view.findViewById(R.id.Saturday_RadioButton_SetRepeat);
        Sunday_RadioButton_SetRepeat = (CheckBox) setRepeatCustom_view.findViewById(R.id.Sunday_RadioButton_SetRepeat);


        String repeatText=setRepeat_TextView_addAlarmClock.getText().toString();
        String []week={"周一","周二","周三","周四","周五","周六","周日"};
        CheckBox []checkBox={Monday_RadioButton_SetRepeat,Tuesday_RadioButton_SetRepeat,Wednesday_RadioButton_SetRepeat,
                Thursday_RadioButton_SetRepeat,Friday_RadioButton_SetRepeat,Saturday_RadioButton_SetRepeat,
                Sunday_RadioButton_SetRepeat};
        //将已经选过的项目历史记录下来
        if (repeatText.contains("每天")) {
            for(int i=0;i<checkBox.length;i++){
                checkBox[i].setChecked(true);
            }
        } else if(!repeatText.contains("仅响一次")){
            for(int i=0;i<week.length;i++){
                if(repeatText.contains(week[i])){
                    checkBox[i].setChecked(true);
                }
            }
        }

        alertDialog=new AlertDialog.Builder(this)
                .setView(setRepeatCustom_view).create();
        alertDialog.show();
        //设置监听器
        onClick(setRepeatCustom_view);
    }

    /**
     * Pads a single-digit value with a leading zero, so "5" becomes "05" and "12" stays as it is;
     * a non-numeric single character makes parseInt throw.
     */
    private void resetDisplayTime(){
        //分钟
        if(displayMinute.length()==1&&Integer.parseInt(displayMinute)<10){
            displayMinute="0"+displayMinute;
        }
        //时钟
        if(displayHour.length()==1&&Integer.parseInt(displayHour)<10){
            displayHour="0"+displayHour;
        }
    }
    /**
     * Assigned when the time dialog opens and read by finishSetTime, so that case needs the time
     * dialog to have been opened first.
     */
    private TimePicker timePicker;
    //绑定各种控件
    private void initialize() {
        setRepeat_TextView_addAlarmClock = (TextView) findViewById(R.id.setRepeat_TextView_addAlarmClock);
        displayTime= (TextView) findViewById(R.id.displayTime);
        male_addAlarmClock= (RadioButton) findViewById(R.id.male_addAlarmClock);
        female_addAlarmClock= (RadioButton) findViewById(R.id.female_addAlarmClock);
        random_addAlarmClock= (RadioButton) findViewById(R.id.random_addAlarmClock);
        tipSwitch_addAlarmClock= (ToggleButton) findViewById(R.id.tipSwitch_addAlarmClock);
        giveTips_addAlarmClock= (EditText) findViewById(R.id.giveTips_addAlarmClock);
        remark_addAlarmClock= (EditText) findViewById(R.id.remark_addAlarmClock);
        guidance_addalarmclock= (ImageView) findViewById(R.id.guidance_addalarmclock);
        //获取参数文件
        SharedPreferences sharedPreferences=getSharedPreferences("enter",MODE_PRIVATE);
        boolean isFirstGuidanceAddAlarmClock=sharedPreferences.getBoolean("isFirstGuidanceAddAlarmClock",false);
        // Once the guidance has been dismissed, the flag stays true and the overlay is hidden on
        // every later launch.
        if(isFirstGuidanceAddAlarmClock){
            guidance_addalarmclock.setVisibility(View.GONE);
        }

    }
    /**
     * Dispatches on view id for both the activity's own views and buttons inside the dialog
     * layouts, such as finishSetTime and OK_setReapetCustom.
     */
    public void onClick(View v){
        switch (v.getId()){
            case R.id.return_AlarmClock:
                AlertDialog.Builder dialog=new AlertDialog.Builder(this);
                dialog.setTitle("是否保存闹钟？");
                // Saving is bound to the dialog's negative button and discarding to the positive
                // one.
                dialog.setNegativeButton("保存", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        saveAlarm();
                    }
                });
                dialog.setPositiveButton("放弃", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                });
                dialog.show();
                break;
            case R.id.save_AlarmClock:
                saveAlarm();
                break;
            case R.id.displayTime:
                //弹出设置时间框
                View displayTimeView = inflater.inflate(R.layout.add_alarm_clock_timepicker, null);
                // The dialog is shown before the picker is looked up and set to 24-hour mode with
                // the current padded values.
                alertDialog=new AlertDialog.Builder(this)
                        .setView(displayTimeView).create();
                alertDialog.show();
                onClick(displayTimeView);
                timePicker= (TimePicker) displayTimeView.findViewById(R.id.setClock_addAlarmClock);
                timePicker.setIs24HourView(true);
                timePicker.setCurrentHour(Integer.parseInt(displayHour));
                timePicker.setCurrentMinute(Integer.parseInt(displayMinute));

                break;

            // The three choices are unchecked by hand because onClick sets them directly; each
            // also changes the remark hint and the sex code.
            case   R.id.random_addAlarmClock:
                female_addAlarmClock.setChecked(false);
                male_addAlarmClock.setChecked(false);
                random_addAlarmClock.setChecked(true);
                remark_addAlarmClock.setHint("赶紧保存闹钟吧~到响铃时间，\n会有帅哥美女叫你起床的哦~");
                sex=2;
                break;
            case R.id.female_addAlarmClock:
                female_addAlarmClock.setChecked(true);
                male_addAlarmClock.setChecked(false);
                random_addAlarmClock.setChecked(false);
                sex=0;
                remark_addAlarmClock.setHint("赶紧保存闹钟吧~到响铃时间，\n会有帅哥叫你起床的哦~");
                break;
            case R.id.male_addAlarmClock:
                female_addAlarmClock.setChecked(false);
                male_addAlarmClock.setChecked(true);
                random_addAlarmClock.setChecked(false);
                sex=1;
                remark_addAlarmClock.setHint("赶紧保存闹钟吧~到响铃时间，\n会有美女叫你起床的哦~");
                break;
            case R.id.setRepeat_LinearLayout_addAlarmClock:
                setRepeat();
                break;
            case R.id.tipSwitch_addAlarmClock:
                // The toggle has already flipped when its click arrives, so its new state is
                // copied into tipSwitch as 1 or 0.
                if(tipSwitch_addAlarmClock.isChecked()){
                    tipSwitch=1;
                }else {
                    tipSwitch=0;
                }
                break;
            case R.id.guidance_addalarmclock:
                SharedPreferences sp=getSharedPreferences("enter",MODE_PRIVATE);
                SharedPreferences.Editor editor=sp.edit();
                // commit() writes synchronously, so the flag is stored before the overlay is
                // hidden.
                editor.putBoolean("isFirstGuidanceAddAlarmClock",true);
                editor.commit();
                guidance_addalarmclock.setVisibility(View.GONE);
                break;

            case R.id.finishSetTime:
                // Reads the picker, pads both parts, refreshes the label and closes the dialog;
                // for 6:30 the label becomes "06:30".
                displayMinute=timePicker.getCurrentMinute()+"";
                displayHour=timePicker.getCurrentHour()+"";
                resetDisplayTime();
                displayTime.setText(displayHour+":"+displayMinute);
                alertDialog.cancel();
                break;
            case R.id.goToTopUp:
                Intent intent=new Intent(this, GoldTopUp_Activity.class);
                startActivity(intent);
                break;
            //自定义重复策略的Dialog确认
            case R.id.OK_setReapetCustom:
                OK_setReapet();
             break;
            // Closes the repeat dialog without touching repeatList or isSetReapet, so the previous
            // repeat choice stays in force.
            case R.id.cancel_setReapetCustom:
                alertDialog.cancel();
                break;
            default:break;
        }
    }
}
