/*
 * Registers a new user account in three steps: the user asks for an SMS code for a phone number,
 * submits that code, and once the SMS service confirms it the form fields are posted to the
 * server. SMS results arrive through eventHandler, which is built and registered in onCreate and
 * unregistered in onDestroy. A confirmed code triggers register(), which sends the HTTP request on
 * its own thread and reports back with toasts on the UI thread. The time field acts as a cooldown
 * so that code requests cannot be repeated within ten seconds, and the region field is filled from
 * a CityPicker popup.
 */
package com.galvevia.alarmclock;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.Toast;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.galvevia.alarmclock.bean.Data;
import com.galvevia.alarmclock.tools.city.CityPicker;
import com.galvevia.alarmclock.tools.securityutils.MD5Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistActivity extends Activity{

	/**
	 * Sex value sent to the server: it starts at 1, radio0 sets it to 0 and radio1 sets it to 1.
	 */
	private int sex=1;

	private EditText region,account,verification_code,nickname,password;
	
	/**
	 * Cooldown for code requests: 0 means a request may be sent. onClick sets it to 10 and
	 * calculateTime puts it back to 0. It is only ever compared with 0, so 10 just marks the
	 * cooldown as active.
	 */
	private int time=0;
	/**
	 * Shown when registration is submitted; it is dismissed on an SMS error, on an HTTP failure or
	 * once the server's answer is handled.
	 */
	private ProgressDialog progressDialog ;
	private RadioGroup radiogroup_sex ;
	private EventHandler eventHandler ;
	private final String TAG = "ShortMessage";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regist);

		// The SDK has to be initialised before the handler is registered and before any code is
		// requested.
		SMSSDK.initSDK(this, "YOUR_SMSSDK_APP_KEY", "YOUR_SMSSDK_APP_SECRET");
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在提交数据。。。");
		region=(EditText) findViewById(R.id.et_region);
		account=(EditText) findViewById(R.id.account);
		verification_code=(EditText) findViewById(R.id.verification_code);
		nickname=(EditText) findViewById(R.id.nickname);
		password=(EditText) findViewById(R.id.password);
		radiogroup_sex=(RadioGroup) findViewById(R.id.radioGroup_to_sex);
		radiogroup_sex.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch(checkedId){
				case R.id.radio0:
					sex=0;
					break;
				case R.id.radio1:
					sex=1;
					break;
				}
			}
		});
		// registerEventHandler only assigns the field, so it must run before the next line hands
		// eventHandler to SMSSDK.
		registerEventHandler();
		SMSSDK.registerEventHandler(eventHandler); 
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the same instance that onCreate registered, so SDK callbacks stop once the
		// activity is destroyed.
		SMSSDK.unregisterEventHandler(eventHandler); 
	}
	
	
	/**
	 * mHandler was created on the main thread, so the delayed runnable resets time on the UI
	 * thread 10,000 ms after the click. For example, a click at 0 s sets time to 10, clicks before
	 * 10 s get the warning toast, and later clicks can request a new code.
	 */
	private void calculateTime(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				mHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						time=0;
					}
				}, 1000*10);
			}
		}).start();
	}
	
	/**
	 * For message 0 it toasts the String carried in msg.obj; all other message codes are ignored.
	 */
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				String str = (String) msg.obj;
				Toast.makeText(RegistActivity.this, str, Toast.LENGTH_SHORT).show();
				break;
			}
			
		}
	};
	
	/**
	 * 注册服务
	 */
	private void registerEventHandler() {
		eventHandler = new EventHandler(){

			@Override
			public void afterEvent(int event, int result, Object data) {
				Log.i(TAG, data.toString());
				Log.i("result", result+"");
				Log.i("event", event+"");
				// Among completed events, only a verified code leads on to register(); the other
				// events just log or show a toast.
				if (result == SMSSDK.RESULT_COMPLETE) {
					Log.i(TAG, "回调完成");
					//提交验证码成功
					if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
						Log.i(TAG, "提交验证码成功");
						register();//接下来进行其他操作
					}
					//获取验证码成功
					else if (event ==SMSSDK.EVENT_GET_VERIFICATION_CODE) {
						runOnUiThread("获取验证码成功");
						Log.i(TAG, "获取验证码成功");
					}
					//返回支持发送验证码的国家列表
					else if (event ==SMSSDK.EVENT_GET_SUPPORTED_COUNTRIES) {
						Log.i(TAG, "返回支持发送验证码的国家列表");
					}
				}else{
					// On an error, data is cast to a Throwable whose message is parsed as JSON,
					// and its "detail" text is toasted when it is non-empty. A message that is not
					// JSON is only printed. The dialog is dismissed first so the form can be
					// submitted again.
					if (result == SMSSDK.RESULT_ERROR) {
						progressDialog.dismiss();
						Throwable throwable = (Throwable) data;
						try {
							JSONObject object = new JSONObject(throwable.getMessage());
							String des = object.optString("detail");
							if (!TextUtils.isEmpty(des)) {
								runOnUiThread(des);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}else{
						Log.i(TAG, "未知错误");
					}
				}
			}
			
		};
	}
	
	
	/**
	 * Overloads Activity.runOnUiThread with a String parameter: it wraps a toast of content in a
	 * Runnable so that worker threads and SDK callbacks can show messages.
	 */
	private void runOnUiThread(final String content){
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(getBaseContext(),
						content, 
						Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	
	
	/**
	 * 显示区域框
	 */
	private void showRegionWindow(){
		// Inflates the city picker into a focusable full-width popup shown at the bottom of the
		// window that holds the region field. The picker's result string is written straight into
		// region.
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View selected_region=inflater.inflate(R.layout.region, null);
		CityPicker cityPicker=(CityPicker) selected_region.findViewById(R.id.citypicker);
		//创建并显示popWindow
		PopupWindow pop=new PopupWindow(selected_region,LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT,true);
		pop.setFocusable(true);
		ColorDrawable dw = new ColorDrawable(0xffffffff);
		pop.setBackgroundDrawable(dw);
		pop.setAnimationStyle(R.style.mypopwindow_anim_style);
		pop.showAtLocation((View) findViewById(R.id.et_region),Gravity.BOTTOM,0,0);
		cityPicker.setOnSelectingListener(new CityPicker.OnSelectingListener() {
	
			@Override
			public void selected(boolean selected,String result) {
				region.setText(result);
			}
		});
	}
	/**
	 * 带参数onClick
	 * @param view
	 */
	public void onClick(View view){
		// Public and taking a View, so the layout can route clicks here; the views are told apart
		// by id.
		switch(view.getId()){
		case R.id.iv_back:
			finish();
			break;
		case R.id.et_region:
			showRegionWindow();
		break;
		case R.id.gain_verification_code://获取验证码
			if (TextUtils.isEmpty(account.getText().toString())) {
				Toast.makeText(RegistActivity.this,"手机号不能为空！",Toast.LENGTH_SHORT).show();
			}else{
				// A code is requested only when the cooldown is 0. The country code is fixed at
				// "86", so the phone number is sent as typed with that prefix.
				if (time==0) {//冷却时间已过，用户可以提交请求
					SMSSDK.getVerificationCode("86",account.getText().toString());
					time=10;
					calculateTime();
				}else {
					Toast.makeText(RegistActivity.this,"请不要频繁提交验证请求",Toast.LENGTH_SHORT).show();
				}
			}
			break;
		//提交注册
		case R.id.present:
			// Nothing is sent to the server here. The code is verified first, and registration
			// continues in afterEvent once the SDK reports EVENT_SUBMIT_VERIFICATION_CODE as
			// complete.
			if (allFieldsFilled()) {
				progressDialog.show();
				SMSSDK.submitVerificationCode("86",account.getText().toString(),verification_code.getText().toString());
			}
		
		break;
		}
	}
	
	/**
	 * 判断各个框的值是否为空
	 * @return
	 */
	private boolean allFieldsFilled(){
		// Fields are checked in form order and the check stops at the first empty one, so each
		// click shows one toast. For example, with both region and nickname empty, only the region
		// message appears.
		boolean filled=false;
		if (TextUtils.isEmpty(region.getText().toString())) {
			Toast.makeText(RegistActivity.this,"地区栏不能为空！",Toast.LENGTH_SHORT).show();
		}else if (TextUtils.isEmpty(account.getText().toString())) {
			Toast.makeText(RegistActivity.this,"手机号不能为空！",Toast.LENGTH_SHORT).show();
		}else if (TextUtils.isEmpty(verification_code.getText().toString())) {
			Toast.makeText(RegistActivity.this,"验证码不能为空！",Toast.LENGTH_SHORT).show();
		}else if (TextUtils.isEmpty(nickname.getText().toString())) {
			Toast.makeText(RegistActivity.this,"昵称不能为空！",Toast.LENGTH_SHORT).show();
		}else if (TextUtils.isEmpty(password.getText().toString())) {
			Toast.makeText(RegistActivity.this,"密码不能为空！",Toast.LENGTH_SHORT).show();
		}else{
			filled=true;
		}
		return filled;
	}
	
	/**
	 * 保存文件
	 * @return
	 * @throws IOException 
	 */
	public File saveFile() throws IOException{
		// Copies the bundled headportrait drawable to headPortrait.png at the root of external
		// storage when that file is missing or empty (length() is 0 in both cases). The File is
		// returned either way, and copy errors are only printed.
		String SDCarePath = Environment.getExternalStorageDirectory().getPath();
		String filePath = SDCarePath + File.separator + "headPortrait"+".png";
		File file = new File(filePath);
		if (file.length()==0) {
			InputStream is = getResources().openRawResource(R.drawable.headportrait);
			try {
				FileOutputStream fos = new FileOutputStream(file);
				byte[] buffer = new byte[1024];
				int count = 0;
				// read returns -1 at the end of the stream, which ends the loop.
				while((count=is.read(buffer))>0){
					fos.write(buffer, 0, count);
				}
				fos.close();
				is.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
		return file;
	}
	/**
	 * 注册时需要向服务器提交的信息
	 */
	private void register(){
		new Thread(){
			public void run() {
				HttpClient httpClient=new DefaultHttpClient();
				// The form is sent as multipart parts. api_input carries the JSON of the fields,
				// and api_secret is the MD5 of that same JSON text followed by Data.api_secret, so
				// both parts must come from the same jsonObject_post.
				HttpPost httpPost=new HttpPost(Data.serverIP+"/wake/user/regist");
				MultipartEntity mpEntity=new MultipartEntity();
				try {
					JSONObject jsonObject_post=new JSONObject();
					jsonObject_post.put("region", RegistActivity.this.region.getText().toString());
					jsonObject_post.put("account", RegistActivity.this.account.getText().toString());
					jsonObject_post.put("nickname", RegistActivity.this.nickname.getText().toString());
					jsonObject_post.put("password", RegistActivity.this.password.getText().toString());
					// sex comes from the radio group (0 or 1), and type is always "0".
					jsonObject_post.put("sex", sex);
					jsonObject_post.put("type", "0");
					mpEntity.addPart("api_client", new  StringBody(Data.api_client));
					mpEntity.addPart("api_target", new StringBody(Data.api_target));
					mpEntity.addPart("api_secret", new StringBody(MD5Util.MD5(jsonObject_post.toString()
							+Data.api_secret)));
					mpEntity.addPart("api_input", new StringBody(jsonObject_post.toString(),Charset.forName("UTF-8")));
					httpPost.setEntity(mpEntity);
					HttpResponse httpResponse=httpClient.execute(httpPost);
					HttpEntity response_Entity=httpResponse.getEntity();
					Log.d("regist", httpResponse.getStatusLine().getStatusCode()+"");
					// Only a 200 response is parsed. getString throws when code, errorMsg or
					// resultData is missing, which falls into the catch block and shows the
					// network error toast.
					if (httpResponse.getStatusLine().getStatusCode()==HttpStatus.SC_OK) {
						String jsonSrting=EntityUtils.toString(response_Entity, "utf-8");
						Log.d("jsonSrting", jsonSrting);
						JSONObject jsonObject_result=new JSONObject(jsonSrting);
						final String code=jsonObject_result.getString("code");
						final String errorMsg=jsonObject_result.getString("errorMsg");
						String resultData=jsonObject_result.getString("resultData");
						Log.i("resultData", resultData);
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								progressDialog.dismiss();
								// A code of "1" means success: the activity toasts, pauses 500 ms
								// and finishes. Any other code toasts the server's errorMsg.
								if ("1".equals(code)) {
									Toast.makeText(RegistActivity.this, "注册成功！", Toast.LENGTH_SHORT).show();
									try {
										Thread.sleep(500);
										finish();
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}else {
									Toast.makeText(RegistActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
								}
							}
						});
					}else {
						progressDialog.dismiss();
						runOnUiThread("网络异常，请重试");
					}
					// The entity is consumed so its stream is released before the connection
					// manager shuts down.
					if (response_Entity!=null) {
						response_Entity.consumeContent();
					}
				} catch (Exception e) {
					progressDialog.dismiss();
					runOnUiThread("网络异常，请重试");
					return;
				}finally{
					// This runs on every path, including success, a non-200 response and the early
					// return in the catch block, so the client's connections are always closed.
					httpClient.getConnectionManager().shutdown();
				}
			}
		}.start();
	}
}
