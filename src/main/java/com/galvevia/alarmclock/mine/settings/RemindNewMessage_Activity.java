/*
 * Toggles a status-bar notification from a switch. Turning the switch on posts a notification with
 * id 1 whose tap reopens this activity, and turning it off cancels id 1. Each change also shows a
 * toast. The NotificationManager is fetched once in onCreate and used by both branches of the
 * switch listener.
 */
package com.galvevia.alarmclock.mine.settings;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import com.galvevia.alarmclock.R;

/**
 * @typy 消息提醒
 */
public class RemindNewMessage_Activity extends Activity{
	
	private Switch switch_remindNewMessage;
	private NotificationManager notificationManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.remind_new_message);
		
		initialize();
		
		// Must be set before the user can flip the switch, since both branches of the listener
		// below use it.
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		switch_remindNewMessage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				if (isChecked) {
					
					notification();
					Toast.makeText(RemindNewMessage_Activity.this, "打开消息提醒", Toast.LENGTH_SHORT).show();
					
				} else {
					
					// Id 1 matches the id passed to notify, so this removes that notification; if
					// none is showing, nothing happens.
					notificationManager.cancel(1);
					Toast.makeText(RemindNewMessage_Activity.this, "关闭消息提醒", Toast.LENGTH_SHORT).show();
					
				}
				
			}
		});
		
	}
	
	
	private void notification(){
		
		//新建一个PendingIntent  

		PendingIntent pendingIntent = PendingIntent.getActivity(RemindNewMessage_Activity.this, 0,
		           new Intent(RemindNewMessage_Activity.this, RemindNewMessage_Activity.class), 0);	
		
		Notification notification = new Notification.Builder(this)
		            .setSmallIcon(R.drawable.menu_alarmclock_click) // 设置状态栏中的小图片，尺寸一般建议在24×24，这个图片同样也是在下拉状态栏中所显示，如果在那里需要更换更大的图片，可以使用setLargeIcon(Bitmap icon)
		            .setTicker("隔壁王老二发来消息")// 设置在status bar上显示的提示文字           
		            .setContentTitle("啦啦啦")
		            .setContentText("我书读得少，不要骗我")
		            .setContentIntent(pendingIntent)// 需要注意build()是在API level 16及之后增加的，在API11中可以使用getNotificatión()来替代
		            .build(); notification.flags = Notification.FLAG_AUTO_CANCEL  ;// 单击一次消失

		            // Posting again with id 1 replaces any notification already shown under that
		            // id rather than adding a second one.
		            notificationManager.notify(1, notification); // 通过通知管理器发送通知  
		

		
		
	}
	
	
	
	/**
	 * Only the return button is handled; other ids are ignored.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.return_remindNewMessage:
			finish();
			break;

		default:
			break;
		}
	}
	
	
	/**
	 * 初始化控件
	 */
	private void initialize(){
		
		switch_remindNewMessage = (Switch) findViewById(R.id.switch_remindNewMessage);//消息提醒
		
	}

}
