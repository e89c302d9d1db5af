/*
 * Plays back a recorded audio file whose path comes in the intent, lets the user edit a remark and
 * pick a cover picture from the gallery or the camera, then uploads the audio, the picture and a
 * signed JSON description as one multipart POST. onCreate reads the extras, shows any given image
 * and remark, and starts playback on the shared thread pool, which also fills in the duration
 * later sent with the upload. A picture pick goes from showPopwindow through listener and
 * startActivityForResult to onActivityResult, which writes a scaled copy to thumbnailFile for
 * uploadMedia. Upload results return to the main thread through mHandler, and a success sets
 * AudioRecordActivity's static flag and finishes this screen.
 */
package com.galvevia.alarmclock.activity.community;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.galvevia.alarmclock.CrashApplication;
import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.BaseActivity;
import com.galvevia.alarmclock.bean.Data;
import com.galvevia.alarmclock.tools.dynamicutils.LocalHostInfo;
import com.galvevia.alarmclock.tools.securityutils.MD5Util;
import com.galvevia.alarmclock.view.MyCircleSurfaceView2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class AudioPlayActivity extends BaseActivity implements View.OnClickListener {

	private MyCircleSurfaceView2 playAudio;
	private ImageView audioBackground;
	private EditText remark_Audio;
	
	private String saveFilePath;
	private String getImagePath;
	private String remark;
	
	private MediaPlayer myPlayer;
	
	private Handler mHandler = new Handler();
	
	private ProgressDialog progressDialog;
	
	/**
	 * Length in whole seconds, rounded to the nearest second and set only when playAudio starts
	 * playback; it stays 0 until then and is sent as is.
	 */
	private int duration;
	
	private final String TAG = "AudioPlayActivity";
	
	@Override
	protected int getContentView() {
		return R.layout.activity_audio_play;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initialize();
		//初始化进度条
		progressDialog = new ProgressDialog(this);			
		progressDialog.setMessage("传输中。。。");
		
		//获取Intent传过来的值
		saveFilePath = getIntent().getStringExtra("saveFilePath");
		getImagePath = getIntent().getStringExtra("getImagePath");
		remark = getIntent().getStringExtra("remark");
		
		// decodeFile returns null for an unreadable file, and then the layout's own background is
		// kept.
		if(getImagePath != null){
			Bitmap bitmap = BitmapFactory.decodeFile(getImagePath);
			if(bitmap != null){
				audioBackground.setImageBitmap(bitmap);
			}
		}
		
		if(remark != null){
			remark_Audio.setText(remark);
		}
		
		// The player must exist before playAudio, because the worker thread uses it at once.
		myPlayer = new MediaPlayer();
		playAudio();
	}
	
	
	
	@Override
	protected void onDestroy() {
		if(myPlayer.isPlaying()){
			myPlayer.stop();
			myPlayer.release();
		}
		myPlayer.release();
		super.onDestroy();
	}
	
	
	/**播放音频的方法  */
	private void playAudio(){
		CrashApplication.imageManager.threadPool.execute(new Runnable(){

			@Override
			public void run() {
				try {
					// reset returns the player to its idle state, so setDataSource also works on a
					// replay after stopAudio; calling setDataSource on a stopped player would
					// throw IllegalStateException.
					myPlayer.reset();
					myPlayer.setDataSource(saveFilePath);	
					if(!myPlayer.isPlaying()){
						// prepare blocks until the file is loaded, which is why this runs on the
						// thread pool and not on the main thread.
						myPlayer.prepare();
						myPlayer.start();
						// Adding 500 before the integer division rounds to the nearest second:
						// 2600 ms gives 3100/1000 = 3, and 2400 ms gives 2900/1000 = 2.
						duration = (myPlayer.getDuration()+500)/1000;
						Log.i("AudioPlayActivity", "onCreate: myPlayer.getDuration():"+myPlayer.getDuration());
						Log.i("AudioPlayActivity", "onCreate: myPlayer.getDuration():"+duration);
						// The view gets the length in seconds before it starts drawing.
						playAudio.setDuration(duration);
						playAudio.startDraw();
					}else{
						myPlayer.pause();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**停止播放  */
	private void stopAudio(){
		// stop is only called on a playing player; a stopped player has to be reset and prepared
		// again, which playAudio does on the next play.
		if(myPlayer.isPlaying()){
			myPlayer.stop();
			playAudio.stopDraw();
		}
	}
	
	/**上传媒体  */
	private void uploadMedia(){
		// The dialog is shown on the main thread before the worker starts, and each result path
		// below dismisses it.
		progressDialog.show();
		CrashApplication.imageManager.threadPool.execute(new Runnable(){

			@Override
			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpPost post = new HttpPost(Data.serverIP+"/wake/media/uploadMedia");
				// BROWSER_COMPATIBLE mode with a UTF-8 charset lets a non-ASCII remark pass
				// through the form parts unchanged.
				MultipartEntity myEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE,null,Charset.forName("utf-8"));
				JSONObject json_post = new JSONObject();
				try {
					json_post.put("uid", LocalHostInfo.INSTANCE.getHostId());
					json_post.put("type", 1);
					json_post.put("duration", duration);
					json_post.put("remark", remark_Audio.getText()+"");
					myEntity.addPart("api_target",new StringBody(Data.api_target));
					myEntity.addPart("api_input", new StringBody(json_post.toString(),Charset.forName("utf-8")));
					myEntity.addPart("api_client", new StringBody(Data.api_client));
					// The signature is the MD5 of the exact JSON string sent in api_input followed
					// by Data.api_secret, so json_post must not change between these two parts.
					myEntity.addPart("api_secret", new StringBody(MD5Util.MD5(json_post.toString()+Data.api_secret)));
					if(saveFilePath != null){
						// The suffix keeps its dot, e.g. ".m4a", and goes in FileBody's
						// content-type argument. A path without a dot makes substring throw, which
						// the catch below reports as a failed upload.
						String suffix = saveFilePath.substring(saveFilePath.lastIndexOf("."));
						myEntity.addPart("api_files", new FileBody(new File(saveFilePath),suffix));
						Log.i(TAG, "run: "+saveFilePath);
					}
					
					// thumbnailFile is set only by onActivityResult; when it is set, the audio and
					// the picture both go out under the same part name api_files.
					if(thumbnailFile != null){
						// Files written by onActivityResult end in ".jpg", so the suffix here is
						// ".jpg".
						String suffix = thumbnailFile.getAbsolutePath().substring(thumbnailFile.getAbsolutePath().lastIndexOf("."));
						Log.i(TAG, "run: "+thumbnailFile.getAbsolutePath());
						Log.i(TAG, "run: "+suffix);
						myEntity.addPart("api_files", new FileBody(thumbnailFile,suffix));
					}
					post.setEntity(myEntity);
					HttpResponse response = client.execute(post);
					Log.i("uploadMedia", response.getStatusLine().getStatusCode()+"");
					// The body is parsed only for status 200; any other status shows the generic
					// failure toast.
					if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
						HttpEntity resEntity = response.getEntity();
						String result = EntityUtils.toString(resEntity,"utf-8");
						Log.i(TAG, "run: result:"+result);
						JSONObject root = new JSONObject(result);
						// getString throws JSONException when a key is missing, and the catch
						// below then reports a failure.
						final String code = root.getString("code");
						final String errorMsg = root.getString("errorMsg");
						mHandler.post(new Runnable(){

							@Override
							public void run() {
								// A code of "1" counts as success; any other code shows the
								// server's errorMsg and keeps this screen open.
								if("1".equals(code)){
									Toast.makeText(getApplicationContext(),"保存成功", Toast.LENGTH_SHORT).show();
									AudioRecordActivity.isCloseAudioRecordActivity = true;
									finish();
								}else
									Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
								progressDialog.dismiss();
							}
						});
					}else{
						mHandler.post(new Runnable(){

							@Override
							public void run() {
								Toast.makeText(getApplicationContext(), "文件过大或者网络异常", Toast.LENGTH_SHORT).show();
								progressDialog.dismiss();
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.post(new Runnable(){

						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), "文件过大或者网络异常", Toast.LENGTH_SHORT).show();
						}
					});
					progressDialog.dismiss();
				}
			}
		});
	}
	
	/**
	 * Kept as a field so the listener can dismiss the popup after a choice.
	 */
	private PopupWindow window;
	
	/**显示PopWindow  */
	@SuppressWarnings("deprecation")
	private void showPopwindow(){
		//加载窗口布局文件
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View contentView = inflater.inflate(R.layout.photograph, null);
		TextView albumTV,cameraTV,cancelTV;
		//创建窗口
		window = new PopupWindow(contentView,LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT,true);
		//设置窗口获得焦点
		window.setFocusable(true);
		ColorDrawable dw = new ColorDrawable(Color.WHITE);
		window.setBackgroundDrawable(dw);
		//设置弹出动画
		window.setAnimationStyle(R.style.mypopwindow_anim_style);
		// The popup opens at the bottom of the window that holds the remark view.
		window.showAtLocation((View) findViewById(R.id.remark_Audio), Gravity.BOTTOM, 0, 0);
		//得到按钮控件的对象
		albumTV = (TextView)contentView.findViewById(R.id.album);
		cameraTV = (TextView)contentView.findViewById(R.id.camera);
		cancelTV = (TextView)contentView.findViewById(R.id.cancel);
		//为按钮绑定事件监听器
		albumTV.setOnClickListener(listener);
		cameraTV.setOnClickListener(listener);
		cancelTV.setOnClickListener(listener);
	}
	
	/**
	 * The file the camera is asked to write into, read back in onActivityResult.
	 */
	private File originalFile;
	
	/**进入系统相机功能   */
	private void cameraPhoto(){
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			Toast.makeText(this, "SD卡不可用！", Toast.LENGTH_SHORT).show();
			return;
		}
		originalFile = CrashApplication.imageManager.getCameraFolder();	//获取原图
		Uri uri = Uri.fromFile(originalFile);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		intent.putExtra("orientation", 90);
		// Request code 1 marks the camera; onActivityResult treats every code other than 0 as a
		// camera result.
		startActivityForResult(intent, 1);
	}
	
	/**
	 * Points first at the picked gallery file and then at the compressed copy that uploadMedia
	 * sends.
	 */
	private File thumbnailFile;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick leaves thumbnailFile and the background as they were.
		if(resultCode == Activity.RESULT_OK){
			Bitmap bm = null;
			if(requestCode == 0){
				Uri uri = data.getData();
				String[] projection = {Media.DATA};
				// The MediaStore DATA column turns the returned content URI into a file path.
				Cursor cursor = managedQuery(uri, projection, null, null, null);
				int column_index = cursor.getColumnIndexOrThrow(Media.DATA);
				cursor.moveToFirst();
				String path = cursor.getString(column_index);
				
				thumbnailFile = new File(path);
				Log.i(TAG, "onActivityResult: bm:"+bm);
				// The image is loaded through ratio with bounds 400 by 400, then turned by the
				// degree that readPictureDegree returns.
				bm = CrashApplication.imageManager.ratio(thumbnailFile.getPath(), 400, 400);
				bm = CrashApplication.imageManager.rotate(bm,CrashApplication.imageManager.readPictureDegree(thumbnailFile.getPath()));
			}else {
				bm = CrashApplication.imageManager.ratio(originalFile.getPath(), 400, 400);		//按比例缩放显示
				bm = CrashApplication.imageManager.rotate(bm,CrashApplication.imageManager.readPictureDegree(originalFile.getPath()));	
			}
			File folder = CrashApplication.imageManager.getCacheFolder("camera");
			// The name is a time stamp to the second plus ".jpg", so two picks within the same
			// second write to the same file.
			String fileName = new SimpleDateFormat("yyyyMMddHHmmss").format(System.currentTimeMillis()) + ".jpg";
			// This replaces the gallery file with the copy, so the upload sends the scaled image,
			// not the original.
			thumbnailFile = new File(folder,fileName);
			FileOutputStream fos;
			try {
				fos = new FileOutputStream(thumbnailFile);
				// With a null bitmap the file is left empty but still becomes thumbnailFile.
				if(bm != null){
					bm.compress(CompressFormat.JPEG, 100, fos);
				}
				fos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			audioBackground.setImageBitmap(bm);
		}
	}
	
	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			//判断按钮id并做相应的操作
			switch (v.getId()) {
			case R.id.album:
				window.dismiss();
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");
		        // Request code 0 sends the result to the gallery branch of onActivityResult.
		        startActivityForResult(intent, 0);
				break;
			case R.id.camera:
				window.dismiss();
				cameraPhoto();
				break;
			case R.id.cancel:
				window.dismiss();
				break;
			default:
				break;
			}
		}
	};
	
	/** 初始化View */
	private void initialize(){
		playAudio = (MyCircleSurfaceView2) findViewById(R.id.playAudio);
		playAudio.setStartBitmap(R.drawable.audio_play);
		playAudio.setStopBitmap(R.drawable.audio_stop);
		audioBackground = (ImageView) findViewById(R.id.audioBackground);
		remark_Audio = (EditText) findViewById(R.id.remark_Audio);
		// A click on the remark goes to onClick below, which edits it in a dialog.
		remark_Audio.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.remark_Audio:
			View view = LayoutInflater.from(this).inflate(R.layout.remark_audioplay, null);
			final EditText editText = (EditText) view.findViewById(R.id.myRemark_Audio);
			// The dialog starts with the current remark; OK copies the edited text back, and
			// Cancel leaves the remark unchanged.
			editText.setText(remark_Audio.getText());
			new AlertDialog.Builder(this).setTitle("请输入音频备注信息").setView(view).setPositiveButton("确定", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog,int which) {
					remark_Audio.setText(editText.getText());
				}
			}).setNegativeButton("取消", null).show();
			break;
		}
	}
	
	
	/** 点击事件 */
	public void myOnClick(View v){
		switch (v.getId()) {
		case R.id.return_AudioPlayActivity:
			finish();
			break;
		case R.id.submitAudioFile://上传
			uploadMedia();
			break;
		case R.id.audio_thumbnail://选择图片
			showPopwindow();
			break;
		case R.id.playAudio:
			// Toggles playback: a playing file is stopped, and otherwise playAudio starts it again
			// from the beginning after a reset.
			if(myPlayer.isPlaying()){
				stopAudio();
			}else{
				playAudio();
			}
			break;
		}
	}
}
