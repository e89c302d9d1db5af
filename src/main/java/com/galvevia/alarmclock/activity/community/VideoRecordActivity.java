/*
 * Records a camera clip with sound into an mp4 in the "video" cache folder, shows a live preview,
 * and lets the user switch cameras, delete the clip, or confirm it. Confirming opens
 * VideoPlayActivity with the clip's path. The surface callback records whether the preview surface
 * exists and starts the preview when the surface changes. Start and stop of recording run on the
 * shared thread pool as Futures: a stop waits for its start, and onPause waits for the stop before
 * releasing the camera. Two main-thread Runnables enforce the 15-second limit and advance the
 * progress bar.
 */
package com.galvevia.alarmclock.activity.community;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.galvevia.alarmclock.CrashApplication;
import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.BaseActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.concurrent.Future;

// 视频录制界面
public class VideoRecordActivity extends BaseActivity {
	private static final String TAG = "VideoRecordActivity";

	private int cameraId = 0; // 0表示后置摄像头；1表示前置摄像头

	private Camera mCamera;

	private MediaRecorder mRecorder;

	/**
	 * True from the moment a start is queued until stopRecording runs; the worker also clears it
	 * when prepare or start fails.
	 */
	private boolean mIsRecording = false;

	/**
	 * Set only by the surface callbacks; startPreview opens no camera while it is false.
	 */
	private boolean mIsSufaceCreated = false;

	private SurfaceView mCameraPreview;

	private SurfaceHolder mSurfaceHolder;

	private ImageButton mShutter;

	/**
	 * Kept paired with cameraId: 90 for the back camera and 270 for the front one.
	 */
	private int orientationHint = 90;

	private ImageView videoRecordConfirm,videoRecordDelete,rotateCamera;

	private LinearLayout bottomLinearLayout;

	private Handler mHandler = new Handler();

	private String saveVideoFilePath;

	/**
	 * Seconds counted by mTimestampRunnable; stopRecording resets it so each clip starts from
	 * zero.
	 */
	private int videoRecordTime=0;

	/**
	 * Counts 100 ms steps, so 150 steps is 15 seconds.
	 */
	private int timeProgress=0;

	private ProgressBar videoRecordProgressBar;

	/**
	 * Replaced by each start, so delete and confirm act on the latest clip. It is null before the
	 * first start, which is why initialize disables delete and confirm.
	 */
	private File videoRecordFile;

	/** The worker tasks of the latest start and stop; a stop waits for its start, a pause for its stop. */
	private Future<?> startTask, stopTask;

	//页面布局
	@Override
	protected int getContentView() {
		return R.layout.activity_video_record;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initialize();

		// One recorder serves every clip; each stop returns it to a reusable state, and onDestroy
		// releases it.
		mRecorder = new MediaRecorder();
		mSurfaceHolder = mCameraPreview.getHolder();
		mSurfaceHolder.addCallback(mSurfaceCallback);
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	//销毁页面
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The clip is stopped before the recorder is released below.
		if (mIsRecording) {
			stopRecording();
		}
		stopPreview();
		mRecorder.release();
	}

	//暂停页面
	@Override
	protected void onPause() {
		super.onPause();
		if (mIsRecording) {
			stopRecording();
		}
		// The recorder still holds the camera until its queued stop has run.
		if (stopTask != null) {
			try {
				// Blocks the UI thread until the queued stop has finished, so stopPreview does not
				// release a camera the recorder still holds.
				stopTask.get();
			} catch (Exception e) {
				Log.e(TAG, "" + e);
			}
		}
		stopPreview();
	}

	// 开启本机摄像头进行视频画面的实时展示
	private void startPreview() {
		Camera.Parameters parameters;
		// The guard lets surfaceChanged, stopRecording and the rotate action call this repeatedly
		// without opening a second camera.
		if (mCamera == null && mIsSufaceCreated) {
			mCamera = Camera.open(cameraId);
			parameters = mCamera.getParameters();
			Log.i(TAG, "initMediaRecorder: mCameraPreview.getMeasuredHeight():"+mCameraPreview.getMeasuredHeight()+"\nmCameraPreview.getMeasuredWidth():"+mCameraPreview.getMeasuredWidth());
			//打印预览支持的分辨率
			List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
			for (Camera.Size size :sizes) {
				float ratio= ((float) size.width)/size.height;
				Log.i(TAG, "previewSizesList: size.height*size.width:"+size.height+"*"+size.width+"--"+ratio);
			}
			List<Camera.Size> picturesizes = parameters.getSupportedPictureSizes();
			for (Camera.Size size :picturesizes) {
				float ratio= ((float) size.width)/size.height;
				Log.i(TAG, "--pictureSizesList: size.height*size.width:"+size.height+"*"+size.width+"--"+ratio);
			}
			//根据分辨率选择最合适的预览尺寸
			Camera.Size size=getBestPreviewSize(640, 480, parameters);
			if (size != null) {
				Log.i(TAG, "startPreview: getBestPreviewSize:size.width, size.height:"+size.width+"*"+size.height);
				parameters.setPreviewSize(size.width, size.height);
				Log.i(TAG, "initMediaRecorder: ------mCameraPreview.getMeasuredHeight():"+mCameraPreview.getMeasuredHeight()+"\nmCameraPreview.getMeasuredWidth():"+mCameraPreview.getMeasuredWidth());
			}
			// Turns only the preview to portrait; the recorded file gets its rotation from
			// orientationHint.
			mCamera.setDisplayOrientation(90); // 视频竖屏效果
			mCamera.setParameters(parameters);
			try {
				mCamera.setPreviewDisplay(mSurfaceHolder);
				Log.i(TAG, "setPreviewDisplay: "+"getPreviewSize"+mCamera.getParameters().getPreviewSize().width+"*"+mCamera.getParameters().getPreviewSize().height);
				Log.i(TAG, "setPreviewDisplay: "+"getPictureSize"+mCamera.getParameters().getPictureSize().width+"*"+mCamera.getParameters().getPictureSize().height);
			} catch (Exception e) {
				Log.d(TAG, e.getMessage());
			}
			// Runs even when setPreviewDisplay failed, which is only logged.
			mCamera.startPreview();
		} else {
			Log.d(TAG, "startPreview will return");
		}
	}

	//停止预览，手动释放资源
	private void stopPreview() {
		if (mCamera != null) {
			try {
				mCamera.setPreviewDisplay(null);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
			mCamera.stopPreview();
			mCamera.release();
			// Cleared so the next startPreview opens the camera again, possibly with a new
			// cameraId.
			mCamera = null;
		}
	}

	//在不超过给定尺寸的预览尺寸中选取面积最大的
	private Camera.Size getBestPreviewSize(int width, int height, Camera.Parameters parameters) {
		Camera.Size result = null;

		for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
			if (size.width <= width && size.height <= height) {
				if (result == null) {
					result = size;
				} else {
					int resultArea = result.width * result.height;
					int newArea = size.width * size.height;

					// Only a strictly larger area replaces the current pick, so on a tie the first
					// size found wins.
					if (newArea > resultArea) result = size;
				}
			}
		}

		return result;
	}

	//初始化录制参数
	private void initMediaRecorder() {
		// Precondition: the preview must have opened mCamera. Unlocking hands the camera to the
		// recorder.
		mCamera.unlock();
		mRecorder.setCamera(mCamera);
		// MediaRecorder needs the sources before the output format and the encoders after it, all
		// before prepare.
		mRecorder.setOrientationHint(orientationHint); // 视频旋转方向
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC); // 录音源为麦克风
		mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA); // 录像源为相机
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4); // 输出格式为mp4
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT); // 音频编码
		mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.DEFAULT); // 视频编码
		// 1.0 × 1024 × 1024 = 1,048,576 bits per second.
		mRecorder.setVideoEncodingBitRate((int) (1.0 * 1024 * 1024));//设置比特率为1M
		mRecorder.setPreviewDisplay(mSurfaceHolder.getSurface());
		// The name has one-second resolution, so two clips started in the same second get the same
		// file name.
		String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(System.currentTimeMillis());
		String videoFileName = timeStamp + ".mp4";
		File videoFolder = CrashApplication.imageManager.getCacheFolder("video");
		File videoFile = new File(videoFolder, videoFileName);
		saveVideoFilePath=videoFile.getPath();
		mRecorder.setOutputFile(saveVideoFilePath);
		videoRecordFile=new File(saveVideoFilePath);
	}

	//开始录制
	private void startRecording() {
		//开启子线程防止页面卡顿
		startTask = CrashApplication.imageManager.threadPool.submit(new Runnable() {
			@Override
			public void run() {
				// Runs on the pool thread and uses mCamera from there.
				initMediaRecorder();
				if (mRecorder != null) {
					try {
						mRecorder.prepare();
						mRecorder.start();
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								// A stop tapped while the recorder was starting has already ended this clip.
								if (mIsRecording) {
									// Both tickers start here, only after the recorder has
									// actually started.
									mHandler.post(mTimestampRunnable);
									mHandler.post(setProgress);
								}
							}
						});
					} catch (Exception e) {
						mIsRecording = false;
						Log.e(TAG, e.getMessage());
						// Back to the stopped screen; its stop resets the recorder for the next try.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								stopRecording();
							}
						});
					}
				}
			}
		});

		// The buttons switch to the recording state at once, without waiting for the worker.
		mShutter.setImageResource(R.drawable.videorecord_stop);
		videoRecordConfirm.setImageResource(R.drawable.videorecord_confirm_unable);
		videoRecordDelete.setImageResource(R.drawable.videorecord_delete_unable);
		rotateCamera.setImageResource(R.drawable.videorecord_rotate_camera_unable);
		rotateCamera.setEnabled(false);
		videoRecordDelete.setEnabled(false);
		videoRecordConfirm.setEnabled(false);
		// Set as soon as the task is queued, before the recorder has started; the worker sets it
		// back to false if prepare or start fails, and posts stopRecording.
		mIsRecording = true;
	}

	//停止录制，开启子线程
	private void stopRecording() {
		stopTask = CrashApplication.imageManager.threadPool.submit(new Runnable() {
			@Override
			public void run() {
				if (mRecorder != null) {
					try {
						// Waits for the matching start to finish, so stop never runs against a
						// recorder that is still preparing.
						startTask.get();
						// After a successful stop the recorder returns to its initial state, ready
						// for the next initMediaRecorder.
						mRecorder.stop();
					} catch (Exception e) {
						// Too short or never started: the file holds no playable clip.
						Log.e(TAG, "" + e);
						videoRecordFile.delete();
						mRecorder.reset();
					}
				}
			}
		});

		mShutter.setImageResource(R.drawable.videorecord_start);
		// Cleared at once on the UI thread, so the next shutter tap starts a new clip even while
		// the stop is still running.
		mIsRecording = false;

		mHandler.removeCallbacks(mTimestampRunnable);
		mHandler.removeCallbacks(setProgress);

		startPreview();
		videoRecordTime=0;
		timeProgress=0;
		// Delete and confirm are enabled even when the stop failed and deleted the file; both
		// check that the file exists before they act.
		videoRecordConfirm.setImageResource(R.drawable.videorecord_confirm);
		videoRecordDelete.setImageResource(R.drawable.videorecord_delete);
		rotateCamera.setImageResource(R.drawable.videorecord_rotate_camera);
		rotateCamera.setEnabled(true);
		videoRecordDelete.setEnabled(true);
		videoRecordConfirm.setEnabled(true);
	}

	//初始化控件
	private void initialize() {
		mCameraPreview = (SurfaceView) findViewById(R.id.camera_preview);
		mShutter = (ImageButton) findViewById(R.id.record_shutter);
		videoRecordConfirm = (ImageView) findViewById(R.id.videoRecordConfirm);
		videoRecordDelete = (ImageView) findViewById(R.id.videoRecordDelete);
		rotateCamera = (ImageView) findViewById(R.id.rotateCamera);
		videoRecordProgressBar = (ProgressBar) findViewById(R.id.videoRecordProgressBar);
		bottomLinearLayout = (LinearLayout) findViewById(R.id.bottomLinearLayout);
		// No clip exists yet, so the actions that work on videoRecordFile start disabled.
		videoRecordConfirm.setEnabled(false);
		videoRecordDelete.setEnabled(false);
	}

	private SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			mIsSufaceCreated = false;
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			mIsSufaceCreated = true;
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			//根据手机的分辨率调整预览的尺寸
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int x = dm.widthPixels;
			// A 4:3 portrait box: a 1080-pixel-wide screen gives 1440 pixels of height, matching
			// the 640x480 preview turned upright.
			int y = 4*x/3;
			Log.i(TAG, "surfaceChanged: x*y:"+x+"*"+y);
			ViewGroup.LayoutParams layoutParams = mCameraPreview.getLayoutParams();
			//设置预览画面的尺寸
			layoutParams.height=y;
			layoutParams.width=x;
			mCameraPreview.setLayoutParams(layoutParams);
			// The first surface change opens the camera. Later calls, including any caused by the
			// new layout params, are ignored while a camera is held.
			startPreview();
		}
	};

	//设置录制视频的最大时长
	private Runnable mTimestampRunnable = new Runnable() {
		@Override
		public void run() {
			//15S自动停止录制，否则继续提交一个最新消息再循环执行
			if(videoRecordTime < 15){
				videoRecordTime++;
				mHandler.postDelayed(this, 1000);
			}else{
				stopRecording();
			}
		}
	};

	//每100毫秒更新一次进度条
	private Runnable setProgress = new Runnable() {
		@Override
		public void run() {
			// Stops rescheduling itself at 150. stopRecording removes it earlier when the clip
			// ends sooner.
			if(timeProgress < 150){
				timeProgress++;
				videoRecordProgressBar.setProgress(timeProgress);
				mHandler.postDelayed(this, 100);
			}
		}
	};

	//设置图标的点击事件
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.return_VideoRecordActivity:
				finish();
				break;
			case R.id.rotateCamera:
				// Only reachable while idle, because startRecording disables this button. The old
				// camera must be released before another can be opened.
				stopPreview(); // 停止预览，释放相机
				if (cameraId == 0) {
					cameraId = 1; // 设置前置摄像头
					orientationHint = 270;
				} else {
					cameraId = 0; // 设置为后置摄像头
					orientationHint = 90;
				}
				// Reopens using the new cameraId, because stopPreview released the old camera.
				startPreview(); // 重新开始预览
				break;
			case R.id.videoRecordDelete:
				videoRecordDelete.setImageResource(R.drawable.videorecord_delete_press);
				//对此次拍摄的视频删除，则相关两个图标设置为不能点击状态
				if (videoRecordFile.exists()) {
					new AlertDialog.Builder(this)
							.setTitle("是否删除视频")
							.setPositiveButton("删除", //设置确定按钮
									new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											// After deletion, confirm's existence check fails, and
											// both actions are disabled until the next clip.
											videoRecordFile.delete();
											videoRecordDelete.setImageResource(R.drawable.videorecord_delete_unable);
											videoRecordDelete.setEnabled(false);
											videoRecordConfirm.setImageResource(R.drawable.videorecord_confirm_unable);
											videoRecordConfirm.setEnabled(false);
										}
									})
							.setNegativeButton("取消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									videoRecordDelete.setImageResource(R.drawable.videorecord_delete);
								}
							})
							.show();
				}
				break;
			case R.id.record_shutter:
				// The shutter toggles on mIsRecording, which is set synchronously in both
				// directions.
				if (mIsRecording) {
					stopRecording();
				} else {
					startRecording();
				}
				break;
			case R.id.videoRecordConfirm:
				if (videoRecordFile.exists()) {
					Intent intent = new Intent(this, VideoPlayActivity.class);
					// Only the path is passed, so VideoPlayActivity looks for the thumbnail at
					// this path plus ".png" and sends the clip without one if that file is absent.
					intent.putExtra("saveFilePath",saveVideoFilePath);
					startActivity(intent);
					Log.i(TAG, "run: saveVideoFilePath:"+saveVideoFilePath);
				}
				break;
			default:
				break;
		}
	}
}
