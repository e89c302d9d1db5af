/*
 * Lets the user set up or edit an alarm and uploads it to the server as a signed form post.
 * onCreate binds the views. When an "editClock" extra is present, it copies that clock's time,
 * repeat days, sex, tip amount and switches into the widgets and fields, and keeps its id for the
 * upload. onClick routes each button by view id: the repeat and clock-type dialogs rewrite the
 * fields they own, and save or the return dialog call httpPost. httpPost reads the shared fields,
 * sends them from a worker thread and reports through the handler, whose toasts run on the main
 * thread.
 */
package com.galvevia.alarmclock.clock;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.adapter.MyListViewAdapter_SetClockType;
import com.galvevia.alarmclock.bean.Data;
import com.galvevia.alarmclock.clock.topup.GoldTopUp_Activity;
import com.galvevia.alarmclock.bean.Character_clock;
import com.galvevia.alarmclock.bean.Clock;
import com.galvevia.alarmclock.tools.securityutils.MD5Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class AddAlarmClock_Activity extends Activity{
	private SharedPreferences sharedPreferences;
	/**
	 * Read from the "userinfo" preferences in onCreate and 0 when no id is stored; sent as "uid".
	 */
	private int user_id;
	/**
	 * Built from Data.serverIP when the activity is created; every save posts here.
	 */
	private String serverPath= Data.serverIP+"/wake/alarm/saveAlarm";
	
	private TextView setRepeat_TextView_addAlarmClock;
	private TextView setClockType_TextView01_addAlarmClock;
	private TextView require_TextView_addAlarmClock;
	private TextView introduce_TextView_addAlarmClock;
	private RelativeLayout require_LinearLayout_addAlarmClock;
	private RelativeLayout introduce_LinearLayout_addAlarmClock;
	
	private RadioButton male_addAlarmClock;
	private RadioButton female_addAlarmClock;
	
	private CheckBox Monday_RadioButton_SetRepeat;
	private CheckBox Tuesday_RadioButton_SetRepeat;
	private CheckBox Wednesday_RadioButton_SetRepeat;
	private CheckBox Thursday_RadioButton_SetRepeat;
	private CheckBox Friday_RadioButton_SetRepeat;
	private CheckBox Saturday_RadioButton_SetRepeat;
	private CheckBox Sunday_RadioButton_SetRepeat;
	private EditText giveTips_addAlarmClock;
	
	private TimePicker timePicker;
	private AlertDialog dialog_setRepeatCustom;
	private LayoutInflater inflater;
	private String displayCustom;
	private List<String> displayCustomList=new ArrayList<String>();
	/**
	 * Day numbers 1 (Monday) to 7 (Sunday) in week order; httpPost sends them as "repeats", so [1,
	 * 3] goes out as "1, 3".
	 */
	private List<Integer> repeatList=new ArrayList<Integer>();
	
	/**
	 * 0 means female and 1 male, matching the radio buttons in onClick and the edit prefill; sent
	 * as "callsex".
	 */
	private int sex=0;
	private int currentHour;
	private int currentMinute;
	/**
	 * Kept as strings so httpPost can zero-pad them in place; the time picker listener overwrites
	 * them with unpadded numbers.
	 */
	private String displayHour;
	private String displayMinute;
	
	private ToggleButton tipSwitch_addAlarmClock;;
	/**
	 * 1 while the tip toggle is on, else 0; sent as "freestatus".
	 */
	private int tipSwitch=0;
	/**
	 * 1 for a new alarm, the edited clock's status otherwise; nothing on this screen changes it.
	 */
	private int switchStatus=1;
	
	/**
	 * 0 for a new alarm, the edited clock's id otherwise; sent as "id".
	 */
	private int clock_id=0;
	private Clock editClock;
	
	private ListView listView_setClockType;
	private List<Character_clock> characterLists=new ArrayList<Character_clock>();
	
	/**
	 * Created on the main thread with the activity, so messages from the upload thread show their
	 * toasts there: 1 when the server answered code "1", 0 on any failure.
	 */
	private Handler handler=new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Toast.makeText(AddAlarmClock_Activity.this, "保存闹钟失败！", Toast.LENGTH_SHORT).show();
				break;
			case 1:
				Toast.makeText(AddAlarmClock_Activity.this, "保存闹钟成功！", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	@SuppressLint("SimpleDateFormat")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_alarm_clock_02);
		inflater=LayoutInflater.from(this);
		sharedPreferences=getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		user_id=sharedPreferences.getInt("user_id", 0);
		// Must run before the edit prefill below, which writes into the widgets this binds.
		initialize();
		Calendar calendar=Calendar.getInstance();
		currentHour=calendar.get(Calendar.HOUR_OF_DAY);
		currentMinute=calendar.get(Calendar.MINUTE);
		// Defaults for a new alarm, unpadded: 7 and 5 stay "7" and "5" until httpPost pads them to
		// "07" and "05".
		displayHour=currentHour+"";
		displayMinute=currentMinute+"";
		
		editClock=getIntent().getParcelableExtra("editClock");
		if (editClock!=null) {
			clock_id=editClock.getId();
			Log.i("editClock", editClock.toString());
			setRepeat_TextView_addAlarmClock.setText(editClock.getRepeats());
			// The saved days stand until the repeat dialog is confirmed, read from the label as
			// that dialog reads it.
			String[] week={"周一","周二","周三","周四","周五","周六","周日"};
			for (int i = 0; i < week.length; i++) {
				// A "每天" label adds all seven days; otherwise each day whose label appears is
				// added, so "周一, 周三" gives [1, 3].
				if (editClock.getRepeats().contains("每天") || editClock.getRepeats().contains(week[i])) {
					repeatList.add(i+1);
				}
			}
			// Expects "H:M"; without a colon waketime[1] throws. For "07:05" the strings stay "07"
			// and "05" while the picker gets 7 and 5.
			String[] waketime=editClock.getWaketime().split(":");
			displayHour=waketime[0];
			displayMinute=waketime[1];
			Log.i("displayHour", displayHour);
			Log.i("displayMinute", displayMinute);
			timePicker.setCurrentHour(Integer.parseInt(displayHour));
			timePicker.setCurrentMinute(Integer.parseInt(displayMinute));
			
			switchStatus=editClock.getStatus();
			sex=editClock.getSex();
			if (sex==0) {
				female_addAlarmClock.setChecked(true);
				male_addAlarmClock.setChecked(false);
			}else {
				female_addAlarmClock.setChecked(false);
				male_addAlarmClock.setChecked(true);
			}
			tipSwitch=editClock.getFreeStatus();
			// Shown as text so httpPost can parse it back from the field.
			giveTips_addAlarmClock.setText(editClock.getFree()+"");
			if (tipSwitch==0) {
				tipSwitch_addAlarmClock.setChecked(false);
			}else {
				tipSwitch_addAlarmClock.setChecked(true);
			}
		}
        
		// Registered only after the prefill, so the setCurrentHour/Minute calls above do not reach
		// it and the strings split from waketime stay as they are.
		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				displayHour=hourOfDay+"";
				displayMinute=minute+"";
			}
		});
	}
	
	/**
	 * One handler for the screen and its dialogs, chosen by view id; the cases share the fields
	 * above, so each depends on the state that earlier clicks left.
	 */
	public void onClick(View v) {
		
		switch (v.getId()) {
		
		// 保存闹钟，上传网络服务器
		case R.id.save_AlarmClock:
			httpPost();
			break;
			
		case R.id.female_addAlarmClock:
			female_addAlarmClock.setChecked(true);
			male_addAlarmClock.setChecked(false);
			sex=0;
			break;
		case R.id.male_addAlarmClock:
			female_addAlarmClock.setChecked(false);
			male_addAlarmClock.setChecked(true);
			sex=1;
			break;

		case R.id.setRepeat_LinearLayout_addAlarmClock: //设置重复时间
			// A fresh dialog view is inflated on each open, and the day fields point at its
			// checkboxes; the OK case reads them, so it needs this case to have run first.
			View setRepeatCustom_view=inflater.inflate(R.layout.setrepeat_addalarmclock_custom, null);
			Monday_RadioButton_SetRepeat=(CheckBox) setRepeatCustom_view.findViewById(R.id.Monday_RadioButton_SetRepeat);
			Tuesday_RadioButton_SetRepeat=(CheckBox) setRepeatCustom_view.findViewById(R.id.Tuesday_RadioButton_SetRepeat);
			Wednesday_RadioButton_SetRepeat=(CheckBox) setRepeatCustom_view.findViewById(R.id.Wednesday_RadioButton_SetRepeat);
			Thursday_RadioButton_SetRepeat=(CheckBox) setRepeatCustom_view.findViewById(R.id.Thursday_RadioButton_SetRepeat);
			Friday_RadioButton_SetRepeat=(CheckBox) setRepeatCustom_view.findViewById(R.id.Friday_RadioButton_SetRepeat);
			Saturday_RadioButton_SetRepeat=(CheckBox) setRepeatCustom_view.findViewById(R.id.Saturday_RadioButton_SetRepeat);
			Sunday_RadioButton_SetRepeat=(CheckBox) setRepeatCustom_view.findViewById(R.id.Sunday_RadioButton_SetRepeat);
			
			String repeatText=setRepeat_TextView_addAlarmClock.getText().toString();
			String[] week={"周一","周二","周三","周四","周五","周六","周日"};
			CheckBox[] checkBox={Monday_RadioButton_SetRepeat,Tuesday_RadioButton_SetRepeat,Wednesday_RadioButton_SetRepeat,Thursday_RadioButton_SetRepeat
					,Friday_RadioButton_SetRepeat,Saturday_RadioButton_SetRepeat,Sunday_RadioButton_SetRepeat};
			// Boxes are pre-checked from the current label: "每天" checks all, "仅响一次" none, and any
			// other label checks each day it names.
			if (repeatText.contains("每天")) {
				for (int i = 0; i < checkBox.length; i++) {
					checkBox[i].setChecked(true);;
				}
			}else if(!repeatText.contains("仅响一次")) {
			for (int i = 0; i < week.length; i++) {
				if (repeatText.contains(week[i])) {
					checkBox[i].setChecked(true);
				}
			}
			}
			// Stored in the field shared with the clock-type dialog, so the OK and cancel cases
			// close whichever dialog was opened last.
			dialog_setRepeatCustom=new AlertDialog.Builder(this)
			.setView(setRepeatCustom_view).create();
			dialog_setRepeatCustom.show();
			onClick(setRepeatCustom_view);
			break;
		case R.id.setClockType_LinearLayout_addAlarmClock:
			View setclocktype_view=inflater.inflate(R.layout.setclocktype_addalarmclock, null);
			dialog_setRepeatCustom=new AlertDialog.Builder(this)
			.setView(setclocktype_view).create();
			dialog_setRepeatCustom.show();
			
			listView_setClockType=(ListView) setclocktype_view.findViewById(R.id.listView_setClockType);
			characterLists.add(new Character_clock());
			characterLists.add(new Character_clock());
			characterLists.add(new Character_clock());
			characterLists.add(new Character_clock());
			characterLists.add(new Character_clock());
			
			listView_setClockType.setAdapter(new MyListViewAdapter_SetClockType(setclocktype_view.getContext(), characterLists));
			listView_setClockType.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					// Picking an entry closes the dialog, shows the requirement and introduction
					// rows, and fills them from the entry at that position.
					dialog_setRepeatCustom.cancel();
					require_LinearLayout_addAlarmClock.setVisibility(View.VISIBLE);
					introduce_LinearLayout_addAlarmClock.setVisibility(View.VISIBLE);
					setClockType_TextView01_addAlarmClock.setText("定制闹钟");
					require_TextView_addAlarmClock.setText("角色要求："+characterLists.get(position).getName());
					introduce_TextView_addAlarmClock.setText("角色介绍："+characterLists.get(position).getIntroduction());
				}
			});
			
			onClick(setclocktype_view);
			break;
		case R.id.tipSwitch_addAlarmClock:
			// isChecked already reflects the click, so tipSwitch follows the toggle's new state.
			if (tipSwitch_addAlarmClock.isChecked()) {
				tipSwitch=1;
			}else {
				tipSwitch=0;
			}
			break;
		case R.id.goToTopUp:
			startActivity(new Intent(this,GoldTopUp_Activity.class));
			break;
	//自定义重复的确定按钮
		case R.id.OK_setReapetCustom:
			// Both lists are rebuilt from scratch, so an unchecked day drops out of the next
			// upload.
			displayCustomList.clear();
			repeatList.clear();
			if (Monday_RadioButton_SetRepeat.isChecked()) {
				displayCustom="周一";
				displayCustomList.add(displayCustom);
				repeatList.add(1);
			}
			if (Tuesday_RadioButton_SetRepeat.isChecked()) {
				displayCustom="周二";
				displayCustomList.add(displayCustom);
				repeatList.add(2);
			}
			if (Wednesday_RadioButton_SetRepeat.isChecked()) {
				displayCustom="周三";
				displayCustomList.add(displayCustom);
				repeatList.add(3);
			}
			if (Thursday_RadioButton_SetRepeat.isChecked()) {
				displayCustom="周四";
				displayCustomList.add(displayCustom);
				repeatList.add(4);
			}
			if (Friday_RadioButton_SetRepeat.isChecked()) {
				displayCustom="周五";
				displayCustomList.add(displayCustom);
				repeatList.add(5);
			}
			if (Saturday_RadioButton_SetRepeat.isChecked()) {
				displayCustom="周六";
				displayCustomList.add(displayCustom);
				repeatList.add(6);
			}
			if (Sunday_RadioButton_SetRepeat.isChecked()) {
				// same label as in the week array, so the selection can be restored
				displayCustom="周日";
				displayCustomList.add(displayCustom);
				repeatList.add(7);
			}
			// The list's toString gives "[周一, 周三]", and the substring strips the brackets to "周一,
			// 周三". Seven days collapse to "每天" and none to "仅响一次", the labels that the dialog and
			// the edit prefill read back.
			String displayCustomText=displayCustomList.toString();
			if (displayCustomList.size()==7) {
				setRepeat_TextView_addAlarmClock.setText("每天");
			}else if(displayCustomList.size()==0) {
				setRepeat_TextView_addAlarmClock.setText("仅响一次");
			}else {
				setRepeat_TextView_addAlarmClock.setText(displayCustomText.substring(1, displayCustomText.length()-1));
			}
			dialog_setRepeatCustom.cancel();
			break;
	//自定义重复的取消按钮
		case R.id.cancel_setReapetCustom:
			dialog_setRepeatCustom.cancel();
			break;
	//返回
		case R.id.return_AlarmClock:
			// "保存" is on the negative button and "放弃" on the positive one. Saving starts the
			// upload and finishes at once, while the worker thread keeps running and reports by
			// toast.
			new AlertDialog.Builder(this)
			.setTitle("是否保存闹钟？")
			.setNegativeButton("保存", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					httpPost();
					finish();
				}
			})
			.setPositiveButton("放弃", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			})
			.show();
			break;
		default:
			break;
		}
	}
	private void saveClock() {
		Clock clock=new Clock();
		clock.setWaketime(displayHour+":"+displayMinute);
		clock.setRepeats(""+setRepeat_TextView_addAlarmClock.getText());
		clock.setStatus(switchStatus);
	}
	/**
	 * Pads the time strings, then uploads every field on a new thread; the activity finishes only
	 * on a 200 answer, and the toast tells success from failure.
	 */
	private void httpPost() {
		// Pads a one-digit value with a leading zero, so "7" becomes "07" and the field keeps it;
		// "12" or an already padded "07" is left alone.
		if (displayMinute.length()<2) {
			if (Integer.parseInt(displayMinute)<10) {
				displayMinute="0"+displayMinute;
			}
		}
		if (displayHour.length()<2) {
			if (Integer.parseInt(displayHour)<10) {
				displayHour="0"+displayHour;
			}
		}
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				// A new client for each call; the finally block shuts its connection manager down
				// whether or not the request worked.
				HttpClient httpClient=new DefaultHttpClient();
				HttpPost httpPost=new HttpPost(serverPath);
				List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>();
				
				try {
					JSONObject jsonObject_post=new JSONObject();
					Log.i("user_id", user_id+"");
					jsonObject_post.put("uid", user_id);
					jsonObject_post.put("id", clock_id);
					// Strips the brackets from the list's toString, so [1, 3] is sent as "1, 3"
					// and an empty list as an empty string.
					jsonObject_post.put("repeats", repeatList.toString().substring(1, repeatList.toString().length()-1));
					Log.i("repeat", repeatList.toString().substring(1, repeatList.toString().length()-1)+"");
					jsonObject_post.put("waketime", displayHour+":"+displayMinute);
					Log.i("time", displayHour+":"+displayMinute);
					jsonObject_post.put("status", switchStatus);
					// type, roleId, role and remark are fixed values, not taken from the
					// clock-type dialog.
					jsonObject_post.put("type", 0);
					jsonObject_post.put("roleId", 0);
					jsonObject_post.put("role", "角色");
					jsonObject_post.put("remark", "角色要求");
					int free=0;
					// An empty tip field sends 0; non-numeric text makes parseInt throw, and the
					// catch turns that into the failure toast.
					if (!TextUtils.isEmpty(giveTips_addAlarmClock.getText())) {
						free=Integer.parseInt(""+giveTips_addAlarmClock.getText());
					}
					Log.i("free", free+"");
					jsonObject_post.put("free", free);
					jsonObject_post.put("freestatus", tipSwitch);
					jsonObject_post.put("callsex", sex);
					
					nameValuePairs.add(new BasicNameValuePair("api_target", Data.api_target));
					nameValuePairs.add(new BasicNameValuePair("api_client", Data.api_client));
					// The MD5 covers the exact JSON string sent as api_input followed by
					// Data.api_secret; the object does not change between the two toString calls,
					// so both strings match.
					nameValuePairs.add(new BasicNameValuePair("api_secret", MD5Util.MD5(jsonObject_post.toString()+Data.api_secret)));
					nameValuePairs.add(new BasicNameValuePair("api_input",jsonObject_post.toString()));
					nameValuePairs.add(new BasicNameValuePair("api_timespan", "1111"));
					UrlEncodedFormEntity entity=new UrlEncodedFormEntity(nameValuePairs, "utf-8");
					httpPost.setEntity(entity);
					HttpResponse httpResponse=httpClient.execute(httpPost);
					Log.i("addAlarmClocik",httpResponse.getStatusLine().getStatusCode()+"");
					// Only a 200 response is read; any other status sends no message and leaves
					// the activity open.
					if (httpResponse.getStatusLine().getStatusCode()==HttpStatus.SC_OK) {
						String jsonSrting=EntityUtils.toString(httpResponse.getEntity());
						JSONObject jsonObject_result=new JSONObject(jsonSrting);
						String code=jsonObject_result.getString("code");
						// getString throws when errorMsg or resultData is missing, which ends in
						// the failure toast even if code was "1".
						jsonObject_result.getString("errorMsg");
						jsonObject_result.getString("resultData");
						// finish runs from the worker thread on either answer, after the toast
						// message is queued.
						if (code.equals("1")) {
							handler.sendEmptyMessage(1);
							finish();
						}else {
							handler.sendEmptyMessage(0);
							finish();
						}
						
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(0);
				}
				finally{
					httpClient.getConnectionManager().shutdown();
				}
			}
		}).start();
	}
	
	/**
	 * Binds the main layout's views; the dialog checkboxes and list are bound later, when onClick
	 * inflates their dialogs.
	 */
	private void initialize(){
		setRepeat_TextView_addAlarmClock=(TextView) findViewById(R.id.setRepeat_TextView_addAlarmClock);
		setClockType_TextView01_addAlarmClock=(TextView) findViewById(R.id.setClockType_TextView01_addAlarmClock);
		require_TextView_addAlarmClock=(TextView) findViewById(R.id.require_TextView_addAlarmClock);
		introduce_TextView_addAlarmClock=(TextView) findViewById(R.id.introduce_TextView_addAlarmClock);
		require_LinearLayout_addAlarmClock=(RelativeLayout) findViewById(R.id.require_LinearLayout_addAlarmClock);
		introduce_LinearLayout_addAlarmClock=(RelativeLayout) findViewById(R.id.introduce_LinearLayout_addAlarmClock);
		
		male_addAlarmClock=(RadioButton) findViewById(R.id.male_addAlarmClock);
		female_addAlarmClock=(RadioButton) findViewById(R.id.female_addAlarmClock);
		tipSwitch_addAlarmClock=(ToggleButton) findViewById(R.id.tipSwitch_addAlarmClock);
		giveTips_addAlarmClock=(EditText) findViewById(R.id.giveTips_addAlarmClock);
		timePicker=(TimePicker) findViewById(R.id.setClock_addAlarmClock);
		// In 24-hour mode the picker reports hours 0 to 23, which go into displayHour unchanged.
		timePicker.setIs24HourView(true);
	}

}
