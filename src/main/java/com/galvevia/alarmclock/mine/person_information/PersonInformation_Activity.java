/*
 * Shows and edits the signed-in user's profile: avatar, nickname, sex and region. On creation it
 * fills the views from the "userinfo" preferences, then a background thread fetches the current
 * profile from the server, stores it back into the preferences and refreshes the views. The user
 * can pick a new avatar from the album or the camera, choose a sex in a dialog and a region in a
 * picker popup. Nickname editing is handed to ModifyNickname_Activity. Submitting sends everything
 * as one multipart POST on a worker thread, and its Handler reports the result on the UI thread.
 * The fields file, originalFile, isAlbumFile, userSex and the static nickname carry state between
 * these steps.
 */
package com.galvevia.alarmclock.mine.person_information;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.galvevia.alarmclock.CrashApplication;
import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.bean.Data;
import com.galvevia.alarmclock.tools.city.CityPicker;
import com.galvevia.alarmclock.activity.mine.Mine;
import com.galvevia.alarmclock.tools.securityutils.MD5Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonInformation_Activity extends Activity {

	/**
	 * The preferences named "userinfo" supply user_id and the cached profile. They are rewritten
	 * with user_headimage, user_nickname, user_sex and user_region after each successful fetch.
	 */
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	private ProgressDialog progressDialog;
	
	private PopupWindow window;
	private CityPicker cityPicker;

	private TextView nickname_PersonInformation, sex_PersonInformation,
			region_PersonInformation;
	private ImageView headPortrait_PersonInformation;
	/**
	 * PATH receives the multipart update built in alterMessage. serverPath answers the
	 * form-encoded profile request made in httpPost.
	 */
	private String PATH = Data.serverIP + "/wake/user/updateUser";
	private String serverPath = Data.serverIP + "/wake/user/getSelfInfo";
	/**
	 * Read from preferences with a default of 0. It is sent as "id" in both requests and is part
	 * of the avatar image name.
	 */
	int userId;
	private String sex = "";
	/**
	 * Uses 1 for 男 and 0 for 女. It is set from preferences, from the server response or from the
	 * sex dialog, and alterMessage sends it as "sex".
	 */
	private int userSex;
	/**
	 * Static, so it keeps its value across instances of this activity. onResume writes it into the
	 * nickname view, and alterMessage sends it as "nickname".
	 */
	public static String nickname = null;

	/**
	 * originalFile is the camera's full-size output. file is the image that alterMessage uploads,
	 * and while it is null no avatar part is sent.
	 */
	private File file, originalFile;
	private boolean isAlbumFile;// file 是相册里用户自己的图片，关闭界面时不能删除

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person_information);
		
		sharedPreferences = getSharedPreferences("userinfo", Activity.MODE_PRIVATE);
		editor = sharedPreferences.edit();
		
		// Must be read before initialize, which uses userId to build the avatar image name.
		userId = sharedPreferences.getInt("user_id", 0);
		if (savedInstanceState != null) {// 相机运行期间界面被重建时，找回拍照输出文件
			originalFile = (File) savedInstanceState.getSerializable("originalFile");
		}
		
		initialize();
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在登陆。。。");

		// Runs after initialize because the fetch thread writes into the view fields that
		// initialize looks up.
		httpPost();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs every time the screen returns to the front, so a nickname assigned while another
		// activity was shown is displayed here.
		nickname_PersonInformation.setText(nickname);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Deletes only a copy this screen wrote itself, and only when renaming the file onto its
		// own path returns true. Album originals, marked by isAlbumFile, are kept.
		if (file != null && !isAlbumFile && file.renameTo(file)) {file.delete();}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the camera output path, so onActivityResult can still find the photo if the
		// activity is rebuilt while the camera is open.
		outState.putSerializable("originalFile", originalFile);
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Toast.makeText(PersonInformation_Activity.this, "提交成功！", Toast.LENGTH_SHORT).show();
				// On success the screen closes. On failure it stays open so the user can retry.
				finish();
				break;
			case 0:
				String error = (String) msg.obj;
				Toast.makeText(PersonInformation_Activity.this, error, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * Shared by the three entries of the avatar popup. It dismisses the popup held in window.
	 */
	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.album:
				Intent pickIntent = new Intent(Intent.ACTION_PICK);
				pickIntent.setType("image/*");
				// Request code 0 marks the album pick in onActivityResult.
				startActivityForResult(pickIntent, 0);
				window.dismiss();
				break;
			case R.id.camera:
				cameraPhoto();
				break;
			case R.id.cancel:
				window.dismiss();
				break;
			}
		}
	};
	
	/**
	 * 打开相机 拍照并搜取
	 */
	private void cameraPhoto() {
		// The photo is written to external storage, so the camera is not launched unless that
		// storage is mounted.
		String status = Environment.getExternalStorageState();
		if (!status.equals(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(PersonInformation_Activity.this, "SD卡不可用！", Toast.LENGTH_SHORT).show();
			return;
		}

		String SDCarePath = Environment.getExternalStorageDirectory().getPath();
		String filePath = SDCarePath + File.separator
				+ DateFormat.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA)) + ".png";
		
		// Stored in a field, and saved in onSaveInstanceState, because the camera result intent is
		// not used to locate the photo.
		originalFile = new File(filePath);
		
		Uri uri = Uri.fromFile(originalFile);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		intent.putExtra("orientation", 0);
		// Any non-zero request code is handled as the camera result in onActivityResult.
		startActivityForResult(intent, 1);
	}
	
	/**
	 * Blocks on the network, so it is only called from the thread started by the alterMessage
	 * click. Every path through it ends by dismissing the progress dialog in the finally block.
	 */
	private void alterMessage() {
		HttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost(PATH);
		MultipartEntity myEntity = new MultipartEntity();
		JSONObject json_post = new JSONObject();

		Message msg = new Message();

		try {
			json_post.put("id", userId);
			json_post.put("nickname", nickname);
			json_post.put("sex", userSex);
			json_post.put("region", region_PersonInformation.getText());
			
			myEntity.addPart("api_target", new StringBody(Data.api_target));
			// The JSON input is encoded as UTF-8 so a Chinese nickname or region survives. The
			// other text parts use StringBody's default charset.
			myEntity.addPart("api_input", new StringBody(json_post.toString(), Charset.forName("utf-8")));
			myEntity.addPart("api_client", new StringBody(Data.api_client));

			// The signature is the MD5 of the exact JSON text sent as api_input followed by
			// Data.api_secret, so both must be built from the same json_post.
			myEntity.addPart("api_secret",
					new StringBody(MD5Util.MD5(json_post.toString() + Data.api_secret)));

			if (file != null) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// The chosen image is reduced to a 60 by 60 bitmap with these arguments and sent
				// as PNG, whatever format the source file has.
				Bitmap bitmap = CrashApplication.imageManager.ratio(file.getPath(), 60, 60);
				Log.i("file.getPath()", file.getPath());
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
				
				byte[] data = bos.toByteArray();
				Log.i("data", data.length + "");
				long currentTime = System.currentTimeMillis();
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
				Date date = new Date(currentTime);
				
				// The upload name is the MD5 of the current time formatted to the second, plus
				// ".png".
				myEntity.addPart("api_files",
						new ByteArrayBody(data, MD5Util.MD5(formatter.format(date)) + ".png"));
			}

			post.setEntity(myEntity);

			HttpResponse response = client.execute(post);

			// When the status is not 200 the message keeps its default what of 0 and no text, and
			// it is still sent below.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String result = EntityUtils.toString(response.getEntity(), "utf-8");
				JSONObject root = new JSONObject(result);

				String code = root.getString("code");
				String errorMsg = root.getString("errorMsg");
				if ("1".equals(code)) {
					msg.what = 1;
				} else {
					msg.obj = errorMsg;
					msg.what = 0;
				}
			}
			// Sent only when no exception was thrown. Each catch block sends its own what-0
			// message with a retry text.
			handler.sendMessage(msg);
		} catch (JSONException e) {
			e.printStackTrace();
			handler.sendMessage(handler.obtainMessage(0, "网络异常，请重试"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			handler.sendMessage(handler.obtainMessage(0, "网络异常，请重试"));
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			handler.sendMessage(handler.obtainMessage(0, "网络异常，请重试"));
		} catch (IOException e) {
			e.printStackTrace();
			handler.sendMessage(handler.obtainMessage(0, "网络异常，请重试"));
		} finally {
			progressDialog.dismiss();
		}
	}

	// 获取个人信息
	private void httpPost() {
		// Runs on its own thread because the request blocks. Results reach the views only through
		// runOnUiThread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(serverPath);

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				try {

					JSONObject jsonObject_post = new JSONObject();
					jsonObject_post.put("id", userId);

					nameValuePairs.add(new BasicNameValuePair("api_target", "wake1.0"));
					nameValuePairs.add(new BasicNameValuePair("api_input", jsonObject_post
							.toString()));
					nameValuePairs.add(new BasicNameValuePair("api_timespan", "1111"));
					nameValuePairs.add(new BasicNameValuePair("api_client", "android 1.0.0"));
					// The signature is the MD5 of the JSON input text followed by a fixed suffix.
					// The other fields are fixed strings.
					nameValuePairs.add(new BasicNameValuePair("api_secret", MD5Util
							.MD5(jsonObject_post.toString() + "API_SECRET_PLACEHOLDER")));

					UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs, "utf-8");
					httpPost.setEntity(entity);

					HttpResponse response = httpClient.execute(httpPost);
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

						String jsonSrting = EntityUtils.toString(response.getEntity());
						// 将json格式的字符串转成jsonObject对象
						JSONObject jsonObject_result = new JSONObject(jsonSrting);
						String code = jsonObject_result.getString("code");
						jsonObject_result.getString("errorMsg");
						JSONObject resultData = jsonObject_result.getJSONObject("resultData");
						// When the code is anything other than "1", nothing is changed and the
						// cached values from initialize stay on screen.
						if (code.equals("1")) {
							String headimageUrl = resultData.getString("headimage");
							String imageName = "friend" + userId + "--" + MD5Util.MD5(headimageUrl);
							final String region = resultData.getString("region");
							// Any sex value other than 1 is shown as 女 and stored as 0.
							if (resultData.getInt("sex") == 1) {
								sex = "男";
								userSex = 1;
							} else {
								sex = "女";
								userSex = 0;
							}
							// The image name uses the same formula as in initialize, so both calls
							// load under one name for a given URL.
							CrashApplication.imageManager.loadBigBitmap(imageName, headPortrait_PersonInformation, headimageUrl, 60, 60);
							nickname = resultData.getString("nickname");
							editor.putString("user_headimage", headimageUrl);
							editor.putString("user_nickname", nickname);
							editor.putInt("user_sex", userSex);
							editor.putString("user_region", region);
							// Stores the fresh profile so the next visit starts from it in
							// initialize.
							editor.commit();
							
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									nickname_PersonInformation.setText(nickname);
									sex_PersonInformation.setText(sex);
									region_PersonInformation.setText(region);
								}
							});
							
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Closes the client's connections whether the request succeeded or threw.
					httpClient.getConnectionManager().shutdown();
				}
			}
		}).start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Cancelled pickers leave file and the preview unchanged.
		if (resultCode == RESULT_OK) {
			Bitmap bm = null;
			// The album result comes as a content Uri. Its file path is looked up through the DATA
			// column.
			if (requestCode == 0) {
				Uri uri = data.getData();
				try {
					bm = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				String[] projection = { MediaStore.Images.Media.DATA };
				// The cursor must be moved to the first row before a column can be read.
				Cursor cursor = managedQuery(uri, projection, null, null, null);
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst(); // 必须首先移动光标。
				String path = cursor.getString(column_index);

				// A real file path is uploaded in place, so it is flagged as an album file to
				// protect it from deletion in onDestroy.
				if (path != null) {
					file = new File(path);
					isAlbumFile = true;
				} else if (bm != null) {// 文档或云端图片没有文件路径：把图片存一份再上传
					file = new File(Environment.getExternalStorageDirectory(), System.currentTimeMillis() + ".jpg");
					isAlbumFile = false;
					try {
						bm.compress(Bitmap.CompressFormat.JPEG, 85, new FileOutputStream(file));
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						// When the copy cannot be opened, file is reset to null and alterMessage
						// sends no avatar.
						file = null;
					}
				}
			} else {
				// Camera branch: the full-size photo in originalFile is decoded downsampled, then
				// re-saved as a JPEG at quality 85 under a new timestamped name. That smaller copy
				// becomes the upload file.
				isAlbumFile = false;
				String SDCarePaths = Environment.getExternalStorageDirectory().getPath();
				String filePaths = SDCarePaths + File.separator
						+ DateFormat.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CANADA_FRENCH))
						+ ".jpg";
				
				file = new File(filePaths);
				
				bm = getSmallBitmap(originalFile.getPath());

				FileOutputStream fos;
				try {
					fos = new FileOutputStream(file);
					bm.compress(Bitmap.CompressFormat.JPEG, 85, fos);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
			// The preview shows the decoded bitmap from either branch. It is null if decoding
			// failed.
			headPortrait_PersonInformation.setImageBitmap(bm);
		}
	}
	
	/**
	 * 设置图片，简单的压缩，防止oom
	 * 
	 * @param filePath
	 * @return
	 */
	public static Bitmap getSmallBitmap(String filePath) {
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    // The first decode only reads the dimensions into options and returns no pixels, so the
	    // sample size can be chosen before memory is allocated.
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(filePath, options);

	    // Calculate inSampleSize
	    options.inSampleSize = calculateInSampleSize(options, 100, 100);

	    // Decode bitmap with inSampleSize set
	    options.inJustDecodeBounds = false;

	    // The second decode uses the sample size chosen for a target of about 100 by 100.
	    return BitmapFactory.decodeFile(filePath, options);
	}
	
	/**
	 * 读取图片信息
	 * 
	 * @param options
	 * @param reqWidth
	 * @param reqHeight
	 * @return
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
			int reqHeight) {
		// 源图片的高度和宽度
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		// The smaller rounded ratio is chosen, so neither side drops below the target. Example:
		// 4000 high by 3000 wide gives round(40)=40 and round(30)=30, so 30. An image of 150 by
		// 120 gives round(1.5)=2 and round(1.2)=1, so 1, and it is decoded at full size.
		if (height > reqHeight || width > reqWidth) {
			// 计算出实际宽高和目标宽高的比率
			final int heightRatio = Math.round((float) height / (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);
			// 选择宽和高中最小的比率作为inSampleSize的值，这样可以保证最终图片的宽和高
			// 一定都会大于等于目标的宽和高。
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		return inSampleSize;
	}

	// 装载浮动窗口 头像
	private void showPopwindow() {
		// 加载popupWindow
		View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.photograph, null);

		// Both popups are stored in the same window field, so the listener dismisses whichever one
		// was shown last.
		window = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		window.setFocusable(true);
		// 实例化一个ColorDrawable颜色为白色(不透明）
		ColorDrawable dw = new ColorDrawable(0xffffffff);
		window.setBackgroundDrawable(dw);
		// Both popups are anchored to the bottom of the homepage view.
		window.setAnimationStyle(R.style.mypopwindow_anim_style);

		// 在底部显示
		window.showAtLocation((View) findViewById(R.id.homepage), Gravity.BOTTOM, 0, 0);

		// 定义popWindow界面中的相机、相册、取消
		TextView album;
		TextView camera;
		TextView cancel;
		album = (TextView) view.findViewById(R.id.album);
		camera = (TextView) view.findViewById(R.id.camera);
		cancel = (TextView) view.findViewById(R.id.cancel);

		album.setOnClickListener(listener);
		camera.setOnClickListener(listener);
		cancel.setOnClickListener(listener);
	}
	
	// 装载浮动窗口 地区选择
	private void showRegionWindow() {
		// 加载popupWindow
		View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.region, null);
		cityPicker = (CityPicker) view.findViewById(R.id.citypicker);
		
		window = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		window.setFocusable(true);
		// 实例化一个ColorDrawable颜色为白色(不透明）
		ColorDrawable dw = new ColorDrawable(0xffffffff);
		window.setBackgroundDrawable(dw);
		window.setAnimationStyle(R.style.mypopwindow_anim_style);

		// 在底部显示
		window.showAtLocation((View) findViewById(R.id.homepage), Gravity.BOTTOM, 0, 0);

		// Each selection writes straight into the region view, and alterMessage reads that text
		// when submitting.
		cityPicker.setOnSelectingListener(new CityPicker.OnSelectingListener() {
			@Override
			public void selected(boolean selected, String city) {
				region_PersonInformation.setText(city);
			}
		});
	}
	
	/**
	 * Fills the views from the cached preferences, so the screen shows data before the server
	 * fetch returns.
	 */
	private void initialize(){
		// 头像
		headPortrait_PersonInformation = ((ImageView) findViewById(R.id.headPortrait_PersonInformation));
		// 昵称
		nickname_PersonInformation = ((TextView) findViewById(R.id.nickname_PersonInformation));
		// 性别
		sex_PersonInformation = ((TextView) findViewById(R.id.sex_PersonInformation));
		// 地区
		region_PersonInformation = ((TextView) findViewById(R.id.region_PersonInformation));
		
		String path = sharedPreferences.getString("user_headimage", "");
		String imageName = "friend" + userId +"--"+ MD5Util.MD5(path);
		
		CrashApplication.imageManager.loadBigBitmap(imageName, headPortrait_PersonInformation, path, 60, 60);
		nickname_PersonInformation.setText(sharedPreferences.getString("user_nickname", ""));
		// Sets userSex as well as the label, so a submit made before the fetch returns still sends
		// the cached sex.
		userSex = sharedPreferences.getInt("user_sex", 0);
		if (userSex == 1) {
			sex_PersonInformation.setText("男");
		} else {
			sex_PersonInformation.setText("女");;
		}
		region_PersonInformation.setText(sharedPreferences.getString("user_region", ""));;
	}

	/**
	 * Not an override. It has the public View-parameter signature that a layout click attribute
	 * calls, and it dispatches on the id of the clicked row.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.return_PersonInformation:
			finish();
			break;
		case R.id.alterMessage:
			progressDialog.show();
			// Marks Mine for refresh as soon as a submit starts, whatever the outcome.
			Mine.isRefresh = true;
			// The upload is run off the UI thread. The progress dialog shown above stays until
			// alterMessage's finally block.
			new Thread() {
				@Override
				public void run() {
					alterMessage();
				}
			}.start();
			break;
		case R.id.headPortrait_RelativeLayout_PersonInformation:
			showPopwindow();
			break;
		case R.id.nickname_RelativeLayout_PersonInformation:
			// Passes the nickname currently displayed, not the static field, to the editing
			// screen.
			Intent intent = new Intent(this, ModifyNickname_Activity.class);
			intent.putExtra("nickname", nickname_PersonInformation.getText());
			startActivity(intent);
			break;
		case R.id.sex_RelativeLayout_PersonInformation:
			// 先构造Dialog
			new AlertDialog.Builder(this).setTitle("请选择性别！")
			.setPositiveButton("男", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only the label and userSex change here. The server is updated only on
					// submit.
					sex_PersonInformation.setText("男");
					userSex = 1;
				}
			}).setNegativeButton("女", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					sex_PersonInformation.setText("女");
					userSex = 0;
				}
			}).show();
			break;
		case R.id.region_RelativeLayout_PersonInformation:
			// The region picker replaces any earlier popup held in window.
			showRegionWindow();
			break;
		}
	}
}
