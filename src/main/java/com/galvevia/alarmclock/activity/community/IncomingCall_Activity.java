/*
 * Shows a full-screen incoming SIP audio call that rings and lets the user answer, reject, mute,
 * switch the loudspeaker or hang up, and it closes itself when the call ends. onCreate must run
 * its steps in order. The static listener is built first, then the window is woken over the lock
 * screen and the default ringtone loops. The static myTakeAudioCall callback is invoked before the
 * static call is read. A background request then loads the caller's nickname and photo and updates
 * a stored local alarm. Listener callbacks reach the views through runOnUI and handler messages 0,
 * 1 and 2.
 */
package com.galvevia.alarmclock.activity.community;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvevia.alarmclock.CrashApplication;
import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.BaseActivity;
import com.galvevia.alarmclock.bean.Data;
import com.galvevia.alarmclock.tools.MyAlarmManager;
import com.galvevia.alarmclock.tools.MyHttpClient;
import com.galvevia.alarmclock.tools.dynamicutils.LocalHostInfo;
import com.galvevia.alarmclock.tools.securityutils.MD5Util;

import org.json.JSONObject;

public class IncomingCall_Activity extends BaseActivity {
    /**
     * Loudspeaker state that setSpeakerphoneOn flips; onCallEstablished resets it to false when
     * the call connects.
     */
    private Boolean isSpeakerphoneOn = true;
    private Boolean isMicrophoneMute = false;

    private AudioManager audioManager;
    /**
     * The established call, kept by onCallEstablished for the mute button; it stays null until the
     * call connects, and the mute control lives in the panel that is hidden until then.
     */
    private SipAudioCall muteCall;
    private MediaPlayer mMediaPlayer;
    /**
     * Static so code outside this class can hand the ringing call to this screen; onCreate reads
     * it right after takeAudioCall(3) returns, so it must be set by then.
     */
    public static SipAudioCall call;
    /**
     * Rebuilt in every onCreate before takeAudioCall runs; its callbacks post to this instance's
     * views and handler.
     */
    public static SipAudioCall.Listener listener;
    public static MyTakeAudioCall myTakeAudioCall;
    private final String TAG = IncomingCall_Activity.class.getSimpleName();

    /**
     * True from onCreate until onDestroy, so other code can check whether the call screen is up.
     */
    public static boolean isCalling = false;
    /**
     * Caller's numeric user id, parsed from the SIP user name; it is part of the cached head image
     * name.
     */
    private int peerID;

    @Override
    protected int getContentView() {
        return R.layout.activity_incoming_call_;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("incomingcall", "onCreate");
        creatListener();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Lets the call screen appear over the lock screen and keep the display on while it is
        // showing.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initialize();
        startAlarm();
        isCalling = true;
        // The callback is given 3 and must leave the static call set, because the next line reads
        // its peer profile.
        myTakeAudioCall.takeAudioCall(3);
        // The SIP user name must be a decimal number: "1042" gives peerID 1042, while a
        // non-numeric name throws here and onCreate stops before the profile request.
        peerID = Integer.parseInt(call.getPeerProfile().getUserName());
        getUserBaseInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isCalling = false;
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
        }
        Log.i("incomingcall", "onDestroy");
        // Turns the loudspeaker back off so audio routing is not left on speaker after the screen
        // closes.
        audioManager.setSpeakerphoneOn(false);
    }


    private void getRingAid() {
        CrashApplication.imageManager.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject_post = new JSONObject();
                    jsonObject_post.put("uid", LocalHostInfo.INSTANCE.getHostId());
                    String result = MyHttpClient.getInstance().mHttpPost(Data.serverIP + "/wake/user/getUserBaseInfo", TAG, jsonObject_post);
                    Log.i(TAG, "run: result:" + result);
                    JSONObject jsonObject_result = new JSONObject(result);
                    final String code = jsonObject_result.getString("code");
                    final String errorMsg = jsonObject_result.getString("errorMsg");
                    jsonObject_result.getJSONObject("resultData");
                    IncomingCall_Activity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!code.equals("1")) {
                                    Toast.makeText(getBaseContext(), errorMsg, Toast.LENGTH_SHORT).show();
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Runs the profile request on the shared thread pool and applies the result on the UI thread;
     * any exception, such as a missing resultData object, is only printed and no view changes.
     */
    private void getUserBaseInfo() {
        CrashApplication.imageManager.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject_post = new JSONObject();
                    jsonObject_post.put("uid", call.getPeerProfile().getUserName());
                    String result = MyHttpClient.getInstance().mHttpPost(Data.serverIP + "/wake/user/getUserBaseInfo", TAG, jsonObject_post);
                    Log.i(TAG, "run: result:" + result);
                    JSONObject jsonObject_result = new JSONObject(result);
                    final String code = jsonObject_result.getString("code");
                    final String errorMsg = jsonObject_result.getString("errorMsg");
                    final JSONObject resultData = jsonObject_result.getJSONObject("resultData");
                    IncomingCall_Activity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A code other than the string "1" only toasts the server's
                                // errorMsg.
                                if (!code.equals("1")) {
                                    Toast.makeText(getBaseContext(), errorMsg, Toast.LENGTH_SHORT).show();
                                } else {
                                    name.setText(resultData.getString("nickname"));
                                    String headimageUrl = resultData.getString("headimage");
                                    // Cache name combines caller id and URL hash: peerID 1042
                                    // gives "friend1042--" followed by the MD5 of the image URL,
                                    // so a changed photo URL gets a new cache entry.
                                    String imageName = "friend" + peerID + "--" + MD5Util.MD5(headimageUrl);
                                    CrashApplication.imageManager.loadBigBitmap(imageName, headPortrait_incomingCall, headimageUrl, 60, 60);
                                    final int aid = resultData.getInt("aid");
                                    Log.i(TAG, "run: aid------------:" + aid);
                                    SharedPreferences sharedPreferences = getSharedPreferences("userinfo", MODE_PRIVATE);
                                    // Alarm settings are stored per alarm id with the id as key
                                    // prefix: for aid 7 the keys are "7repeat", "7displayHour" and
                                    // "7displayMinute". A missing hour or minute defaults to 0.
                                    String repeat = sharedPreferences.getString(aid+"repeat", null);
                                    int displayHour = sharedPreferences.getInt(aid+"displayHour", 0);
                                    int displayMinute = sharedPreferences.getInt(aid+"displayMinute", 0);
                                    final Intent intent = new Intent(IncomingCall_Activity.this, SystemAlarmClockActivity.class);
                                    intent.putExtra("aid",aid);
                                    MyAlarmManager myAlarmManager = new MyAlarmManager(IncomingCall_Activity.this,aid,intent);
                                    // A non-empty repeat string re-creates the delayed alarm at
                                    // the stored hour and minute; a missing or empty one cancels
                                    // the alarm for this aid.
                                    if(repeat != null && repeat.length()>=1){
                                        myAlarmManager.creatDelayedAlarmClock(displayHour,displayMinute,repeat);
                                    }else{
                                        myAlarmManager.cancelAlarmClock();
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Looks up the user's current default phone ringtone.
     */
    private Uri getSystemDefultRingtoneUri() {
        return RingtoneManager.getActualDefaultRingtoneUri(this,
                RingtoneManager.TYPE_RINGTONE);
    }

    private void startAlarm() {
        Log.i(TAG, "startAlarm: getSystemDefultRingtoneUri():" + getSystemDefultRingtoneUri());
        // MediaPlayer.create returns null when the ringtone cannot be prepared, and in that case
        // the screen stays silent.
        mMediaPlayer = MediaPlayer.create(this, getSystemDefultRingtoneUri());
        try {
            if (mMediaPlayer != null) {

                // Loops until onClick stops it on any button press or onDestroy releases it.
                mMediaPlayer.setLooping(true);
                // 开始播放；
                mMediaPlayer.start();
            }

        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

    }

    /**
     * Set from outside before this screen starts, since onCreate calls it once without a null
     * check.
     */
    public interface MyTakeAudioCall {
        public void takeAudioCall(int format);
    }

    private TextView name;
    private TextView state;
    private LinearLayout hideHangup;
    private LinearLayout afterClickAnswer;
    private ImageView hangUp_ImageView_incomingCalling;
    private ImageView handsFree_ImageView_incomingCalling;
    private ImageView mute_ImageView_incomingCalling;
    private ImageView headPortrait_incomingCall;


    /**
     * Lets listener callbacks set the status text from any thread by posting it to the UI thread.
     */
    private void runOnUI(final String string) {
        IncomingCall_Activity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                state.setText(string);
            }
        });
    }

    private void creatListener() {
        listener = new SipAudioCall.Listener() {

            // Starts the audio stream, forces the call unmuted and keeps it for the mute button.
            // It then routes audio to the earpiece and records that in isSpeakerphoneOn, so the
            // hands-free toggle starts from off. Message 2 swaps in the in-call buttons.
            @Override
            public void onCallEstablished(SipAudioCall call) {
                Log.i("呼叫界面", "onCallEstablished");
                call.startAudio();
                call.setSpeakerMode(true);
                if (call.isMuted()) {
                    call.toggleMute();
                }
                muteCall = call;
                runOnUI("正在通话。。。");
                audioManager.setSpeakerphoneOn(false);
                isSpeakerphoneOn = false;
                handler.sendEmptyMessage(2);

            }

            // Shows the ended text and sends message 1, which closes the screen 1.5 s later.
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
            }

            // Message 0 puts the peer's raw user name into the name view.
            @Override
            public void onCalling(SipAudioCall call) {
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

            }

            @Override
            public void onRingingBack(SipAudioCall call) {
                super.onRingingBack(call);
                // 当拨出电话，对方电话振铃时
                Log.i("onRinging", "onRinging");
            }

            // Errors are only logged, and the screen stays open.
            @Override
            public void onError(SipAudioCall call, int errorCode,
                                String errorMessage) {
                Log.i("onError", errorMessage);
                super.onError(call, errorCode, errorMessage);
            }
        };
    }

    /**
     * Returns false without calling super, so the activity's default key handling, including Back
     * closing it, does not run.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * The argument is the current state, not the target. Passing true turns the loudspeaker off
     * and passing false turns it on, so onClick toggles it by passing isSpeakerphoneOn, and the
     * icon follows the new state.
     */
    private void setSpeakerphoneOn(boolean on) {
        if (on) {
            audioManager.setSpeakerphoneOn(false);
            isSpeakerphoneOn = false;
            handsFree_ImageView_incomingCalling.setImageResource(R.drawable.phone_handsfree);
        } else {
            audioManager.setSpeakerphoneOn(true);
            isSpeakerphoneOn = true;
            handsFree_ImageView_incomingCalling.setImageResource(R.drawable.phone_handsfree_click);
        }
    }

    private void initialize() {
        name = (TextView) findViewById(R.id.name_incomingCall);
        state = (TextView) findViewById(R.id.state_incomingCall);
        hideHangup = (LinearLayout) findViewById(R.id.hideHangup);
        afterClickAnswer = (LinearLayout) findViewById(R.id.afterClickAnswer);
        headPortrait_incomingCall = (ImageView) findViewById(R.id.headPortrait_incomingCall);
        handsFree_ImageView_incomingCalling = (ImageView) findViewById(R.id.handsFree_ImageView_incomingCalling);
        mute_ImageView_incomingCalling = (ImageView) findViewById(R.id.mute_ImageView_incomingCalling);
        hangUp_ImageView_incomingCalling = (ImageView) findViewById(R.id.hangUp_ImageView_incomingCalling);
        // The in-call panel stays hidden until message 2 arrives after the call is established.
        afterClickAnswer.setVisibility(View.INVISIBLE);
    }

    public void onClick(View view) {
        // Any button press silences the ringtone first.
        if (mMediaPlayer != null) mMediaPlayer.stop();
        switch (view.getId()) {
            case R.id.answer_incomingCall:
                try {
                    // The panels switch only once onCallEstablished fires, not on this click.
                    call.answerCall(30); //等待接听 30秒
                } catch (SipException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.reject_incomingCall:
                try {
                    call.endCall();
                    // Closes the screen 1.5 s later without waiting for onCallEnded.
                    handler.sendEmptyMessage(1);
                } catch (SipException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.handsFree_incomingCalling:
                setSpeakerphoneOn(isSpeakerphoneOn);
                break;
            case R.id.mute_incomingCalling:
                // 切换当前通话的静音状态
                muteCall.toggleMute();
                // The icon follows the mute state read back from the call after toggling.
                if (muteCall.isMuted()) {
                    mute_ImageView_incomingCalling.setImageResource(R.drawable.phone_mute_click);
                } else {
                    mute_ImageView_incomingCalling.setImageResource(R.drawable.phone_mute);
                }
                break;
            case R.id.hangUp_incomingCalling:
                hangUp_ImageView_incomingCalling.setImageResource(R.drawable.phone_hangup_click);
                try {
                    // Closing the screen is left to onCallEnded's message 1.
                    call.endCall();
                } catch (SipException e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Created on the main thread, so messages are handled there: 0 shows the peer name, 1 finishes
     * the activity after 1500 ms, and 2 swaps the button panels.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case (0):
                    name.setText(call.getPeerProfile().getUserName());
                    break;

                case (1):
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            finish();
                        }
                    }, 1500);
                    break;
                case (2):
                    hideHangup.setVisibility(View.INVISIBLE);
                    afterClickAnswer.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };
}
