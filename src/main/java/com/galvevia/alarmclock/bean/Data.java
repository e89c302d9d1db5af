/*
 * Holds server settings as public static strings that any class can read or reassign, and offers a
 * login check. userlogin treats a positive user_id in the userinfo preferences as logged in.
 * Otherwise it shows a dialog and returns false at once, without waiting for the user's choice.
 */
package com.galvevia.alarmclock.bean;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.galvevia.alarmclock.activity.LoginActivity;

//服务器地址
public class Data {
	
	public static String serverIP="http://api.alarm-service.example:8080";
	public static String sipDomain="api.alarm-service.example";
	public static String api_client="android 2.1.0";
	public static String api_target="wake 2.0";
	public static String api_secret="YOUR_API_SECRET";
	
	public boolean userlogin(final Context context){
		boolean loggedIn=false;
		SharedPreferences pref=context.getSharedPreferences("userinfo",Context.MODE_PRIVATE);
		int user_id=pref.getInt("user_id", 0);
		if(user_id>0){
			loggedIn=true;
		}else{
		new AlertDialog.Builder(context).setTitle("你尚未登录")
		.setPositiveButton("登录", new DialogInterface.OnClickListener() {
		// The cast requires the context to be an Activity; the current screen finishes before
		// LoginActivity starts.
		public void onClick(DialogInterface dialog, int whichButton) {
		((Activity) context).finish();
		Intent i=new Intent(context, LoginActivity.class);
		context.startActivity(i);
		}})
		.setNegativeButton("取消", null)
		.show();
		}
		
		return loggedIn;
	}
}
