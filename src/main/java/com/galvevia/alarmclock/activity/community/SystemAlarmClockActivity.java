/*
 * Runs the alarm ring screen for one alarm id passed in the intent. It wakes and unlocks the
 * screen, reads that alarm's stored media path, image path, type, media id, time and repeat days
 * from the "userinfo" preferences under keys prefixed by the id, and plays either looping audio
 * over a background image or looping video in an inflated overlay. A single main-thread Handler
 * polls playback progress for whichever player is in use. Network calls run on the shared thread
 * pool and hand toasts back to the UI thread. After setup, a one-off alarm is switched off on the
 * server, while a repeating one fetches its next ring media, rewrites the preferences and
 * schedules itself again.
 */
package com.galvevia.alarmclock.activity.community;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.galvevia.alarmclock.CrashApplication;
import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.BaseActivity;
import com.galvevia.alarmclock.bean.Data;
import com.galvevia.alarmclock.tools.MyAlarmManager;
import com.galvevia.alarmclock.tools.MyHttpClient;
import com.galvevia.alarmclock.tools.dynamicutils.LocalHostInfo;
import com.galvevia.alarmclock.view.FixedTextureVideoView;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemAlarmClockActivity extends BaseActivity {
    private final String TAG = "SystemClockActivity";
    private RelativeLayout relativeLayout_SystemAlarmClockActivity;
    private View play_audio_inflater;
    /**
     * Background image path read from preferences; getRing declares a local of the same name, so
     * the downloads there never change this field.
     */
    private String getImagePath;
    /**
     * Path of the media file played by either branch; a null value makes playAudio do nothing.
     */
    private String saveFilePath;
    /**
     * Centre play icon, visible while paused or finished and hidden while playing; in the video
     * branch it is the playVideo_inflater view.
     */
    private ImageView playAudioCenterImage_inflater;
    private ProgressBar progressBar_AudioInflater;
    /**
     * A value of 1 selects the audio branch; any other value, including the default 2 used when
     * nothing is stored, selects video.
     */
    private int type;
    /**
     * Media id sent by holdMedia when the user keeps the current media.
     */
    private int mid;
    /**
     * Created only in the audio branch, so it stays null for video and every use checks for that
     * except the playAudio_inflater click case.
     */
    private MediaPlayer myPlayer;
    /**
     * Set only in the video branch and null for audio.
     */
    private FixedTextureVideoView videoView;
    /**
     * Hour and minute read once in onCreate and reused when getRing schedules the next ring.
     */
    private int displayHour;
    private int displayMinute;
    /**
     * Comma-free list of repeat days as stored; null or empty marks a one-off alarm.
     */
    private String repeat;
    /**
     * Alarm id from the intent, 0 when the extra is missing; every preference key is this id
     * followed by a field name.
     */
    private int aid;

    @Override
    protected int getContentView() {
        return R.layout.activity_system_alarm_clock;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //点亮屏幕、保持常亮并在锁屏上显示
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        relativeLayout_SystemAlarmClockActivity = (RelativeLayout) findViewById(R.id.relativeLayout_SystemAlarmClockActivity);
        aid = getIntent().getIntExtra("aid", 0);

        SharedPreferences sharedPreferences = getSharedPreferences("userinfo", MODE_PRIVATE);
        // For aid 7 the key is "7getImagePath"; a missing key yields null.
        getImagePath = sharedPreferences.getString(aid + "getImagePath", null);
        saveFilePath = sharedPreferences.getString(aid + "saveFilePath", null);
        repeat = sharedPreferences.getString(aid + "repeat", null);
        displayHour = sharedPreferences.getInt(aid + "displayHour", 0);
        displayMinute = sharedPreferences.getInt(aid + "displayMinute", 0);
        type = sharedPreferences.getInt(aid + "type", 2);
        mid = sharedPreferences.getInt(aid + "mid", 0);
        Log.i(TAG, "onCreate: aid-----------------:" + aid);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        if (type == 1) {
            play_audio_inflater = inflater.inflate(R.layout.play_audio_inflater, null);
            ImageView background_AudioInflater = (ImageView) play_audio_inflater.findViewById(R.id.background_AudioInflater);
            RelativeLayout relativeLayoutInflater = (RelativeLayout) play_audio_inflater.findViewById(R.id.relativeLayoutInflater);
            relativeLayoutInflater.setBackgroundColor(Color.TRANSPARENT);
            Button transmitFile = (Button) play_audio_inflater.findViewById(R.id.transmitFile);
            transmitFile.setText("收藏");
            playAudioCenterImage_inflater = (ImageView) play_audio_inflater.findViewById(R.id.playAudio_inflater);
            progressBar_AudioInflater = (ProgressBar) play_audio_inflater.findViewById(R.id.progressBar_AudioInflater);
            // The returned bitmap is applied only when it is non-null, so a missing or unreadable
            // image leaves the default background.
            Bitmap bitmap = CrashApplication.imageManager.ratio(getImagePath, 300, 300);
            if (bitmap != null) {
                background_AudioInflater.setImageBitmap(bitmap);
            }
            // The overlay fills the activity root so it covers the whole ring screen.
            relativeLayout_SystemAlarmClockActivity.addView(play_audio_inflater, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The player exists before playAudio runs, because the pool thread uses it straight
            // away.
            myPlayer = new MediaPlayer();
            playAudio();
        } else {
            play_audio_inflater = inflater.inflate(R.layout.play_video_inflater, null);
            playAudioCenterImage_inflater = (ImageView) play_audio_inflater.findViewById(R.id.playVideo_inflater);
            progressBar_AudioInflater = (ProgressBar) play_audio_inflater.findViewById(R.id.progressBar_AudioInflater);
            RelativeLayout relativeLayoutInflater = (RelativeLayout) play_audio_inflater.findViewById(R.id.relativeLayoutInflater);
            relativeLayoutInflater.setBackgroundColor(Color.TRANSPARENT);
            Button transmitFile = (Button) play_audio_inflater.findViewById(R.id.transmitFile);
            transmitFile.setText("收藏");
            relativeLayout_SystemAlarmClockActivity.addView(play_audio_inflater, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            videoView = (FixedTextureVideoView) play_audio_inflater.findViewById(R.id.videoView);
            // Posting delays setup until the view is attached, so the sizing and start run on the
            // UI thread after layout.
            videoView.post(new Runnable() {
                @Override
                public void run() {
                    // Integer division truncates: 480 dpi / 160 gives 3, so the view is 840 by 840
                    // pixels, while 420 dpi also gives 2 and 560 pixels.
                    int density = Resources.getSystem().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT;
                    videoView.setFixedSize(280 * density, 280 * density);
                    Log.i(TAG, "run: videoView.getWidth() * videoView.getHeight():" + videoView.getWidth() + "*" + videoView.getHeight());
                    videoView.invalidate();
                    videoView.setVideoPath(saveFilePath);
                    videoView.start();
                }
            });
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Looping keeps the ring going until the user closes the screen.
                    mp.setLooping(true);
                    mp.start();
                }
            });
            // Toggles pause and play on touch and shows the play icon while paused; returning
            // false lets the touch continue to other handlers.
            videoView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Log.i(TAG, "onClick: videoViewsetOnTouchListener");
                    if (videoView.isPlaying() && videoView != null) {
                        playAudioCenterImage_inflater.setVisibility(View.VISIBLE);
                        videoView.pause();
                    } else {
                        playAudioCenterImage_inflater.setVisibility(View.GONE);
                        videoView.start();
                    }
                    return false;
                }
            });
            videoView.setOnPlayPauseListener(new FixedTextureVideoView.OnPlayListener() {
                @Override
                public void onPlay() {
                    // The bar's maximum is the duration in milliseconds, matching the positions
                    // the poll writes.
                    progressBar_AudioInflater.setMax(videoView.getDuration());
                    Log.i(TAG, "run: videoView.getDuration():" + videoView.getDuration());
                    mHandler.post(updateViedoProgressRunnable);
                }
            });

            // On completion the bar is shown full and the play icon returns.
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    playAudioCenterImage_inflater.setVisibility(View.VISIBLE);
                    progressBar_AudioInflater.setProgress(videoView.getDuration());
                }
            });

        }
        // Passes the overlay root through the click dispatcher, which acts only when its id
        // matches one of the listed cases.
        onClick(play_audio_inflater);
        // An empty repeat string (or none stored for this aid) takes the one-off path, which tells
        // the server to switch this alarm off. Any listed day fetches the next ring and schedules
        // the alarm again.
        if (repeat == null || repeat.length() < 1) {
            switchAlarm();
        }else{
            getRing();
        }
    }

    @Override
    protected void onDestroy() {
        // The progress polls end first, so none runs on the released player.
        mHandler.removeCallbacksAndMessages(null);
        // The player exists only in the audio branch; it is stopped if still playing and then
        // released.
        if (myPlayer != null) {
            if (myPlayer.isPlaying()) {
                myPlayer.stop();
            }
            myPlayer.release();
        }
        super.onDestroy();
    }

    /**
     * Posts uid and aid to getRing on the pool thread. On code "1" it downloads the image and
     * media into cache folders, stores their paths with type and mid under the returned aid's
     * keys, then schedules an alarm whose intent relaunches this activity for that aid. Other
     * codes show errorMsg in a toast, and any exception, such as a missing JSON field, is only
     * printed.
     */
    private void getRing() {
        CrashApplication.imageManager.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    //[1]提交数据
                    JSONObject jsonObject_post = new JSONObject();
                    jsonObject_post.put("uid", LocalHostInfo.INSTANCE.getHostId());
                    jsonObject_post.put("aid", aid);
                    String jsonSrting = MyHttpClient.getInstance().mHttpPost(Data.serverIP + "/wake/media/getRing", TAG, jsonObject_post);
                    Log.i(TAG, "run: jsonSrting:" + jsonSrting);

                    //[2]处理数据
                    JSONObject jsonObject_result = new JSONObject(jsonSrting);
                    // getString throws when a field is absent, which the outer catch absorbs.
                    final String code = jsonObject_result.getString("code");
                    final String errorMsg = jsonObject_result.getString("errorMsg");
                    if (code.equals("1")) {
                        JSONObject mJsonObject_resultData = jsonObject_result.getJSONObject("resultData");
                        String image = mJsonObject_resultData.getString("image");
                        String url = mJsonObject_resultData.getString("url");
                        int type = mJsonObject_resultData.getInt("type");
                        // This local aid shadows the field, so the preference keys and the new
                        // alarm use the id the server returned.
                        int aid = mJsonObject_resultData.getInt("aid");
                        int mid = mJsonObject_resultData.getInt("mid");
                        String imageName = null;
                        // Names of three characters or fewer leave imageName null; otherwise the
                        // extension is the text after the last dot, so aid 5 and "a/pic.jpg" give
                        // "5--alarmclockImage.jpg".
                        if (image.length() > 3) {
                            String imageParts[] = image.split("\\.");
                            imageName = aid + "--" + "alarmclockImage" + "." + imageParts[imageParts.length - 1];
                            Log.i(TAG, "run: imageName:" + imageName);
                        }
                        File imageFolder = CrashApplication.imageManager.getCacheFolder("camera");
                        File folder;
                        // Audio files go to the "audio" cache folder and all other types go to
                        // "video".
                        if (type == 1) {
                            folder = CrashApplication.imageManager.getCacheFolder("audio");
                        } else {
                            folder = CrashApplication.imageManager.getCacheFolder("video");
                        }
                        String[] urlParts = url.split("\\.");
                        // For aid 5 and a url ending "clip.mp4" this gives
                        // "5--alarmclockMedia.mp4"; a url without a dot becomes the whole
                        // "extension".
                        String mediaName = aid + "--" + "alarmclockMedia" + "." + urlParts[urlParts.length - 1];
                        Log.i(TAG, "run: mediaName:" + mediaName);
                        // File names depend only on aid and extension, so each ring of an alarm
                        // reuses the same names.
                        String getImagePath = CrashApplication.imageManager.downloadAndCoverFile(imageFolder, image, imageName);
                        String saveFilePath = CrashApplication.imageManager.downloadAndCoverFile(folder, url, mediaName);
                        SharedPreferences sharedPreferences = getSharedPreferences("userinfo", MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString(aid + "getImagePath", getImagePath);
                        editor.putString(aid + "saveFilePath", saveFilePath);
                        editor.putInt(aid + "type", type);
                        editor.putInt(aid + "mid", mid);
                        // apply writes in the background; repeat, hour and minute keep their
                        // stored values.
                        editor.apply();
                        Intent intent = new Intent(SystemAlarmClockActivity.this, SystemAlarmClockActivity.class);
                        intent.putExtra("aid", aid);
                        // Hour, minute and repeat come from the fields read in onCreate, so the
                        // next ring keeps the same schedule.
                        String result = new MyAlarmManager(SystemAlarmClockActivity.this, aid, intent).creatAlarmClock(displayHour, displayMinute, repeat);
                        Log.i(TAG, "run: result:" + result);
                    } else {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(getBaseContext(), errorMsg, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Created during construction on the main thread, so every posted runnable runs there and may
     * touch views.
     */
    private Handler mHandler = new Handler();
    /**
     * Polls every 50 ms while audio plays. Once playback stops it fills the bar, shows the play
     * icon and stops posting itself.
     */
    private Runnable updateProgressRunnable = new Runnable() {
        @Override
        public void run() {
            if (myPlayer != null && myPlayer.isPlaying()) {
                playAudioCenterImage_inflater.setVisibility(View.GONE);
                progressBar_AudioInflater.setProgress(myPlayer.getCurrentPosition());
                mHandler.postDelayed(this, 50);
            } else {
                if (myPlayer != null) {
                    progressBar_AudioInflater.setProgress(myPlayer.getDuration());
                    playAudioCenterImage_inflater.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * Polls video position every 50 ms and stops posting once the video is paused or stopped,
     * leaving icon changes to the listeners.
     */
    private Runnable updateViedoProgressRunnable = new Runnable() {
        @Override
        public void run() {
            if (videoView != null && videoView.isPlaying()) {
                playAudioCenterImage_inflater.setVisibility(View.GONE);
                progressBar_AudioInflater.setProgress(videoView.getCurrentPosition());
                mHandler.postDelayed(this, 50);
            }
        }
    };

    /**
     * Runs on the pool thread: reset returns the reused player to its idle state so setDataSource
     * is allowed again, and prepare blocks until the file is ready.
     */
    private void playAudio() {
        CrashApplication.imageManager.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (saveFilePath != null) {
                        myPlayer.reset();
                        myPlayer.setDataSource(saveFilePath);
                        if (!myPlayer.isPlaying()) {
                            myPlayer.prepare();
                            myPlayer.setLooping(true);
                            myPlayer.start();
                            // Rounds to the nearest second: 61600 ms gives (61600 + 500) / 1000 =
                            // 62; the value is only logged.
                            int length = (myPlayer.getDuration() + 500) / 1000;
                            Log.i(TAG, "onCreate: myPlayer.getDuration():" + myPlayer.getDuration());
                            Log.i(TAG, "onCreate: myPlayer.getDuration():" + length);
                            progressBar_AudioInflater.setMax(myPlayer.getDuration());
                            // Hands polling to the main-thread Handler, since this code runs on a
                            // pool thread.
                            mHandler.post(updateProgressRunnable);
                        } else {
                            myPlayer.pause();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * A stopped player cannot restart without preparing again, which playAudio does after its
     * reset.
     */
    private void stopAudio() {
        if (myPlayer != null && myPlayer.isPlaying()) {
            myPlayer.stop();
        }
    }

    /**
     * Posts uid and mid to holdMedia and parses the reply on the pool thread, then reads the code
     * on the UI thread. Code 1 shows a toast naming audio or video by type and closes the screen;
     * any other code shows errorMsg.
     */
    private void holdMedia() {
        CrashApplication.imageManager.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject mJsonObject = new JSONObject();
                    mJsonObject.put("uid", LocalHostInfo.INSTANCE.getHostId());
                    mJsonObject.put("mid", mid);
                    String result = MyHttpClient.getInstance().mHttpPost(Data.serverIP + "/wake/media/holdMedia", TAG, mJsonObject);
                    Log.i(TAG, "onClick: result:" + result);
                    final JSONObject mJsonObjectResult = new JSONObject(result);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (mJsonObjectResult.getInt("code") == 1) {
                                    if (type == 1) {
                                        Toast.makeText(getBaseContext(), "成功收藏到我的音频", Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(getBaseContext(), "成功收藏到我的视频", Toast.LENGTH_SHORT).show();
                                    }
                                    finish();
                                } else {
                                    Toast.makeText(getBaseContext(), mJsonObjectResult.getString("errorMsg"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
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
     * Sends status 0 for this aid to switchAlarm. Success is silent; any code other than "1" shows
     * errorMsg, and exceptions are only printed.
     */
    private void switchAlarm() {
        CrashApplication.imageManager.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    //[1]提交数据
                    JSONObject jsonObject_post = new JSONObject();
                    jsonObject_post.put("uid", LocalHostInfo.INSTANCE.getHostId());
                    jsonObject_post.put("aid", aid);
                    jsonObject_post.put("status", 0);
                    String jsonSrting = MyHttpClient.getInstance().mHttpPost(Data.serverIP + "/wake/alarm/switchAlarm", null, jsonObject_post);

                    //[2]处理数据
                    JSONObject jsonObject_result = new JSONObject(jsonSrting);
                    final String code = jsonObject_result.getString("code");
                    final String errorMsg = jsonObject_result.getString("errorMsg");
                    if (!code.equals("1")) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(getBaseContext(), errorMsg, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //屏蔽按键，不交给默认处理，返回键无法关闭闹钟界面
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Dispatches on the clicked view's id; ids not listed are ignored.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            // Stops audio, removes the overlay and closes the ring screen.
            case R.id.close:
                stopAudio();
                relativeLayout_SystemAlarmClockActivity.removeView(play_audio_inflater);
                finish();
                break;
            case R.id.transmitFile:
                holdMedia();
                break;
            // Stops audio while it plays; otherwise playAudio resets the player and restarts from
            // the start of the file.
            case R.id.playAudio_inflater:
                if (myPlayer.isPlaying()) {
                    stopAudio();
                } else {
                    playAudio();
                }
                break;
            // Same pause and play toggle as the touch listener, showing the play icon only while
            // paused.
            case R.id.videoView:
                if (videoView.isPlaying() && videoView != null) {
                    playAudioCenterImage_inflater.setVisibility(View.VISIBLE);
                    videoView.pause();
                } else {
                    playAudioCenterImage_inflater.setVisibility(View.GONE);
                    videoView.start();
                }
                break;
            // The centre icon uses the same toggle, so tapping it resumes a paused video.
            case R.id.playVideo_inflater:
                if (videoView.isPlaying() && videoView != null) {
                    playAudioCenterImage_inflater.setVisibility(View.VISIBLE);
                    videoView.pause();
                } else {
                    playAudioCenterImage_inflater.setVisibility(View.GONE);
                    videoView.start();
                }
                break;
        }
    }
}
