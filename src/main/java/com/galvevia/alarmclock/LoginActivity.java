/*
 * Signs a user in with a typed account and password, or through a QQ, WeChat or Sina Weibo
 * authorization, and then opens Menu_Activity. Each path ends in login, which posts a JSON request
 * on a background thread and passes the reply to getMessage. getMessage writes the profile into
 * the "userinfo" preferences and, for a fresh sign-in, calls saveUserInfo to store the account,
 * password and userID. On the next start, onCreate finds that stored userID through getUserInfo
 * and signs in again without input. Each request also carries the static mNetWorkType, which
 * getNetWorkType fills in.
 */
package com.galvevia.alarmclock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.igexin.sdk.PushManager;
import com.mob.tools.utils.UIHandler;
import com.galvevia.alarmclock.bean.Data;
import com.galvevia.alarmclock.tools.securityutils.MD5Util;
import com.galvevia.alarmclock.service.Login_Service;
import com.galvevia.alarmclock.activity.Menu_Activity;

import java.nio.charset.Charset;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登陆界面
 * 
 */
public class LoginActivity extends Activity {
	
	/**
	 * Login type read back from preferences for the automatic sign-in, then passed as the type of
	 * that request.
	 */
	private String logintype ;
	private EditText account;
	private EditText password;
	private ProgressDialog progressDialog;
	private ImageView login_to_qq;
	private ImageView login_to_wx;
	private ImageView login_to_wb;
	private TelephonyManager tm;
	private String code;
	/**
	 * Public and static so it can be set from outside this instance; the next onResume clears it
	 * and finishes this screen.
	 */
	public static boolean isShutdown = false;
	private SharedPreferences sp;
	private SharedPreferences.Editor editor;
	/**
	 * True only on the automatic sign-in path; getMessage then skips saveUserInfo and returns
	 * false, so login does not open Menu_Activity a second time.
	 */
	private Boolean isLogin = false;
	/**
	 * Static network code sent as "network"; it is 0 until getNetWorkType assigns one of the codes
	 * listed on that method.
	 */
	private static  int mNetWorkType ;
	/**
	 * Holds the result of the latest getMessage call, written from the background login thread.
	 */
	private  Boolean enter;

	/**
	 * What values that mCallback receives when a user-info authorization is cancelled or fails.
	 */
	private static final int MSG_AUTH_CANCEL = 3;
	private static final int MSG_AUTH_ERROR = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		sp = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		editor = sp.edit();
		PushManager.getInstance().initialize(
                this.getApplicationContext());

		TextView regist = (TextView) findViewById(R.id.register);
		Button login = (Button) findViewById(R.id.login);
		account = (EditText) findViewById(R.id.tel);
		password = (EditText) findViewById(R.id.psw);
		login_to_qq = (ImageView)findViewById(R.id.img_qq);
		login_to_wx = (ImageView)findViewById(R.id.img_wx);
		login_to_wb = (ImageView)findViewById(R.id.img_wb);
		login_to_qq.setOnClickListener(loginListener);
		login_to_wx.setOnClickListener(loginListener);
		login_to_wb.setOnClickListener(loginListener);
		
		// A positive stored userID means an earlier sign-in completed, so the stored account,
		// password and login type are sent again.
		if(getUserInfo()>0){
			isLogin = true;
			logintype = sp.getString("loginType", "");
			login(sp.getString("user_account", ""),sp.getString("user_password", ""),logintype,"0","","");
			// Menu_Activity is started at once, without waiting for the server reply to that
			// request.
			startActivity(new Intent(LoginActivity.this, Menu_Activity.class));
			overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
	}
		
		//获取当前网络类型 
		LoginActivity.getNetWorkType(this.getApplicationContext());  
		//注册
		regist.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(LoginActivity.this, RegistActivity.class));
			}
		});

		// 登陆
		login.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (TextUtils.isEmpty(account.getText().toString())) {
					
					Toast.makeText(LoginActivity.this, "帐号不能为空，请填写帐号！",
							Toast.LENGTH_SHORT).show();
				} else if (TextUtils.isEmpty(password.getText().toString())) {
					
					Toast.makeText(LoginActivity.this, "密码不能为空，请填写帐号！",
							Toast.LENGTH_SHORT).show();
				} else {
					// A new dialog is created on each click; login's thread later cancels or
					// dismisses whichever dialog the field refers to.
					progressDialog = new ProgressDialog(LoginActivity.this);
					progressDialog.setMessage("正在登陆。。。");
					progressDialog.show();
					login(account.getText().toString(),
							password.getText().toString(),"0","0","","");
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		//是否退出程序 是
		if (isShutdown) {
			isShutdown = false;
			finish();
		}
	}
	
	
	private void onClickLogin(String type) {
		// platform stays null for any other type; loginListener only ever passes "qq", "wx" or
		// "wb".
		Platform platform = null;
		if ("qq".equals(type)) {
			platform = ShareSDK.getPlatform(QQ.NAME);
		} else if ("wx".equals(type)) {
			platform = ShareSDK.getPlatform(Wechat.NAME);
		} else if ("wb".equals(type)) {
			platform = ShareSDK.getPlatform(SinaWeibo.NAME);
		}
		platform.setPlatformActionListener(listener);
		platform.SSOSetting(false);
		
		// The result of authorize arrives later through listener, not as a return value.
		platform.authorize();
	}
	
	View.OnClickListener loginListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.img_qq:
				
				onClickLogin("qq");
				break;
			case R.id.img_wx:
				
				onClickLogin("wx");
				break;
			case R.id.img_wb:
				
				onClickLogin("wb");
				break;
			}
		}
	};
	
	PlatformActionListener listener = new PlatformActionListener() {
		
		@Override
		public void onError(Platform platform, int action, Throwable t) {
			// Only failures of the user-info action post a message; the stack trace is printed for
			// every action.
			if (action == Platform.ACTION_USER_INFOR) {
				UIHandler.sendEmptyMessage(MSG_AUTH_ERROR, mCallback);
			}
			t.printStackTrace();
		}
		
		@Override
		public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
			// Maps the third-party profile onto login's parameters: the platform user id becomes
			// the account and the password is sent empty.
			String userId = platform.getDb().getUserId();
			String usericon = platform.getDb().getUserIcon();
			String userNickName = platform.getDb().getUserName();
			String type = "";
			String userSex = "";
			// For example, a gender of "男" sends sex "1"; any other value, including null, sends
			// "0".
			if("男".equals(platform.getDb().getUserGender())){
				userSex = "1";
			}else{
				userSex = "0";
			}
			// QQ gives type "2" and SinaWeibo gives "1"; any other platform name, such as
			// WeChat's, leaves type as "".
			if("QQ".equals(platform.getDb().getPlatformNname())){
				type ="2";
			}else if("SinaWeibo".equals(platform.getDb().getPlatformNname())){
				type="1";
			}
			// Posted with runOnUiThread so the dialog is shown on the main thread, whichever
			// thread this callback runs on.
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					progressDialog = new ProgressDialog(LoginActivity.this);
					progressDialog.setMessage("正在登陆。。。");
					progressDialog.show();

				}
			});
			
			login(userId,"",type,userSex,usericon,userNickName);
			}
		
		@Override
		public void onCancel(Platform platform, int action) {

			if (action == Platform.ACTION_USER_INFOR) {
				UIHandler.sendEmptyMessage(MSG_AUTH_CANCEL, mCallback);
			}
			
		}
	};
	private Handler.Callback mCallback = new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			// Only what == 9 is matched, so the 3 and 4 posted by listener reach no case, and
			// false is returned for every message.
			switch (msg.what) {
			case 9: {
				String showmsg = (String) msg.obj;
				}
				break;
			}
			return false;
		}
	};
	
	/**
	 * 获取登陆信息
	 */
	private int getUserInfo() {
		// Returns the stored userID only when both account and password are stored, otherwise 0;
		// as a side effect it fills the two input fields. An empty stored password still counts as
		// present.
		int id = 0;
		String user_account = sp.getString("user_account", null);
		
			Log.i("user_account", user_account+"");
		if (user_account != null) {
			
			String user_password = sp.getString("user_password", null);

			if (user_password != null) {
				account.setText(user_account);
				password.setText(user_password);
				id = sp.getInt("userID", 0);
				Log.i("loginactivity_id", id+"");
			}
		}
		return id;
	}

	
	
	/**
	 * Starts a new thread per call that posts one multipart request. On a successful reply with a
	 * fresh sign-in it opens Menu_Activity on the UI thread. Any exception dismisses the dialog
	 * and shows a network error toast.
	 */
	protected void login(final String userAccount, final String userPassword, final String type, final String userSex, final String iconPath,final String nickName) {
		new Thread() {
			@Override
			public void run() {
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost login_HttpPost = new HttpPost(Data.serverIP + "/wake/user/login");
				MultipartEntity myEntity = new MultipartEntity();
				JSONObject jsonObject_post = new JSONObject();

				try {
					jsonObject_post.put("account", userAccount);
					jsonObject_post.put("password", userPassword);
					jsonObject_post.put("type", type);//0 是手机账号登录
					jsonObject_post.put("nickname", nickName);
					jsonObject_post.put("sex", userSex);
					jsonObject_post.put("imei", tm.getSimState());
					jsonObject_post.put("page", "1");
					jsonObject_post.put("region", "China");
					jsonObject_post.put("imageurl", iconPath);
					jsonObject_post.put("system", Build.VERSION.SDK_INT);
					// Reads the static value last set by getNetWorkType at the moment this thread
					// runs.
					jsonObject_post.put("network", mNetWorkType);
					jsonObject_post.put("clientid",PushManager.getInstance().getClientid(getApplication()));
					

					myEntity.addPart("api_client", new StringBody(Data.api_client));
					myEntity.addPart("api_target", new StringBody(Data.api_target));
					// The digest covers exactly the text sent as api_input followed by
					// Data.api_secret, so both parts must come from the same jsonObject_post
					// state.
					myEntity.addPart("api_secret", new StringBody(MD5Util.MD5(jsonObject_post.toString() + Data.api_secret)));
					myEntity.addPart("api_input", new StringBody(jsonObject_post.toString(), Charset.forName("utf-8")));  
					myEntity.addPart("api_timespan", new StringBody("1234"));

					login_HttpPost.setEntity(myEntity);
					HttpResponse response = httpClient.execute(login_HttpPost);
					HttpEntity response_Entity = response.getEntity();
					// Only a 200 reply is parsed; for any other status nothing happens on screen,
					// and any open dialog stays shown.
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						String jsonSrting;
						jsonSrting = EntityUtils.toString(response_Entity, "utf-8");
						enter = getMessage(jsonSrting, LoginActivity.this,type);
						
						// True only for a fresh sign-in with code "1"; a false result leaves any
						// dialog handling to getMessage's error branch.
						if (enter==true) {
							runOnUiThread(new Runnable(){
								@Override
								public void run() {
									if(progressDialog!=null){
										progressDialog.cancel();
									}
									Intent intent = new Intent(LoginActivity.this,Menu_Activity.class);
									startActivity(intent);

								}
							});
							
						
						}
					}
					// Consuming the entity releases the connection before the client's connection
					// manager is shut down in finally.
					if (response_Entity != null) {
						response_Entity.consumeContent();
					}

				} catch (Exception e) {
					// Covers network failures as well as JSON and MD5 errors thrown while the
					// request is being built.
					e.printStackTrace();
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							if(progressDialog!=null){
								progressDialog.dismiss();
							}
							Toast.makeText(LoginActivity.this, "网络异常，请重试", Toast.LENGTH_SHORT).show();
						}
					});
				} finally {
					// Each call creates its own client, so shutting down its connection manager
					// here affects no other request.
					httpClient.getConnectionManager().shutdown();
				}
			}

		}.start();
	}

	/**
	 * Parses the login reply and returns true only when the code is "1", this is not the automatic
	 * sign-in, and every read key is present. On any other code it shows errorMsg in an alert from
	 * the UI thread.
	 */
	private boolean getMessage(String jsonSrting, Context context,String userType) {
		String nickname;
		String headimage;
		String region;
		int sex;
		// Final so the error dialog's Runnable can capture it.
		final String errorMsg ;
		
		try {
			JSONObject jsonObject_result = new JSONObject(jsonSrting);
			code = jsonObject_result.getString("code");
			errorMsg = jsonObject_result.getString("errorMsg");
			Log.i("code_login", code);
			if(("1").equals(code)){
			JSONObject resultData = jsonObject_result.getJSONObject("resultData");
			int user_id = resultData.getInt("id");
			
			Log.i("login_user_id", user_id+"");
			// Stored under "user_id", a different key from the "userID" that saveUserInfo writes
			// and getUserInfo reads.
			editor.putInt("user_id", user_id);
			 nickname = resultData.getString("nickname");
			// goldNum and account are read but not kept; each get still throws JSONException when
			// its key is missing, which aborts parsing and makes the method return false.
			resultData.getString("goldNum");
			resultData.getString("account");
			 sex = resultData.getInt("sex");
			 region = resultData.getString("region");
			 headimage = resultData.getString("headimage");
			String clientVersion = resultData.getString("clientVersion");
				//系统版本号存到手机内存
				editor.putString("clientVersion", clientVersion);
				
				editor.putString("user_headimage", headimage);
				editor.putString("user_nickname", nickname);
				editor.putInt("user_sex", sex);
				editor.putString("user_region", region);
				editor.putString("loginType", userType);

				JSONObject unreadMessage = resultData.getJSONObject("unreadMessageNum");
				JSONArray rolesJSONArray = resultData.getJSONArray("roles");
				JSONArray alarmJSONArray = resultData.getJSONArray("alarms");
				editor.putInt("friendMessage_UnreadMessageNumber", unreadMessage.getInt("friendmsg"));
				editor.putInt("systemMessage_UnreadMessageNumber", unreadMessage.getInt("sysmsg"));
				
				Log.i("friendmsg", unreadMessage.getInt("friendmsg")+"");
				Log.i("sysmsg", unreadMessage.getInt("sysmsg")+"");
				
				// The profile is committed before the roles and alarms are read, so it stays
				// stored even if a later read throws.
				editor.commit();
				

				// The automatic sign-in skips this block and falls through to return false.
				if (isLogin == false) {
					// Role and alarm fields are read only to check they exist; a missing key
					// throws before saveUserInfo runs.
					for (int i=0; i<rolesJSONArray.length(); i++){
						
						JSONObject role = rolesJSONArray.getJSONObject(i);
						role.getInt("id");
						role.getString("roleName");
						role.getInt("free");
						role.getString("remark");
					}
					
					
					for (int i=0; i<alarmJSONArray.length(); i++){
						
						JSONObject alarm = alarmJSONArray.getJSONObject(i);
						alarm.getInt("id");
						alarm.getString("repeats");
						alarm.getString("waketime");
						alarm.getInt("status");
						alarm.getString("remark");
						alarm.getInt("type");
						alarm.getInt("roleId");
					}
					
					//登陆成功，保存用户信息。
					saveUserInfo(jsonSrting,userType);
					
					return true;
				}
			
			}else{
				// Any code other than "1" shows the server's errorMsg; pressing the button
				// dismisses the progress dialog.
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						new AlertDialog.Builder(LoginActivity.this).setMessage(errorMsg).setTitle("错误").setNegativeButton("确定",new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,int which) {
										if (progressDialog != null) {
											progressDialog.dismiss();
										}
									}
								}).show();
						
					}
				});
				
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// Reached for an error code, for the automatic sign-in, or after a JSONException.
		return false;
	}

	@Override
	protected void onDestroy() {
		// 记得在退出的时候释放资源
		ShareSDK.stopSDK(this);
		super.onDestroy();
	}

	/**
	 * Parses the reply again for the account and id, and stores the account as the server returns
	 * it rather than as typed.
	 */
	private void saveUserInfo(String jsonSrting,String userType) throws JSONException {
		JSONObject jsonObject_result = new JSONObject(jsonSrting);
		JSONObject resultData = jsonObject_result.getJSONObject("resultData");
		int user_id = resultData.getInt("id");
		String account = resultData.getString("account");
		editor.putString("user_account", account);
		// Stores whatever the password field holds at this moment, or an empty string. Social
		// sign-ins therefore also satisfy getUserInfo's password check on the next start.
		if(!TextUtils.isEmpty(password.getText().toString())){
		editor.putString("user_password", password.getText().toString());
		}else{
		editor.putString("user_password", "");
		}
		
		Log.i("msg", jsonSrting+"帐号"+account);
		editor.putString("user_json", jsonSrting);
		// This is the key getUserInfo checks, so writing it here is what enables the automatic
		// sign-in.
		editor.putInt("userID", user_id);
		editor.commit();
	}
	
	
	/**
	 * 获取当前的网络状态 ：没有网络-0：WIFI网络-1：2G-2：3G-3：4G-4
	 * @param context  
	 */
	 
	public static void getNetWorkType(Context context) {
		
		
	    // Sets the static mNetWorkType from the active network. Network types other than mobile
	    // and Wi-Fi match no case and leave the earlier value unchanged.
	    ConnectivityManager connectMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo mNetworkInfo = connectMgr.getActiveNetworkInfo();  
	    if (mNetworkInfo != null) {    
	    	
	    	
	    	
	        switch (mNetworkInfo.getType()) {
	        case ConnectivityManager.TYPE_MOBILE:
	        	
	            // For example, an EDGE connection gives 2 and HSDPA gives 3.
	            if ((mNetworkInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_GPRS) 
	            || (mNetworkInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_EDGE) 
	            || (mNetworkInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_CDMA)) {  
	                   
	                mNetWorkType = 2; 
	            }  else if  ((mNetworkInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_UMTS) 
	                    || (mNetworkInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_HSDPA) 
	                    || (mNetworkInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_EVDO_0) 
	                    || (mNetworkInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_EVDO_A) 
	                    || (mNetworkInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_EVDO_B)) {    
	            	mNetWorkType = 3; 
	            } 
	            else {    
	            	// Every other mobile subtype, including ones not listed above, is counted as
	            	// 4.
	            	mNetWorkType = 4; 
	            }    
	            break;    
	        case ConnectivityManager.TYPE_WIFI:     
	        	mNetWorkType = 1; 
	            break;    
	        }   
	    } else {    
	    	mNetWorkType = 0; 
	    }    
	}

	// 登陆环信
	private void huanXin() {
		// Starts Login_Service with an explicit intent to this activity's package.
		Intent service = new Intent(LoginActivity.this, Login_Service.class);
		startService(service);
	}

}
