/*
 * Change-password screen. onCreate reads the saved user JSON from the "userinfo" preferences to
 * get the user id. onClick checks the three password fields and, if they pass, httpPost sends the
 * id with the old and new passwords on a background thread. The server's answer goes back through
 * the handler on the main thread. A code of 0x01 toasts success, opens LoginActivity and finishes;
 * 0x00 toasts the message carried in obj.
 */
package com.galvevia.alarmclock.mine.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.galvevia.alarmclock.LoginActivity;
import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.bean.Data;
import com.galvevia.alarmclock.tools.securityutils.MD5Util;

import java.util.ArrayList;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @typy 修改密码
 */
public class SetNewPassword_Activity extends Activity {

	private EditText oldPassword_setNewPassword;//原始密码
	private EditText newPassword_setNewPassword;//新密码
	private EditText confirmNewPassword_setNewPassword;//确定新密码
	private int userId ;
	/**
	 * Silences the lint warning about an anonymous Handler subclass holding a reference to the
	 * activity.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0x00:
				// obj carries the server's errorMsg string, set in httpPost before the message is
				// sent.
				String error = (String) msg.obj;
				Toast.makeText(SetNewPassword_Activity.this, error, Toast.LENGTH_SHORT).show();
				break;
			case 0x01:
				Toast.makeText(SetNewPassword_Activity.this, "修改密码成功", Toast.LENGTH_SHORT).show();
				// Starts the login screen and finishes this one, so it is removed from the back
				// stack.
				startActivity(new Intent(SetNewPassword_Activity.this, LoginActivity.class));
				finish();
				break;
			default:
				break;
			}
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_new_password);
		
		try {
			SharedPreferences sp = getSharedPreferences("userinfo", Context.MODE_PRIVATE);

			// With no saved value the default "" is not valid JSON and the constructor throws; in
			// that case, or if resultData or id is missing, userId keeps its default of 0.
			JSONObject jsonObject = new JSONObject(sp.getString("user_json", ""));

			userId = jsonObject.getJSONObject("resultData").getInt("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Runs after setContentView because findViewById searches the layout set above.
		initialize();
	}

	
	private void initialize() {
		
		oldPassword_setNewPassword = (EditText) findViewById(R.id.oldPassword_setNewPassword);//原始密码
		newPassword_setNewPassword = (EditText) findViewById(R.id.newPassword_setNewPassword);//新密码
		confirmNewPassword_setNewPassword = (EditText) findViewById(R.id.confirmNewPassword_setNewPassword);//确定新密码
		
		
	}
	
	
	public void onClick(View view){
		
		switch(view.getId()){
		
		case R.id.return_setNewPassword:
			finish();
			break;
		case R.id.confirmModification_setNewPassword:
			
			String oldpassword = oldPassword_setNewPassword.getText().toString();
			String newPassword = newPassword_setNewPassword.getText().toString();
			String againPassword = confirmNewPassword_setNewPassword.getText().toString();
			
			// The checks run in order and the first failure toasts and breaks out of the switch,
			// so httpPost is skipped; for example new "abc" with confirm "abd" passes the three
			// empty checks and stops at the mismatch. Only the exact empty string is rejected, so
			// spaces pass.
			if ("".equals(oldpassword)) {
				Toast.makeText(SetNewPassword_Activity.this, "原始密码框里的内容不能空！", Toast.LENGTH_SHORT).show();
				break;
			}
			if ("".equals(newPassword)) {
				Toast.makeText(SetNewPassword_Activity.this, "新密码框里的内容不能空！", Toast.LENGTH_SHORT).show();
				break;
			}
			if ("".equals(againPassword)) {
				Toast.makeText(SetNewPassword_Activity.this, "确认密码框里的内容不能空！", Toast.LENGTH_SHORT).show();
				break;
			}
			if (!newPassword.equals(againPassword)) {
				Toast.makeText(SetNewPassword_Activity.this, "两次输入的密码不一致！", Toast.LENGTH_SHORT).show();
				break;
			}
			
			
			httpPost();//修改密码
			
			break;
			default:
				break;
		}
		
	}
	
	/**
	 * 修改密码http请求
	 */
	private void httpPost(){

		new Thread(new Runnable() {
			
	
			@Override
			public void run() {
				// Password-change endpoint, built on the server address held in Data.
				String serverPath = Data.serverIP + "/wake/user/modifyPws";
				
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(serverPath);
				
			   List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					try {
						// Created before the request so it is sent even on a non-200 reply; then
						// what stays 0 and obj stays null, and the 0x00 branch runs.
						Message msg = new Message();
						JSONObject jsonObject_post = new JSONObject();
						jsonObject_post.put("id", userId);
						jsonObject_post.put("oldPws", oldPassword_setNewPassword.getText().toString());
						jsonObject_post.put("newPws", newPassword_setNewPassword.getText().toString());
						
						
					
						nameValuePairs.add(new BasicNameValuePair("api_target",Data.api_target));
						nameValuePairs.add(new BasicNameValuePair("api_input",jsonObject_post.toString()));
						nameValuePairs.add(new BasicNameValuePair("api_client",Data.api_client));
						// The signature is the MD5 of the same JSON text sent as api_input
						// followed by Data.api_secret; the object is not changed between the two
						// toString calls, so both give the same text.
						nameValuePairs.add(new BasicNameValuePair("api_secret",MD5Util.MD5(jsonObject_post.toString()+Data.api_secret)));
								

						UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs,"utf-8");
						httpPost.setEntity(entity);

						HttpResponse response = httpClient.execute(httpPost);
						if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
							// 得到后台返回json
							String jsonSrting = EntityUtils.toString(response.getEntity());
							JSONObject jsonObject_result = new JSONObject(jsonSrting);
							String code = jsonObject_result.getString("code");
							String errorMsg = jsonObject_result.getString("errorMsg");
							

							// The code is compared as the string "1", so a numeric 1 in the JSON
							// still matches through getString.
							if (code.equals("1")) {
								// The value is discarded, but a missing resultData key throws
								// here, skipping sendMessage.
								jsonObject_result.getString("resultData");
								msg.what = 0x01;
								
							} else {
								msg.obj = errorMsg;
								msg.what = 0x00;
								
							}
						}
						// Hands the result to the main-thread handler, which owns all toasts and
						// navigation.
						handler.sendMessage(msg);
						
						
						
					} catch (Exception e) {
						
						// Network and JSON failures are only printed; no message is sent, so the
						// user sees no feedback.
						e.printStackTrace();
						
					}finally{
						// In finally so connections are released whether the request succeeded or
						// threw.
						httpClient.getConnectionManager().shutdown();
					}
				
				
			}
		}).start();
		
	}

}
