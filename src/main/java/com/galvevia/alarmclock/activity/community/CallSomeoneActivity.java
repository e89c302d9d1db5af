/*
 * Places an outgoing SIP voice call to the friend whose id comes in the intent, shows ring-back
 * and call state, and limits a connected call to 60 seconds. onCreate dials on the shared pool,
 * plays the ring tone and starts a 20-tick Timer that warns when nobody answers. The SipAudioCall
 * listener drives the rest, from connecting to busy to ended. Hang-up, busy, a failed dial, the
 * end of the call and the 60 s limit each send message 1 to handler, which closes the screen 2 s
 * later. onDestroy reports the used seconds and status to the server if the call had connected,
 * then restores the audio settings.
 */
package com.galvevia.alarmclock.activity.community;

import android.content.Context;
import android.media.AudioManager;
import android.net.sip.SipAudioCall;
import android.net.sip.SipException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvevia.alarmclock.CrashApplication;
import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.BaseActivity;
import com.galvevia.alarmclock.bean.Data;
import com.galvevia.alarmclock.service.RegisterSip;
import com.galvevia.alarmclock.tools.MyHttpClient;
import com.galvevia.alarmclock.tools.MyMediaPlayer;
import com.galvevia.alarmclock.tools.securityutils.MD5Util;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class CallSomeoneActivity extends BaseActivity {
    private final String TAG = "CallSomeoneActivity";
    private TextView stateChangeListener;
    private ImageView handsFree_ImageView_Calling;
    private ImageView mute_ImageView_Calling;
    private ImageView hangUp_ImageView_Calling;
    private TextView peerName;
    private ImageView userIcon;
    private TextView remainingTime;
    private Button endCall;
    private AudioManager audioManager;
    private SipAudioCall.Listener listener;
    private String peerId;
    private SipAudioCall call = null;
    /**
     * Seconds left in a connected call: set to 60 on connect and counted down to 0; the server
     * gets 60 minus what is left.
     */
    private int duration = 0;
    private String recordId;
    private int status = 0;//0:挂断，1:超时，2:手动挂断，3:对方正忙
    private Boolean isSpeakerphoneOn = false;
    private Boolean isMicrophoneMute = false;
    /**
     * Becomes true only when the call connects, so onDestroy reports nothing for calls that never
     * did.
     */
    private Boolean isUpdateCallRecord = false;
    /**
     * Set when the call has ended, however it ended. The countdown stops there, so the screen's
     * last 2 s do not count as call time.
     */
    private volatile boolean isCallEnded = false;
    /**
     * Single-use: once cancelled by a connect, a hang-up or the 20th tick, it cannot schedule
     * again.
     */
    private Timer timer = new Timer();
    private int count;//记录时间，当时间超过20秒，提示对方可能正忙或者手机不在身边
    private MyMediaPlayer mMyMediaPlayer;

    @Override
    protected int getContentView() {
        return R.layout.activity_call_someone;
    }

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("calllsomeone", "onCreate");
        initView();
        creatListener();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        String nickname = getIntent().getStringExtra("nickname");
        String headimage = getIntent().getStringExtra("headimage");
        // A missing extra reads as 0, so peerId or recordId then becomes the string "0".
        peerId = "" + getIntent().getIntExtra("peerId", 0);
        recordId = "" + getIntent().getIntExtra("recordId", 0);
        // Marks a call in progress in IncomingCall_Activity's static flag, which onDestroy clears
        // again.
        IncomingCall_Activity.isCalling = true;
        peerName.setText(nickname);
        // The cache name ties the avatar to this friend and the MD5 of its image address, so a
        // changed image gets a new name.
        String imageName = "friend" + peerId + "--" + MD5Util.MD5(headimage);
        CrashApplication.imageManager.loadBigBitmap(imageName, userIcon, headimage, 60, 60);
        CrashApplication.imageManager.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // SIP calls run on the pool thread, and 30 is the timeout in seconds. If it
                    // throws, call stays null and the screen closes showing the failure.
                    call = RegisterSip.manager.makeAudioCall(RegisterSip.sipProfile.getUriString(), peerId + "@" + Data.sipDomain, listener, 30);
                    // Hung up while this was still dialing: the call placed after all is ended.
                    if (status == 2) {
                        call.endCall();
                    }
                } catch (SipException e) {
                    e.printStackTrace();
                    runOnUI("对方正忙或者网络出现异常");
                    handler.sendEmptyMessage(1);
                }
            }
        });
        // The ring-back player is made here on the main thread, so hang-up, the answered call and
        // onDestroy always find it, and it cannot start after they have stopped it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mMyMediaPlayer = new MyMediaPlayer(CallSomeoneActivity.this, R.raw.voip_outgoing_ring);
                mMyMediaPlayer.playMediaPlayer();
            }
        });
        // Starts the no-answer warning alongside the ring.
        timeTask();


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("calllsomeone", "onDestroy");
        IncomingCall_Activity.isCalling = false;
        if (isUpdateCallRecord) {
            // Runs after super.onDestroy, on the pool, with duration and status as they stand now.
            updateCallRecord();
        }
        // The speakerphone route and the microphone mute belong to AudioManager, not to this
        // activity, so they are switched back off on leaving.
        audioManager.setSpeakerphoneOn(false);
        if (isMicrophoneMute) {
            audioManager.setMicrophoneMute(false);
        }
        mMyMediaPlayer.destroyMediaPlayer();
    }

    private void timeTask() {
        TimerTask task = new TimerTask() {
            public void run() {
                // Ticks start at once, so count reaches 20 on the tick about 19 s in; the call
                // keeps ringing, and only the message changes.
                count++;
                System.out.println(count + "秒**********");
                if (count >= 20) {
                    System.out.println("定时器停止了");
                    // 时间到停止重复计时
                    runOnUI("对方可能正忙或者手机不在身边");
                    timer.cancel();
                }
            }
        };
        timer.schedule(task, 0, 1000);
    }

    private void updateCallRecord() {
        CrashApplication.imageManager.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject_post = new JSONObject();
                    jsonObject_post.put("recordid", recordId);
                    // Seconds used: a call hung up with 45 s left reports 15, and one that ran out
                    // reports 60.
                    jsonObject_post.put("duration", 60 - duration);
                    jsonObject_post.put("award", 0);
                    // Stays 0 unless hang-up (2), the 60 s limit (1) or busy (3) changed it.
                    jsonObject_post.put("status", status);
                    // A null result skips parsing; a reply without code or errorMsg throws
                    // JSONException into the catch.
                    String result = MyHttpClient.getInstance().mHttpPost(Data.serverIP + "/wake/user/updateCallRecord", TAG, jsonObject_post);
                    if (result != null) {
                        JSONObject jsonObject_result = new JSONObject(result);
                        Log.i("jsonObject_result", jsonObject_result.toString());
                        String code = jsonObject_result.getString("code");
                        String errorMsg = jsonObject_result.getString("errorMsg");
                        if (code.equals("1")) {

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Lets pool, Timer and SIP callback threads set the status line on the main thread.
     */
    private void runOnUI(final String s) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stateChangeListener.setText(s);
            }
        });
    }

    private void creatListener() {
        listener = new SipAudioCall.Listener() {
            // Fires when the peer answers, turning the ringing screen into a live call with a 60 s
            // limit.
            public void onCallEstablished(SipAudioCall call) {
                duration = 60;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        endCall.setVisibility(View.INVISIBLE);
                    }
                });
                Log.i("呼叫界面", "onCallEstablished");
                // Starts the audio stream and unmutes the call if it began muted.
                call.startAudio();
                call.setSpeakerMode(true);
                if (call.isMuted()) {
                    call.toggleMute();
                }
                runOnUI("正在通话。。。");
                // AudioManager's speakerphone starts off here; the hands-free button toggles it
                // afterwards.
                audioManager.setSpeakerphoneOn(false);
                calculateRemainingTime();
                isUpdateCallRecord = true;
                // Answered, so the no-answer Timer and the ring-back stop.
                timer.cancel();
                mMyMediaPlayer.stopMediaPlayer();
            }

            // Covers an end from either side or from the 60 s limit; status is not changed here.
            public void onCallEnded(SipAudioCall call) {
                super.onCallEnded(call);
                isCallEnded = true;
                Log.i("结束通话", "onCallEnded");
                runOnUI("通话结束");
                handler.sendEmptyMessage(1);
            }

            public void onCallBusy(SipAudioCall call) {
                super.onCallBusy(call);
                Log.i("对方正忙", "onCallBusy");
                runOnUI("对方正忙，请稍后再拨");
                handler.sendEmptyMessage(1);
                status = 3;
            }

            public void onCalling(SipAudioCall call) {
                super.onCalling(call);
                runOnUI("正在拨号。。。");
                Log.i("onCalling", "onCalling");
                Log.i("呼叫方", call.getPeerProfile().getUserName());
            }

            // Only logs; an error does not close the screen here.
            public void onError(SipAudioCall call, int errorCode, String errorMessage) {
                Log.i("onError", errorMessage + "---code:" + errorCode);
                super.onError(call, errorCode, errorMessage);
            }
        };
    }

    /**
     * Both runnables go to the main-thread handler, so the countdown updates remainingTime
     * directly.
     */
    private void calculateRemainingTime() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                remainingTime.setVisibility(View.VISIBLE);
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Stops the loop once onCallEnded has fired, leaving duration at the seconds left
                // for the report.
                if (isCallEnded) {
                    return;
                }
                // The first tick runs at once and shows 59; the tick about 60 s after connecting
                // finds 0, ends the call and closes the screen.
                if (duration > 0) {
                    duration--;
                    remainingTime.setText("剩余时间：" + duration);
                    handler.postDelayed(this, 1000);
                } else {
                    try {
                        call.endCall();
                        handler.sendEmptyMessage(1);
                    } catch (SipException e) {
                        e.printStackTrace();
                    }
                    // Marks the end as the time limit.
                    status = 1;
                }
            }
        });
    }

    /**
     * Created on the main thread with the activity, so its messages and posted work run there.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Message 1: close the screen after 2000 ms, leaving the final state on screen
                // until then.
                case 1:
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 2000);
                    break;
                // Message 2: dial the same peer again on the pool, replacing call.
                case 2:
                    CrashApplication.imageManager.threadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                call = RegisterSip.manager.makeAudioCall(RegisterSip.sipProfile.getUriString(), peerId + "@" + Data.sipDomain, listener, 30);
                            } catch (SipException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Takes the current state and switches to the opposite: passing false turns the speakerphone
     * on and shows the pressed icon.
     */
    private void setSpeakerphoneOn(boolean isSpeakerphoneOn) {
        if (isSpeakerphoneOn) {
            audioManager.setSpeakerphoneOn(false);
            this.isSpeakerphoneOn = false;
            handsFree_ImageView_Calling.setImageResource(R.drawable.phone_handsfree);
        } else {
            audioManager.setSpeakerphoneOn(true);
            this.isSpeakerphoneOn = true;
            handsFree_ImageView_Calling.setImageResource(R.drawable.phone_handsfree_click);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key press is returned as unhandled without passing to super.onKeyDown.
        return false;
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.handsFree_Calling:
                setSpeakerphoneOn(isSpeakerphoneOn);
                break;
            case R.id.mute_Calling:
                if (isMicrophoneMute) {
                    isMicrophoneMute = false;
                    mute_ImageView_Calling.setImageResource(R.drawable.phone_mute);
                } else {
                    isMicrophoneMute = true;
                    mute_ImageView_Calling.setImageResource(R.drawable.phone_mute_click);
                }
                // Mutes the device microphone through AudioManager, not just this call, until
                // unmuted here or the screen is destroyed.
                audioManager.setMicrophoneMute(isMicrophoneMute);
                break;
            case R.id.hangUp_Calling:
                // The ring-back and the Timer stop first, so neither keeps running during the 2 s
                // before the screen closes.
                mMyMediaPlayer.stopMediaPlayer();
                hangUp_ImageView_Calling.setImageResource(R.drawable.phone_hangup_click);
                try {
                    // call is still null while dialing has not returned (the dial then ends it), or when it failed.
                    if (call != null) {
                        call.endCall();
                    }
                    timer.cancel();
                    handler.sendEmptyMessage(1);
                } catch (SipException e) {
                    e.printStackTrace();
                }
                // Recorded as a manual hang-up for the server report.
                status = 2;
                break;
            // Same as hang-up, minus the ring-back stop and icon change; onCallEstablished hides
            // this button once the call connects.
            case R.id.endCall:
                try {
                    if (call != null) {
                        call.endCall();
                    }
                    timer.cancel();
                    handler.sendEmptyMessage(1);
                } catch (SipException e) {
                    e.printStackTrace();
                }
                status = 2;
            default:
                break;
        }
    }

    private void initView() {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        userIcon = (ImageView) findViewById(R.id.icon);
        handsFree_ImageView_Calling = (ImageView) findViewById(R.id.handsFree_ImageView_Calling);
        mute_ImageView_Calling = (ImageView) findViewById(R.id.mute_ImageView_Calling);
        hangUp_ImageView_Calling = (ImageView) findViewById(R.id.hangUp_ImageView_Calling);
        stateChangeListener = (TextView) findViewById(R.id.stateChangeListener_Calling);
        peerName = (TextView) findViewById(R.id.peerName_Calling);
        remainingTime = (TextView) findViewById(R.id.remainingTime_Calling);
        endCall = (Button) findViewById(R.id.endCall);
        // Default avatar shown before onCreate asks imageManager for the friend's image.
        userIcon.setImageResource(R.drawable.user);
    }
}
