/*
 * Starts the RegisterSip service each time this receiver gets a broadcast, whatever the intent
 * holds, and writes one info log line.
 */
package com.galvevia.alarmclock.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.galvevia.alarmclock.service.RegisterSip;

public class Relogin_huanxin extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		
		Intent tempIntent = new Intent(context, RegisterSip.class);
		context.startService(tempIntent);
		Log.i("TAG", "开机自动服务自动启动.....");
				
	}
	 
}
