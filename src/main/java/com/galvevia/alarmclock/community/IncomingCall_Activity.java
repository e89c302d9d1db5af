/*
 * Shows the screen for an incoming SIP audio call. onCreate wakes the device over the lock screen
 * and starts the default ringtone looping. It then calls the static myTakeAudioCall hook and
 * fetches the caller's nickname and avatar from the server on a worker thread. The static call,
 * listener and isCalling fields are public, so other classes can read and set them. creatListener
 * runs before the hook, so listener is already assigned when the hook is called. Listener
 * callbacks reach views only through runOnUI or handler messages 0, 1 and 2, and every button tap
 * goes through onClick.
 */
package com.galvevia.alarmclock.community;

import android.app.Activity;
import android.app.Service;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.sip.SipAudioCall;
import android.net.sip.SipException;
import android.net.sip.SipProfile;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvevia.alarmclock.CrashApplication;
import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.bean.Data;
import com.galvevia.alarmclock.tools.securityutils.MD5Util;

import java.io.IOException;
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

public class IncomingCall_Activity extends Activity {
	private TextView name, state;
	private LinearLayout hideHangup, afterClickAnswer;
	// 拨号信息对象
	public static SipAudioCall call;
	/**
	 * Assigned only in onCallEstablished, so it is null and the mute button cannot work until the
	 * call has connected.
	 */
	private SipAudioCall muteCall;
	private AudioManager audioManager;
	private ImageView headPortrait_incomingCall;
	private MediaPlayer mMediaPlayer;
	/**
	 * Parsed in onCreate from the caller's SIP user name, so that name must be numeric or onCreate
	 * throws NumberFormatException; it also forms part of the cached avatar name.
	 */
	private int peerID;
	public static SipAudioCall.Listener listener;
	/**
	 * Set true when a call is established and false when it ends; busy and rejected calls leave it
	 * unchanged.
	 */
	public static boolean isCalling = false;
	private ImageView mute_ImageView_incomingCalling,
			handsFree_ImageView_incomingCalling,
			hangUp_ImageView_incomingCalling;
	// 请求好友信息接口
	private String serverPath = Data.serverIP + "/wake/user/getSelfInfo";
	/**
	 * Holds the current speaker state that setSpeakerphoneOn receives and flips; it starts true,
	 * matching the speaker being forced on when the call connects.
	 */
	private Boolean isSpeakerphoneOn = true;
	private Boolean isMicrophoneMute = false;
	/**
	 * Created with the activity, so it handles messages on the main thread. What 0 shows the
	 * peer's SIP user name, 1 closes the screen 1.5 seconds later so the final status stays
	 * readable, and 2 swaps the answer/reject panel for the in-call controls.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				name.setText(call.getPeerProfile().getUserName());
				break;
			case 1:
				// 1.5秒后结束当前活动
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						finish();
					}
				}, 1500);
				break;
			case 2:
				hideHangup.setVisibility(View.INVISIBLE);
				afterClickAnswer.setVisibility(View.VISIBLE);
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("incomingcall", "onCreate");
		creatListener();
		audioManager = (AudioManager) getSystemService(Service.AUDIO_SERVICE);
		// These flags let the call screen appear and stay lit even when the device is asleep or
		// locked.
		this.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_incoming_call_);
		initialize();

		// The ringtone starts before the hook runs; any tap in onClick stops it and onDestroy
		// releases it.
		startAlarm();
		// myTakeAudioCall must be non-null here, and the static call must hold the incoming call
		// by the next line, which reads its peer profile.
		myTakeAudioCall.takeAudioCall(3);
		peerID = Integer.parseInt(call.getPeerProfile().getUserName());
		getPeerInfo();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
		}
		Log.i("incomingcall", "onDestroy");
		// Resets the speaker on exit, because onCallEstablished switches it on through
		// AudioManager.
		audioManager.setSpeakerphoneOn(false);
	}

	private void getPeerInfo() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Each fetch uses its own client, which is shut down in finally whether or not the
				// request succeeds.
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(serverPath);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				try {
					JSONObject jsonObject_post = new JSONObject();
					jsonObject_post
							.put("id", call.getPeerProfile().getUserName());
					nameValuePairs
							.add(new BasicNameValuePair("api_target", "wake1.0"));
					nameValuePairs.add(new BasicNameValuePair("api_input",
							jsonObject_post.toString()));
					nameValuePairs.add(new BasicNameValuePair("api_timespan",
							"1111"));
					nameValuePairs.add(new BasicNameValuePair("api_client",
							"android 1.0.0"));
					// The signature is the MD5 of the exact api_input string plus a fixed suffix,
					// so both must be built from the same JSON text.
					nameValuePairs.add(new BasicNameValuePair("api_secret",
							MD5Util.MD5(jsonObject_post.toString()
									+ "YOUR_API_SALT")));
					final UrlEncodedFormEntity entity = new UrlEncodedFormEntity(
							nameValuePairs, "utf-8");
					httpPost.setEntity(entity);
					HttpResponse response = httpClient.execute(httpPost);
					Log.i("incomingCall",
							"" + response.getStatusLine().getStatusCode());
					// A non-200 status, a missing errorMsg or resultData field, or any JSON error
					// ends the fetch with only a stack trace. The name then keeps the SIP user
					// name and the avatar is left unchanged.
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						String jsonSrting = EntityUtils.toString(response
								.getEntity());
						JSONObject jsonObject_result = new JSONObject(
								jsonSrting);
						String code = jsonObject_result.getString("code");
						jsonObject_result.getString("errorMsg");
						final JSONObject resultData = jsonObject_result
								.getJSONObject("resultData");
						if (code.equals("1")) {
							// This code runs on the worker thread, so the nickname is posted to
							// the UI thread.
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									try {
										name.setText(resultData
												.getString("nickname"));
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});
							// 获取头像并加载
							String headimageUrl = resultData
									.getString("headimage");
							// For example, peer 1024 with avatar URL u gives the cache name
							// friend1024--MD5(u), so a changed URL produces a new name.
							String imageName = "friend" + peerID + "--"
									+ MD5Util.MD5(headimageUrl);
							CrashApplication.imageManager.loadBigBitmap(imageName,
									headPortrait_incomingCall, headimageUrl,
									60, 60);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// 关闭连接，释放资源
					httpClient.getConnectionManager().shutdown();
				}

			}
		}).start();

	}

	// 获取系统铃声URI
	private Uri getSystemDefultRingtoneUri() {
		return RingtoneManager.getActualDefaultRingtoneUri(this,
				RingtoneManager.TYPE_RINGTONE);
	}

	private void startAlarm() {
		// 播放默认铃声
		mMediaPlayer = MediaPlayer.create(this, getSystemDefultRingtoneUri());
		// 没有可用的默认铃声时create返回null，不响铃
		if (mMediaPlayer == null) {
			return;
		}
		// Looping keeps the ringtone going until onClick stops it or onDestroy releases it.
		mMediaPlayer.setLooping(true);
		try {
			// 重置，并加载音乐文件
			if (mMediaPlayer != null) {
				// create returns an already prepared player; after stop it must be prepared again
				// before start. A failed prepare is only logged, and start is still called.
				mMediaPlayer.stop();
			}
			mMediaPlayer.prepare();

		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mMediaPlayer.start();
	}

	/**
	 * 同步新的UI
	 */
	private void runOnUI(final String string) {
		// Lets listener callbacks change the status text through the activity's UI thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				state.setText(string);

			}
		});
	}

	/**
	 * 创建listener
	 */
	private void creatListener() {
		listener = new SipAudioCall.Listener() {
			// 建立连接
			public void onCallEstablished(SipAudioCall call) {
				Log.i("呼叫界面", "onCallEstablished");
				call.startAudio();
				call.setSpeakerMode(true);
				if (call.isMuted()) {
					call.toggleMute();
				}
				muteCall = call;
				runOnUI("正在通话。。。");
				isCalling = true;
				audioManager.setSpeakerphoneOn(true);
				isSpeakerphoneOn = true;
				handler.sendEmptyMessage(2);
			}

			// 结束通话
			@Override
			public void onCallEnded(SipAudioCall call) {
				super.onCallEnded(call);
				Log.i("结束通话", "onCallEnded");
				runOnUI("通话结束");
				isCalling = false;
				handler.sendEmptyMessage(1);
			}

			// 对方正忙
			@Override
			public void onCallBusy(SipAudioCall call) {
				super.onCallBusy(call);
				Log.i("对方正忙", "onCallBusy");
				runOnUI("对方正忙，请稍后再拨");
				handler.sendEmptyMessage(1);
			}

			@Override
			public void onCalling(SipAudioCall call) {
				// Message 0 fills the name field with the peer's SIP user name.
				super.onCalling(call);
				runOnUI("等待接听。。。");
				handler.sendEmptyMessage(0);
				Log.i("onCalling", "onCalling");
				Log.i("呼叫方", call.getPeerProfile().getUserName());
			}

			@Override
			public void onRinging(SipAudioCall call, SipProfile caller) {
				super.onRinging(call, caller);
				Log.i("onRinging", "onRinging");
			};

			@Override
			public void onRingingBack(SipAudioCall call) {
				super.onRingingBack(call);
				Log.i("onRinging", "onRinging");
			};

			@Override
			public void onError(SipAudioCall call, int errorCode,
					String errorMessage) {
				// Errors are only logged; the screen stays open.
				Log.i("onError", errorMessage);
				super.onError(call, errorCode, errorMessage);
			}
		};

	}

	/**
	 * The argument is the current state, not the wanted one, so passing isSpeakerphoneOn toggles
	 * it. For example, with isSpeakerphoneOn true the speaker is turned off, the flag becomes
	 * false and the highlighted icon is shown.
	 */
	private void setSpeakerphoneOn(boolean on) {// 是否启动扬声器

		if (on) {
			audioManager.setSpeakerphoneOn(false);// 关闭扬声器
			isSpeakerphoneOn = false;
			handsFree_ImageView_incomingCalling
					.setImageResource(R.drawable.phone_handsfree_click);
		} else {
			audioManager.setSpeakerphoneOn(true);
			isSpeakerphoneOn = true;
			handsFree_ImageView_incomingCalling
					.setImageResource(R.drawable.phone_handsfree);
		}
	}

	/**
	 * 初始化控件
	 */
	private void initialize() {
		name = (TextView) findViewById(R.id.name_incomingCall);
		state = (TextView) findViewById(R.id.state_incomingCall);
		hideHangup = (LinearLayout) findViewById(R.id.hideHangup);
		afterClickAnswer = (LinearLayout) findViewById(R.id.afterClickAnswer);
		headPortrait_incomingCall = (ImageView) findViewById(R.id.headPortrait_incomingCall);
		handsFree_ImageView_incomingCalling = (ImageView) findViewById(R.id.handsFree_ImageView_incomingCalling);
		mute_ImageView_incomingCalling = (ImageView) findViewById(R.id.mute_ImageView_incomingCalling);
		hangUp_ImageView_incomingCalling = (ImageView) findViewById(R.id.hangUp_ImageView_incomingCalling);
		// The in-call controls stay hidden until message 2 reveals them after the call connects.
		afterClickAnswer.setVisibility(View.INVISIBLE);
	}

	/**
	 * 拒绝、接听、挂断、静音和免提都会用到onClick
	 * 
	 * @param view
	 */
	public void onClick(View view) {
		// Every tap, mute and hands-free included, stops the ringtone before the button is
		// handled.
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
		}
		switch (view.getId()) {
		case R.id.answer_incomingCall:
			try {
				// Waits up to 30 seconds; on success the listener's onCallEstablished switches the
				// layout.
				call.answerCall(30);
			} catch (SipException e) {
				e.printStackTrace();
			}
			break;
		case R.id.reject_incomingCall:
			try {
				// Reject closes the screen itself through message 1. If endCall throws, the
				// message is skipped and the screen stays open.
				call.endCall();
				handler.sendEmptyMessage(1);
			} catch (SipException e) {
				e.printStackTrace();
			}
			break;
		case R.id.handsFree_incomingCalling:
			setSpeakerphoneOn(isSpeakerphoneOn);
			break;
		case R.id.mute_incomingCalling:
			muteCall.toggleMute();
			if (muteCall.isMuted()) {
				mute_ImageView_incomingCalling
						.setImageResource(R.drawable.phone_mute_click);
			} else {
				mute_ImageView_incomingCalling
						.setImageResource(R.drawable.phone_mute);
			}
			break;
		case R.id.hangUp_incomingCalling:
			hangUp_ImageView_incomingCalling
					.setImageResource(R.drawable.phone_hangup_click);
			try {
				// Hang-up does not close the screen here; it depends on onCallEnded sending
				// message 1.
				call.endCall();
			} catch (SipException e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}

	}

	// 接听来电时的回调接口
	public static interface MyTakeAudioCall {
		/**
		 * Called once from onCreate with stream type 3. The implementation comes from outside
		 * through the static myTakeAudioCall field, which must be assigned before this activity is
		 * created.
		 */
		public void takeAudioCall(int streamType);
	}

	public static MyTakeAudioCall myTakeAudioCall;

}
