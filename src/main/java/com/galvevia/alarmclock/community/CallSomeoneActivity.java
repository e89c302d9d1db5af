/*
 * Places an outgoing SIP voice call to a peer and runs the call screen until it closes. onCreate
 * fills in the peer's name and picture from intent extras, builds the call listener, and dials on
 * a background thread. The listener updates the status text, and once the call is established it
 * starts a 60-second countdown that ends the call at zero. Busy, error, ended, countdown and
 * hang-up paths send message 1, which finishes the activity 1.5 s later. onDestroy clears queued
 * tasks, ends a live call, resets audio and posts the call record with status and remaining
 * seconds.
 */
package com.galvevia.alarmclock.community;

import android.app.Activity;
import android.media.AudioManager;
import android.net.sip.SipAudioCall;
import android.net.sip.SipException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvevia.alarmclock.CrashApplication;
import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.bean.Data;
import com.galvevia.alarmclock.tools.securityutils.MD5Util;
import com.galvevia.alarmclock.service.RegisterSip;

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
import org.json.JSONObject;

/**
 * 呼叫某人界面，点击好友的头像或者点击好友界面的拨号便会进入到该界面
 */
public class CallSomeoneActivity extends Activity {

	private AudioManager audioManager;
	
	private TextView peerName,remainingTime;				//对话人的名字和通话剩余时间
	
	private Button endCall;			//结束通话
	
	private ImageView userIcon;										//对话人的头像
	
	private ImageView handsFree_ImageView_Calling,					//免提
					  mute_ImageView_Calling,						//静音
					  hangUp_ImageView_Calling;						//挂断电话
	
	private TextView stateChangeListener;						//状态显示

	private String serverPath = Data.serverIP + "/wake/user/updateCallRecord";
	/**
	 * Intent extra sent back with the record update; 0 when the extra is absent.
	 */
	private int recordId;
	
	private SipAudioCall call = null;				//网络电话Sip回调
	private SipAudioCall.Listener listener;
	
	/**
	 * Set to 60 when the call is established and lowered once a second; whatever is left when the
	 * screen closes is uploaded.
	 */
	private int duration = 0;						//通话剩余时间
	/**
	 * Stays 0 unless a path assigns it: 1 when the countdown runs out, 2 when the user hangs up, 3
	 * when the peer is busy.
	 */
	private int	status = 0;							//通话状态
	/**
	 * isSpeakerphoneOn mirrors the last speaker setting so the hands-free button can flip it;
	 * isMicrophoneMute tells onDestroy whether to undo a mute.
	 */
	private Boolean isSpeakerphoneOn = true,				//是否免提
					isMicrophoneMute = false;				//是否静音
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("calllsomeone", "onCreate");
		
		setContentView(R.layout.activity_call_someone);
		
		initView();
		
		creatListener();
		
		//获取对方信息
		audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
		final String nickname = getIntent().getStringExtra("nickname");
		String headimage = getIntent().getStringExtra("headimage");
		// Defaults to 0 if missing; it goes into both the picture name and the SIP address
		// peerId@domain.
		final int peerId = getIntent().getIntExtra("peerId", 0);
		recordId = getIntent().getIntExtra("recordId", 0);
		
		// Static flag on IncomingCall_Activity, set here and cleared in onDestroy.
		IncomingCall_Activity.isCalling = true;
		
		peerName.setText(nickname);
		//获取对方头像
		String imageName = "friend" +peerId + "--" + MD5Util.MD5(headimage);
		CrashApplication.imageManager.loadBigBitmap(imageName, userIcon, headimage, 60, 60);
		
		//启动线程
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Dialing runs off the main thread; 30 is the timeout in seconds and listener
					// receives this call's events.
					call = RegisterSip.manager.makeAudioCall(RegisterSip.sipProfile.getUriString(),
							peerId+"@"+Data.sipDomain,listener,30);		//拨号
					//拨号返回前已挂断，结束刚拨出的通话
					if(status == 2) {
						call.endCall();
					}
					
				} catch (SipException e) {
					e.printStackTrace();
					runOnUI("对方正忙或者网络出现异常");
					handler.sendEmptyMessage(1);
				}
			}
		}).start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i("calllsomeone", "onDestroy");
		
		IncomingCall_Activity.isCalling = false;
		
		//停止倒计时，挂断仍在进行的通话
		handler.removeCallbacksAndMessages(null);
		if(call != null) {
			try {
				call.endCall();
			} catch (SipException e) {
				e.printStackTrace();
			}
		}
		
		// Runs after the call is ended so the record carries the final duration and status.
		updateCallRecord();
		
		// AudioManager settings outlive the activity, so they are reset as it closes; mute is
		// undone only if this screen set it.
		audioManager.setSpeakerphoneOn(false);
		if(isMicrophoneMute) {
			audioManager.setMicrophoneMute(false);
		}
	}
	
	/**
	 * 处理结束通话
	 */
	private void updateCallRecord(){
		// 启动线程
		new Thread(new Runnable() {
			@Override
			public void run() {
				
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(serverPath);
				HttpResponse httpResponse = null;
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				String jsonSrting = "";
				try {
					//Post请求服务器的json数据
					JSONObject jsonObject_post = new JSONObject();
					// The same JSON text is sent as api_input and, with Data.api_secret appended,
					// hashed into api_secret.
					jsonObject_post.put("recordid", recordId);								//通话记录id
					jsonObject_post.put("duration", duration);			//通话剩余时间
					jsonObject_post.put("award", 0);
					jsonObject_post.put("status", status);				//通话状态
					
					params.add(new BasicNameValuePair("api_target", Data.api_target));
					params.add(new BasicNameValuePair("api_client", Data.api_client));
					params.add(new BasicNameValuePair("api_secret", MD5Util.MD5(jsonObject_post.toString() + Data.api_secret)));
					params.add(new BasicNameValuePair("api_input", jsonObject_post.toString()));
					params.add(new BasicNameValuePair("api_timespan", "1111"));			//时间戳
					
					UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "utf-8");
					httpPost.setEntity(entity);

					// Runs on its own thread; any failure, including a non-JSON reply, is caught
					// and only printed.
					httpResponse = httpClient.execute(httpPost);
					Log.i("updateCallRecord", httpResponse.getStatusLine().getStatusCode()+"");
					if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						jsonSrting = EntityUtils.toString(httpResponse.getEntity());
						JSONObject jsonObject_result = new JSONObject(jsonSrting);	//声明需要解析的String
						Log.i("jsonObject_result",jsonObject_result.toString());
						
						String code = jsonObject_result.getString("code");
						jsonObject_result.getString("errorMsg");
						if(code.equals("1")){
							
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					httpClient.getConnectionManager().shutdown();
				}
			}
		}).start();
	}
	
	/**
	 * 连接状态显示
	 * @param s
	 */
	private void runOnUI(final String s){
		// Called from the dial thread and listener callbacks, so the text is set through
		// runOnUiThread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				stateChangeListener.setText(s);
			}
		});
	}
	
	/**
	 * 创建网络电话监听，包括通话建立、结束、正忙、异常、拨号
	 */
	@SuppressWarnings("deprecation")
	private void creatListener() {
		listener = new SipAudioCall.Listener() {
			
			@Override
			public void onCallEstablished(final SipAudioCall call) {
				
				//设置剩余时间
				duration = 60;
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						endCall.setVisibility(View.INVISIBLE);
					}
				});
				
				Log.i("呼叫界面", "onCallEstablished");
				
				// The call starts in speaker mode and unmuted, and isSpeakerphoneOn is set true so
				// the hands-free toggle starts from the matching state.
				call.startAudio();
				call.setSpeakerMode(true);
				if(call.isMuted()) {
					call.toggleMute();
				}
				
				//改变状态
				runOnUI("正在通话。。。");
				
				//默认是打开扬声器
				audioManager.setSpeakerphoneOn(true);
				isSpeakerphoneOn = true;
				
				//剩余时间计算
				calculateRemainingTime();
			}
			
			@Override
			public void onCallEnded(SipAudioCall call) {
				super.onCallEnded(call);
				
				Log.i("结束通话", "onCallEnded");
				
				runOnUI("通话结束");
				handler.sendEmptyMessage(1);
			}
			
			@Override
			public void onCallBusy(SipAudioCall call) {
				super.onCallBusy(call);
				
				Log.i("对方正忙", "onCallBusy");
				
				runOnUI("对方正忙，请稍后再拨");
				handler.sendEmptyMessage(1);
				
				status = 3;
			}
			
			@Override
			public void onCalling(SipAudioCall call) {
				super.onCalling(call);
				runOnUI("正在拨号。。。");
				
				Log.i("onCalling", "onCalling");
				Log.i("呼叫方", call.getPeerProfile().getUserName());
			}
			
			@Override
			public void onError(SipAudioCall call, int errorCode,
					String errorMessage) {
				Log.i("onError", errorMessage+"---code:"+errorCode);
				
				super.onError(call, errorCode, errorMessage);
				
				runOnUI("对方正忙或者网络出现异常");
				handler.sendEmptyMessage(1);
			}
		};
	}
	
	/**
	 * 设置通话剩余时间
	 */
	private void calculateRemainingTime(){
		// Both tasks go through handler, which was created with the activity on the main thread,
		// so they may touch views although this is called from a listener callback.
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				remainingTime.setVisibility(View.VISIBLE);
			}
		});
		
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				// Trace: starting at 60, the first run shows 59 at once and reposts itself a
				// second later; the run at 59 s shows 0, and the run at 60 s ends the call,
				// schedules the close and sets status 1.
				if(duration > 0) {
					duration--;
					remainingTime.setText("剩余时间：" + duration);
					
					handler.postDelayed(this, 1000);
				}else {
					try {
						//挂断电话
						call.endCall();
						handler.sendEmptyMessage(1);
					} catch (SipException e) {
						e.printStackTrace();
					}
					status = 1;
				}
			}
		});
	}
	
	/**
	 * 开启或关闭扬声器
	 * @param on
	 */
	private void setSpeakerphoneOn(boolean on){
		// The argument is the current state and the method flips it: when on, the speaker is
		// turned off and the pressed icon shown; otherwise the speaker is turned on again.
		if(on) {
			audioManager.setSpeakerphoneOn(false);
			isSpeakerphoneOn = false;
			
			handsFree_ImageView_Calling.setImageResource(R.drawable.phone_handsfree_click);
		}else {
			audioManager.setSpeakerphoneOn(true);
			isSpeakerphoneOn = true;
			
			handsFree_ImageView_Calling.setImageResource(R.drawable.phone_handsfree);
		}
	}
	
	/**
	 * 点击事件
	 * @param view
	 */
	public void onClick(View view){
		switch (view.getId()) {
		//免提
		case R.id.handsFree_Calling:
			setSpeakerphoneOn(isSpeakerphoneOn);
			break;
		//静音
		case R.id.mute_Calling:
			if(isMicrophoneMute) {
				isMicrophoneMute = false;
				mute_ImageView_Calling.setImageResource(R.drawable.phone_mute);
			}else {
				isMicrophoneMute = true;
				mute_ImageView_Calling.setImageResource(R.drawable.phone_mute_click);
			}
			
			audioManager.setMicrophoneMute(isMicrophoneMute);
			break;
		//挂断电话
		case R.id.hangUp_Calling:
			
			hangUp_ImageView_Calling.setImageResource(R.drawable.phone_hangup_click);
			
			try {
				//挂断电话（拨号未完成或失败时call为null）
				if(call != null) {
					call.endCall();
				}
				handler.sendEmptyMessage(1);
			} catch (SipException e) {
				e.printStackTrace();
			}
			// If makeAudioCall has not returned yet, the dial thread sees 2 afterwards and ends
			// the call it gets back.
			status = 2;
			break;
		// Same as hang-up except the hang-up icon is left alone; this button is hidden once the
		// call is established.
		case R.id.endCall:
			try {
				//挂断电话（拨号未完成或失败时call为null）
				if(call != null) {
					call.endCall();
				}
				handler.sendEmptyMessage(1);
			} catch (SipException e) {
				e.printStackTrace();
			}
			status = 2;
			break;
		default:
			break;
		}
	}
	
	/**
	 * 初始化View
	 */
	private void initView() {
		audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
		
		//设置组件
		userIcon = (ImageView) findViewById(R.id.icon);
		handsFree_ImageView_Calling = (ImageView) findViewById(R.id.handsFree_ImageView_Calling);
		mute_ImageView_Calling = (ImageView) findViewById(R.id.mute_ImageView_Calling);
		hangUp_ImageView_Calling = (ImageView) findViewById(R.id.hangUp_ImageView_Calling);
		stateChangeListener = (TextView) findViewById(R.id.stateChangeListener_Calling);
		peerName = (TextView) findViewById(R.id.peerName_Calling);
		remainingTime = (TextView) findViewById(R.id.remainingTime_Calling);
		endCall = (Button) findViewById(R.id.endCall);
		
		//设置默认头像
		userIcon.setImageResource(R.drawable.user);
	}
	
	/**
	 * Created with the activity, so its tasks run on the main thread; message 1 closes the screen
	 * after 1.5 s, leaving the last status text readable, and onDestroy clears anything still
	 * queued.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						finish();
					}
				}, 1500);
				
				break;
			default:
				break;
			}
		}
	};
}
