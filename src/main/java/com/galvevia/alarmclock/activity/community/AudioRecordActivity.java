/*
 * Records a voice clip while the user holds the circle view, for at most 20 seconds, then opens
 * AudioPlayActivity with the saved file when the hold lasted over one second. A touch-down submits
 * the recorder setup to the shared thread pool and keeps its Future. Every stop also runs on the
 * pool, waits on that Future, then stops the recorder under the activity's lock so only one stop
 * acts. While isRecording is true, mHandler drives a one-second countdown and a 600 ms volume
 * pulse. A 2000 ms ripple loops from onCreate until onDestroy clears the handler.
 */
package com.galvevia.alarmclock.activity.community;

import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvevia.alarmclock.CrashApplication;
import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.BaseActivity;
import com.galvevia.alarmclock.view.MyCircleSurfaceView2;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.Future;

/*
*语音录制界面
 */
public class AudioRecordActivity extends BaseActivity {
    private ImageView record_round;
    private ImageView record;
    private ImageView recordBottom;
    private MyCircleSurfaceView2 myCircleSurfaceView_AudioRecord;
    private TextView recordTime;
    private MediaRecorder myRecorder;// 录音备忘录对象
    /**
     * Counts down once per second while recording; reaching 0 forces a stop, and each stop puts it
     * back to 20.
     */
    private int time = 20;// 录音时长从20秒到0秒
    private int userId;
    private boolean isRecording = false;
    /**
     * folder is the cache directory for clips and saveFilePath is the file of the latest press;
     * stopRecord acts only once that file exists.
     */
    private File folder, saveFilePath;
    /**
     * Their difference decides the outcome: a release after more than 1000 ms stops and opens
     * playback, otherwise the stop is delayed and playback is skipped.
     */
    private long firstDown, firstUp;// 按下时间,抬起时间
    /**
     * Created with the activity on the main thread, so runnables posted here run on the main
     * thread, where the countdown can set recordTime directly.
     */
    private Handler mHandler = new Handler();
    private final String TAG = "AudioRecordActivity";
    /** The worker's setup for the latest press; its stop waits for it. */
    private Future<?> startTask;
    /**
     * Public static flag checked in onResume: when true it is cleared and the screen closes as
     * soon as it comes back to the front.
     */
    public static boolean isCloseAudioRecordActivity = false;

    @Override
    protected int getContentView() {
        return R.layout.record;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialize();
        // One recorder serves every press: a failed setup resets it, and after stop() it must be
        // configured again from the start, which startRecord does on each press.
        myRecorder = new MediaRecorder();
        // 加载文件目录
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            folder = CrashApplication.imageManager.getCacheFolder("record");
        }
        // Starts the ripple, which reposts itself every 2000 ms.
        startMyAnimation();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the full 20 seconds again each time the screen returns.
        recordTime.setText("20");
        if (isCloseAudioRecordActivity) {
            isCloseAudioRecordActivity = false;
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // The ripple, countdown and meter loops repost themselves on mHandler, so they end here.
        mHandler.removeCallbacksAndMessages(null);
        if (myRecorder != null) {
            myRecorder.release();
        }
        super.onDestroy();
    }

    // 开始录音
    private void startRecord() {
        // The Future is kept so that a stop from the matching touch-up or from the countdown can
        // block until this setup has finished or failed.
        startTask = CrashApplication.imageManager.threadPool.submit(new Runnable() {

            @Override
            public void run() {
                try {
                    Log.i(TAG, "startRecord: 设置属性" + myRecorder);
                    // Source, format, encoder, output file, prepare, start: MediaRecorder needs
                    // this order, and a step out of it throws into the catch below.
                    myRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);// 设置音频源
                    myRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);// 输出的格式
                    myRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);// 应用音频编码器
                    // 实例化一个日期格式器
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
                    String timestamp = simpleDateFormat.format(System.currentTimeMillis());
                    String filename = timestamp + ".m4a";
                    saveFilePath = new File(folder, filename);
                    myRecorder.setOutputFile(saveFilePath.getAbsolutePath());//把录音文件保存到此文件
                    saveFilePath.createNewFile();
                    myRecorder.prepare();
                    // Set before start() so updateMicStatus and the countdown see recording at
                    // once; the catch sets it back if start() throws.
                    isRecording = true;
                    myRecorder.start();
                    Log.i("myRecorder", "开始录音");
                    // 开始录制更新麦克风音量形状
                    updateMicStatus();
                    // 调用计时线程开始倒计时
                    Log.i(TAG, "startRecord: 开始计时");
                    // The first tick runs right away, so 19 shows at once and time reaches 0 about
                    // 19 s in; the tick after that, at about 20 s, stops the recording.
                    mHandler.post(timeTask);
                    // 开启录制波形效果
                    myCircleSurfaceView_AudioRecord.startDraw();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Back to the idle state, so no stop reaches the unstarted recorder and the next
                    // press can configure it again.
                    isRecording = false;
                    myRecorder.reset();
                }
            }
        });

    }

    // 停止录音
    private void stopRecord() {
        // Copied now, on the touch thread, so this stop waits for the setup of the press before it
        // even if a new press replaces startTask later.
        final Future<?> start = startTask;
        CrashApplication.imageManager.threadPool.execute(new Runnable() {

            @Override
            public void run() {
                // Waits for this press's setup, which a busy pool may run only after this task.
                if (start != null) {
                    try {
                        // A failed or cancelled setup is only logged here; the isRecording check
                        // below then finds nothing to stop.
                        start.get();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The countdown's stop and the release's stop run on different pool threads, so only
                // one of them may see isRecording and stop the recorder.
                synchronized (AudioRecordActivity.this) {
                    // saveFilePath is assigned and created during setup, so this holds only after
                    // a setup got that far and has not been stopped yet.
                    if (isRecording && saveFilePath != null && saveFilePath.exists()) {
                        // Reset before the delayed label below, which therefore shows 20 after 500
                        // ms.
                        time = 20;
                        isRecording = false;
                        myRecorder.stop();
                        myCircleSurfaceView_AudioRecord.reset();
                        myCircleSurfaceView_AudioRecord.stopDraw();
                        Log.i("myRecorder", "停止录音");
                        // 页面显示
                        mHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                recordTime.setText("停止");
                            }
                        });
                        mHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                recordTime.setText(time + "");
                            }
                        }, 500);
                        // A release held 1000 ms or less never opens playback; a countdown stop
                        // does, since it sets firstUp about 20 s after the press.
                        if (firstUp - firstDown > 1000) {
                            mHandler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    Intent intent = new Intent(AudioRecordActivity.this, AudioPlayActivity.class);
                                    Log.i(TAG, "run: saveFilePath.getAbsolutePath():" + saveFilePath.getAbsolutePath());
                                    intent.putExtra("saveFilePath", saveFilePath.getAbsolutePath());
                                    startActivity(intent);
                                }
                            }, 500);
                        }
                    }
                }
            }
        });

    }

    /**
     * Re-enters updateMicStatus from mHandler, closing the 600 ms volume loop.
     */
    private Runnable mUpdateMicStatusTimer = new Runnable() {
        public void run() {
            updateMicStatus();
        }
    };

	/*
     * 录制时动态改变录音圆形边框的大小
	 */

    private void updateMicStatus() {
        // Once isRecording is false nothing more is posted and the loop ends.
        if (isRecording) {
            // Peaks of 1 or less leave db at 0.
            double ratio = (double) myRecorder.getMaxAmplitude() / 1;
            double db = 0;// 分贝
            if (ratio > 1)
                db = 20 * Math.log10(ratio);
            Log.i("分贝", myRecorder.getMaxAmplitude() + "");
            final AnimationSet animationSet = new AnimationSet(false);
            // Maps loudness to the pulse scale: a peak of 1000 gives 60 dB and 1.4, which is under
            // 1.5 and so drops to 1.1; silence gives 0.8, then 0.5, shrinking the circle.
            float amplitude = 1 + (float) db / 100 - 0.2f;
            if (amplitude < 1.5)
                amplitude -= 0.3f;
            Log.i(TAG, "amplitude: " + amplitude);
            // Grows from normal size to that scale around the view's centre in 500 ms, leaving 100
            // ms before the next 600 ms pass.
            ScaleAnimation scaleAnimation = new ScaleAnimation(1f, amplitude, 1f, amplitude, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5F);
            scaleAnimation.setDuration(500);
            animationSet.addAnimation(scaleAnimation);
            // The first pass runs on the pool thread, so the animation is started through the main
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    recordBottom.startAnimation(animationSet);

                }
            });


            mHandler.postDelayed(mUpdateMicStatusTimer, 600);
        }
    }

    private Runnable timeTask = new Runnable() {

        public void run() {
            // When recording has ended while time is above 0, neither branch runs, so nothing is
            // reposted and the loop stops.
            if (time > 0 && isRecording) {
                time--;
                System.out.println(time + "秒**********");
                recordTime.setText(time + "");
                mHandler.postDelayed(this, 1000);// 自动启动自己
            } else if (time == 0) {
                System.out.println("定时器停止了");
                // 时间到了停止录音
                firstUp = System.currentTimeMillis();
                stopRecord();
            }
        }
    };

    private Runnable startMyAnimationRunnable = new Runnable() {
        @Override
        public void run() {
            startMyAnimation();
        }
    };

    private void startMyAnimation() {
        final AnimationSet animationSet = new AnimationSet(false);
        // Each ripple grows from 1.2 to 2.3 times size around the centre while fading from opaque
        // to clear over 2000 ms.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.2f, 2.3f, 1.2f, 2.3f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5F);
        scaleAnimation.setDuration(2000);
        animationSet.addAnimation(scaleAnimation);
        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setDuration(2000);
        animationSet.addAnimation(alphaAnimation);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                record_round.startAnimation(animationSet);
            }
        });
        // Repeats every 2000 ms, the length of the grow-and-fade ripple, so it loops until
        // onDestroy clears the handler.
        mHandler.postDelayed(startMyAnimationRunnable, 2000);

    }

    private void initialize() {
        record_round = (ImageView) findViewById(R.id.record_round);
        record = (ImageView) findViewById(R.id.record);
        recordBottom = (ImageView) findViewById(R.id.recordBottom);
        recordBottom.setAlpha(0.5f);
        myCircleSurfaceView_AudioRecord = (MyCircleSurfaceView2) findViewById(R.id.myCircleSurfaceView_AudioRecord);
        myCircleSurfaceView_AudioRecord.setRadius(50);
        recordTime = (TextView) findViewById(R.id.recordTime);
        myCircleSurfaceView_AudioRecord.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true below claims the gesture, which lets the ACTION_UP of this press
                // reach this listener after ACTION_DOWN.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        firstDown = System.currentTimeMillis();
                        Log.i(TAG, "onTouch: firstDown:" + firstDown);
                        startRecord();
                        break;

                    case MotionEvent.ACTION_UP:
                        firstUp = System.currentTimeMillis();
                        Log.i(TAG, "onTouch: firstUp:" + firstUp);
                        Log.i(TAG, "onTouch: firstUp - firstDown:" + (firstUp - firstDown));
                        // Example: a press down at 0 and up at 1500 ms stops now and later opens
                        // playback; up at 800 ms shows the too-short toast instead.
                        if (firstUp - firstDown > 1000) {
                            stopRecord();
                        } else {
                            Toast.makeText(getBaseContext(), "录音时间太短", Toast.LENGTH_SHORT).show();
                            // A disabled view gets no touch events, so no new press can start
                            // during the 1000 ms before the delayed stop.
                            myCircleSurfaceView_AudioRecord.setEnabled(false);
                            mHandler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    // This stop still stops the recorder and keeps the file, but
                                    // with the short hold it opens no playback screen.
                                    stopRecord();
                                    myCircleSurfaceView_AudioRecord.reset();
                                    myCircleSurfaceView_AudioRecord.setEnabled(true);
                                }
                            }, 1000);
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Only the return button is acted on; it closes the screen.
     */
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.return_RecordActivity:
                finish();
                break;

            default:
                break;
        }
    }
}
