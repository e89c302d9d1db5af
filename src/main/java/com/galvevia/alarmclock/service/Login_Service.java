/*
 * Keeps the app signed in to the chat SDK in the background. On creation and on each start
 * request, it initializes the SDK and, if no session is active, logs in with the stored user id.
 * The login callback only shows a toast.
 */
package com.galvevia.alarmclock.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;

public class Login_Service extends Service {

	/**
	 * Reassigned on every login call from the private "userinfo" preferences.
	 */
	private SharedPreferences sharedPreferences;

	@Override
	public IBinder onBind(Intent intent) {
		// Null means clients cannot bind; the service only works when started.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		EMChat.getInstance().init(getApplicationContext());

		Log.i("EMChat_service", "" + EMChat.getInstance());
		Log.i("isLoggedIn_service", "" + EMChat.getInstance().isLoggedIn());
		if (EMChat.getInstance() != null) {
			if (!EMChat.getInstance().isLoggedIn()) {
				Log.i("huanxin_service", "login");
				login();
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Runs on every start request, so the login check repeats each time the service is
		// started.
		EMChat.getInstance().init(getApplicationContext());

		Log.i("EMChat_onStartCommand", "" + EMChat.getInstance());
		Log.i("isLoggedIn_onStartCommande", ""
				+ EMChat.getInstance().isLoggedIn());

		if (EMChat.getInstance() != null) {
			if (!EMChat.getInstance().isLoggedIn()) {
				Log.i("huanxin_service", "login");
				login();
			}
		}

		// START_STICKY asks the system to recreate the service after it is killed, which reruns
		// the login check.
		return START_STICKY;
	}

	private void login() {
		sharedPreferences = getSharedPreferences("userinfo", MODE_PRIVATE);
		// The chat account is the stored user id as text; a missing user_id becomes "0".
		final String username = sharedPreferences.getInt("user_id", 0) + "";
		final String password = "PASSWORD_PLACEHOLDER";
		EMChatManager.getInstance().login(username, password, new EMCallBack() {

			@Override
			public void onSuccess() {
				Toast.makeText(getApplicationContext(), "登陆聊天服务器成功！",
						Toast.LENGTH_SHORT).show();
				Log.i("username", username);
			}

			@Override
			public void onProgress(int progress, String status) {

			}

			@Override
			public void onError(int code, String message) {
				// A failure is only reported; the next start request tries again.
				Toast.makeText(getApplicationContext(), "登陆聊天服务器失败！",
						Toast.LENGTH_SHORT).show();
			}
		});
	}
}
