/*
 * Lets the user turn new-message reminders on or off. The switch state is stored as the inverted
 * flag "CloseRemindNewMessage" in the "userinfo" preferences. A helper can post an auto-cancelling
 * notification that reopens this screen.
 */
package com.galvevia.alarmclock.activity.mine.settings;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.BaseActivity;

public class RemindNewMessage_Activity extends BaseActivity {
	private Switch switch_remindNewMessage;
	private SharedPreferences.Editor mEditor;
	private NotificationManager notificationManager;
	/**
	 * Inverted flag: true means reminders are off. It is read once in onCreate and not refreshed
	 * after toggles.
	 */
	private boolean CloseRemindNewMessage;
	private SharedPreferences sharedPreferences;
	



	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sharedPreferences = this.getSharedPreferences("userinfo",MODE_PRIVATE);
		// When the key has never been written, the default true applies, so the switch first
		// appears off.
		CloseRemindNewMessage = sharedPreferences.getBoolean("CloseRemindNewMessage", true);
		mEditor = sharedPreferences.edit(); 
		initialize();
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// 开关打开表示消息提醒打开，与"关闭提醒"标志相反
		switch_remindNewMessage.setChecked(!CloseRemindNewMessage);
		switch_remindNewMessage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					mEditor.putBoolean("CloseRemindNewMessage", false);
					// apply() writes to memory at once and to disk in the background, so the
					// toggle never blocks the UI thread.
					mEditor.apply();
					Toast.makeText(RemindNewMessage_Activity.this, "打开消息提醒", Toast.LENGTH_SHORT).show();
				}else{
					mEditor.putBoolean("CloseRemindNewMessage", true);
					mEditor.apply();
					Toast.makeText(RemindNewMessage_Activity.this, "关闭消息提醒", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	@SuppressWarnings("deprecation")
	private void notification(){
		// Request code 0 with no flags: a later call with an equal intent gets the existing
		// PendingIntent back instead of a new one.
		PendingIntent pendingIntent = PendingIntent.getActivity(RemindNewMessage_Activity.this, 0, new Intent(RemindNewMessage_Activity.this,RemindNewMessage_Activity.class), 0);
		Notification notification = new Notification.Builder(RemindNewMessage_Activity.this)
        .setSmallIcon(R.drawable.pushicon)
        .setTicker("隔壁王老二发来消息")
        .setContentTitle("啦啦啦")
        .setContentText("我书读得少，不要骗我")
        .setContentIntent(pendingIntent).build();
		// Assigning the flag replaces any flags set by the builder, so the notification carries
		// only auto-cancel and disappears when tapped.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		// Reusing id 1 means each call replaces the previous notification rather than stacking a
		// new one.
		notificationManager.notify(1, notification);
	}

	@Override
	protected int getContentView() {
		return R.layout.remind_new_message;
	}
	public void onClick(View view){
		switch (view.getId()) {
		case R.id.return_remindNewMessage:
			finish();
			// The zoom animations apply to this exit because overridePendingTransition is called
			// right after finish().
			overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
			break;

		default:
			break;
		}
	}
	private void initialize() {
		switch_remindNewMessage = (Switch)findViewById(R.id.switch_remindNewMessage);
	}

}
