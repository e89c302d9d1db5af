/*
 * Changes the password in one of two modes chosen by the boolean extra "SetNewPassword", which
 * defaults to true. In modify mode the user enters the old and new passwords, and the user id
 * comes from stored login JSON. In forgot mode the old-password field is hidden and the account
 * comes from an intent extra. onClick validates the input and calls httpPost, which posts
 * MD5-hashed passwords on a worker thread and reports back through the handler. On success the
 * stored password is cleared and the login screen opens.
 */
package com.galvevia.alarmclock.activity.mine.settings;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.BaseActivity;
import com.galvevia.alarmclock.activity.LoginActivity;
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
 * 设置新密码
 */
public class SetNewPassword_Activity extends BaseActivity {
	private EditText oldPassword_setNewPassword;
	private EditText newPassword_setNewPassword ;
	/**
	 * True selects modify mode (modifyPws with id, old and new password). False selects forgot
	 * mode (forgetPws with account and password). It is set in initialize from the intent.
	 */
	boolean isShowOldPasswordEditText = true;
	private EditText confirmNewPassword_setNewPassword;
	/**
	 * Read from the "resultData.id" field of the saved "user_json". It is sent only in modify
	 * mode.
	 */
	private int userId;
	/**
	 * Set only in forgot mode, from the "account" extra. Otherwise it stays null.
	 */
	private String account;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				// obj holds the server's errorMsg, or the fixed network-error text from the catch
				// block.
				String error = (String) msg.obj;
				Toast.makeText(SetNewPassword_Activity.this, error, Toast.LENGTH_SHORT).show();
				break;
			case 1:
				Toast.makeText(SetNewPassword_Activity.this, "修改密码成功", Toast.LENGTH_SHORT).show();
				// 删去保存登录的标记，登录页才会要求用新密码登录，而不是直接进入主界面
				getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit().remove("user_password").commit();
				// The login screen is started before this activity finishes, so the user lands
				// there rather than on the previous screen.
				startActivity(new Intent(SetNewPassword_Activity.this,LoginActivity.class));
				finish();
				break;
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If the stored JSON is missing or lacks resultData.id, the JSONException is printed and
		// userId keeps its default of 0.
		try {
			SharedPreferences sp = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
			JSONObject json = new JSONObject(sp.getString("user_json", ""));
			userId= json.getJSONObject("resultData").getInt("id");
		} catch (JSONException e) {
			e.printStackTrace();
		} 
		initialize();
	}

	private void initialize() {
		oldPassword_setNewPassword = (EditText) findViewById(R.id.oldPassword_setNewPassword);
		newPassword_setNewPassword = (EditText) findViewById(R.id.newPassword_setNewPassword);
		confirmNewPassword_setNewPassword = (EditText) findViewById(R.id.confirmNewPassword_setNewPassword);
		// Missing extra means true, so callers must pass false explicitly to get forgot mode.
		isShowOldPasswordEditText = getIntent().getBooleanExtra("SetNewPassword", true);
		if (!isShowOldPasswordEditText) {
			oldPassword_setNewPassword.setVisibility(View.GONE);
			account=getIntent().getStringExtra("account");
		}
	}

	@Override
	protected int getContentView() {
		return R.layout.set_new_password;
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.return_setNewPassword:
			finish();
			break;

		case R.id.confirmModification_setNewPassword:
			String oldpassword = oldPassword_setNewPassword.getText().toString();
			String newPassword = newPassword_setNewPassword.getText().toString();
			String againPassword = confirmNewPassword_setNewPassword.getText().toString();
			// The old-password check is skipped in forgot mode because that field is hidden. Each
			// failed check breaks out before any request is sent.
			if ("".equals(oldpassword) && isShowOldPasswordEditText) {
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
			// Only exact matches proceed. For example, "abc" and "abd" show the mismatch toast and
			// no request is made.
			if (newPassword.equals(againPassword)){
				httpPost();
			}else{
				Toast.makeText(SetNewPassword_Activity.this, "两次输入的密码不一致！", Toast.LENGTH_SHORT).show();
			}

			break;

		default:
			break;
		}
	}

	private void httpPost() {

		// The dialog is shown on the UI thread before the worker starts. The finally block below
		// dismisses it whether the request succeeds or fails.
		final ProgressDialog progressDialog = new ProgressDialog(SetNewPassword_Activity.this);
		progressDialog.setMessage("正在加载。。。");
		progressDialog.show();

		new Thread(new Runnable() {
			@Override
			public void run() {
				String serverPath;
				if (isShowOldPasswordEditText){
					serverPath = Data.serverIP + "/wake/user/modifyPws";
				}else{
					serverPath = Data.serverIP + "/wake/user/forgetPws";
				}
					
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(serverPath);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				try {
					// The message is created before the request. A non-200 status still sends it,
					// with what 0 and no obj.
					Message msg = new Message();
					JSONObject jsonObject_post = new JSONObject();
					if (isShowOldPasswordEditText){
						jsonObject_post.put("id", userId);
						// Passwords are sent as MD5 digests of the field text, never as plain
						// text.
						jsonObject_post.put("oldPws", MD5Util.MD5(oldPassword_setNewPassword.getText().toString()));
						jsonObject_post.put("newPws", MD5Util.MD5(newPassword_setNewPassword.getText().toString()));
					}else{
						jsonObject_post.put("account", account);
						jsonObject_post.put("password", MD5Util.MD5(newPassword_setNewPassword.getText().toString()));
					}
					
					nameValuePairs.add(new BasicNameValuePair("api_target", Data.api_target));
					nameValuePairs.add(new BasicNameValuePair("api_input", jsonObject_post.toString()));
					nameValuePairs.add(new BasicNameValuePair("api_client", Data.api_client));
					// The signature is the MD5 of the exact api_input string followed by
					// Data.api_secret, so any change to the JSON text changes the digest.
					nameValuePairs.add(new BasicNameValuePair("api_secret", MD5Util.MD5(jsonObject_post.toString() + Data.api_secret)));

					UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs, "utf-8");
					httpPost.setEntity(entity);
					HttpResponse response = httpClient.execute(httpPost);

					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						String jsonSrting = EntityUtils.toString(response.getEntity());
						JSONObject jsonObject_result = new JSONObject(jsonSrting);
						String code = jsonObject_result.getString("code");
						String errorMsg = jsonObject_result.getString("errorMsg");

						if (code.equals("1")) {
							// When code is "1" the reply must still contain resultData; if it does
							// not, getString throws and the catch block reports a network error
							// instead of success.
							jsonObject_result.getString("resultData");
							msg.what = 1;
						} else {
							msg.obj = errorMsg;
							msg.what = 0;
						}
					}
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					// Any failure, whether I/O, JSON parsing or a missing key, is reported to the
					// user through the handler's what 0 branch.
					handler.sendMessage(handler.obtainMessage(0, "网络异常，请重试"));
				} finally {
					progressDialog.dismiss();
					// Each request builds its own DefaultHttpClient, so its connections are
					// released here after every attempt.
					httpClient.getConnectionManager().shutdown();
				}
			}
		}).start();
	}
}
