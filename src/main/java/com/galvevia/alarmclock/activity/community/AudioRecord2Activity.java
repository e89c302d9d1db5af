package com.galvevia.alarmclock.activity.community;

import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.galvevia.alarmclock.CrashApplication;
import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.BaseActivity;
import com.galvevia.alarmclock.view.MyAudioRecordSurfaceView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.concurrent.Future;

/**
 * Records audio to a timestamped .m4a file and opens AudioPlayActivity with its path once
 * recording stops.
 */
public class AudioRecord2Activity extends BaseActivity{

	private File folder;
	
	private MediaRecorder myRecorder;
	
	private long startTime;
	
	private long stopTime;
	
	private File saveFilePath;
	
	MyAudioRecordSurfaceView audioRecord;
	
	private final String TAG = "AudioRecord2Activity";
	
	private Handler mHandler = new Handler();
	
	/** The worker's setup for the latest press; stopRecord waits for it. */
	private Future<?> startTask;
	
	@Override
	protected int getContentView() {
		return R.layout.activity_audio_record2;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myRecorder = new MediaRecorder();
		// Without mounted storage, folder stays null and the file name resolves relative to the
		// process's working directory.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			folder = CrashApplication.imageManager.getCacheFolder("audio");
		}
		audioRecord = (MyAudioRecordSurfaceView) findViewById(R.id.audioRecord);
		audioRecord.setmRecorder(myRecorder);
		audioRecord.recordBegin(new MyAudioRecordSurfaceView.VideoCallBack(){

			@Override
			public void play() {
				startTime = System.currentTimeMillis();
				startRecord();
			}

			@Override
			public void stop() {
				stopTime = System.currentTimeMillis();
				Log.i(TAG, "stop: "+(stopTime - startTime));
				stopRecord();
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		audioRecord.setReset(true);
	}
	
	@Override
	protected void onDestroy() {
		// The short-press stop waiting on mHandler would reach the released recorder.
		mHandler.removeCallbacksAndMessages(null);
		myRecorder.release();
		super.onDestroy();
	}
	
	
	/** 开始录音 */
	private void startRecord(){
		startTask = CrashApplication.imageManager.threadPool.submit(new Runnable(){
			@Override
			public void run() {
				try {
					Log.i(TAG, "startRecord: 设置属性"+myRecorder);
					// MediaRecorder requires this order: source, format, encoder, output file,
					// prepare, start. Any other order throws IllegalStateException.
					myRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
					myRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
					myRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

					String name = new SimpleDateFormat("yyyyMMddHHmmss").format(System.currentTimeMillis())+".m4a";
					saveFilePath = new File(folder,name);
					myRecorder.setOutputFile(saveFilePath.getAbsolutePath());
					// Creating the file up front lets stopRecord see it exists once setup has
					// reached this point.
					saveFilePath.createNewFile();
					myRecorder.prepare();
					myRecorder.start();
				} catch (Exception e) {
					e.printStackTrace();
					// The recorder goes back to its idle state, and without a file stopRecord
					// leaves it alone.
					myRecorder.reset();
					saveFilePath = null;
				}
			}
		});	
	}
	
	/** 停止录音 */
	private void stopRecord(){
		// Waits for this press's setup, so a quick release finds its file, not the previous one.
		if(startTask != null){
			try {
				startTask.get();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Only a failed setup leaves no file, and then there is nothing to stop.
		if(saveFilePath == null || !saveFilePath.exists()) return;
		// Recordings of 1000 ms or less count as too short. They are stopped one second later,
		// then deleted. stop() throws a RuntimeException when no audio data has been captured yet.
		if((stopTime - startTime) > 1000){
			myRecorder.stop(); 
			Log.i("myRecorder", "停止录音");
			mHandler.postDelayed(new Runnable(){

				@Override
				public void run() {
					//打开录音完成界面
					Intent intent = new Intent(AudioRecord2Activity.this,AudioPlayActivity.class);
					Log.i(TAG, "run: saveFilePath.getAbsolutePath():"+saveFilePath.getAbsolutePath());
					intent.putExtra("saveFilePath", saveFilePath.getAbsolutePath());
					startActivity(intent);	
				}
			}, 500);
		}else{
			// Until the delayed stop has run, no new press may set up the still recording recorder.
			audioRecord.setEnabled(false);
			mHandler.postDelayed(new Runnable(){

				@Override
				public void run() {
					myRecorder.stop();
					audioRecord.setEnabled(true);
					Toast.makeText(getBaseContext(), "录音时间太短", Toast.LENGTH_SHORT).show();
					File file = new File(saveFilePath.getAbsolutePath());
					if(file.exists()){
						file.delete();
					}
				}
			}, 1000);
		}
	}
}
