/*
 * Lets the user write a text post, attach photos and publish it to the server. Photos come either
 * from PhotoActivity, which comes back through onNewIntent carrying a serialized PhotoUtils, or
 * from the camera through onActivityResult. Both append to imgList, which backs a SendPhotoAdapter
 * grid; long-pressing a cell makes every visible cell jiggle and shows a delete icon. A bottom
 * PopupWindow offers album, camera or cancel, and one click listener routes every button by view
 * id. Sending reads the user id from saved preferences, then a background thread posts a signed
 * multipart request with the text and each photo re-encoded as JPEG, and finishes the activity on
 * success or shows the server's message.
 */
package com.galvevia.alarmclock.interaction;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.galvevia.alarmclock.CrashApplication;
import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.adapter.SendPhotoAdapter;
import com.galvevia.alarmclock.bean.Data;
import com.galvevia.alarmclock.bean.MyPhoto;
import com.galvevia.alarmclock.bean.PhotoUtils;
import com.galvevia.alarmclock.activity.interaction.PhotoActivity;
import com.galvevia.alarmclock.tools.securityutils.MD5Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SendDynamic extends Activity {

	private ImageView back;
	private TextView wordsLeft, send;// wordsLeft记录150个字，send是发送按钮
	private EditText contentEdit;// 编辑框
	private ImageView image;// 添加图片
	private TextView recleaning;
	private PhotoUtils photos;
	private GridView imageGridView;
	private PopupWindow window;
	private List<MyPhoto> imgList;// 图片list
	private ProgressDialog progressDialog;
	/**
	 * Built once per instance from Data.serverIP when the activity object is created.
	 */
	private String PATH = Data.serverIP + "/wake/dynamic/publishDynamic";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_dynamic);
		// One dialog is reused for every send: the send button shows it, and every path in send
		// dismisses it.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("发送中。。。");
		initializeView();// 实例化控件
		back.setOnClickListener(myListener);
		send.setOnClickListener(myListener);// 监听发送选择
		image.setOnClickListener(myListener);

	}

	private void initializeView() {
		contentEdit = (EditText) findViewById(R.id.edit_tip5);
		wordsLeft = (TextView) findViewById(R.id.tip7);
		send = (TextView) findViewById(R.id.textView_send);
		recleaning = (TextView) findViewById(R.id.again); // 重选
		back = (ImageView) findViewById(R.id.iv_back); // 返回
		contentEdit.addTextChangedListener(MyTextWatcher);// 监听输入的文字
		image = (ImageView) findViewById(R.id.edit_tip6);// 图片
		imageGridView = (GridView) findViewById(R.id.send_to_gridview);
		// Created once here, then only appended to or cleared, so every adapter built later and
		// the upload loop all read this same list.
		imgList = new ArrayList<MyPhoto>();
		imageGridView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					public boolean onItemLongClick(AdapterView<?> parent,
							View view, final int position, long id) {
						// getChildCount covers only the cells currently laid out, not every photo
						// in imgList.
						animateMoveAllItems();
						final ImageView deleteIcon;
						deleteIcon = (ImageView) view
								.findViewById(R.id.id_delete_image);

						deleteIcon.setVisibility(View.VISIBLE);
						deleteIcon.setOnClickListener(new View.OnClickListener() {

							public void onClick(View v) {
								// position is the one captured at long-press time; after the
								// removal the adapter is notified so the grid redraws, then the
								// jiggle stops and the icon hides.
								imgList.remove(position);
								adapter.notifyDataSetChanged();
								cancelAnimations();
								deleteIcon.setVisibility(View.GONE);
							}
						});
						// Returning false leaves the long press unconsumed; the item-click
						// listener below does nothing.
						return false;
					}
				});
		imageGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
		});
		recleaning.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// imageStatus is static state shared with PhotoActivity, and clearing it together
				// with imgList starts the next selection from nothing before the picker opens
				// again.
				PhotoActivity.imageStatus.clear();
				imgList.clear();
				showPopwindow();
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		recleaning.setVisibility(View.VISIBLE);
		recleaning.setText("重选");
		// Album picks are appended, not swapped in, so earlier camera shots stay; window.dismiss
		// relies on showPopwindow having created window before the album was opened.
		photos = (PhotoUtils) intent.getSerializableExtra("image");
		imgList.addAll(photos.getList());
		window.dismiss();
		if (photos != null) {
			imageGridView.setVisibility(View.VISIBLE);
			image.setVisibility(View.GONE);
			// A fresh adapter is built over the same imgList each time photos arrive.
			adapter = new SendPhotoAdapter(SendDynamic.this, imgList);
			imageGridView.setAdapter(adapter);
		}
	}

	private void animateMoveAllItems() {
		Animation animation = createFastRotateAnimation();
		// One Animation instance is shared by all cells, so they rock in step.
		for (int i = 0; i < getItemViewCount(); i++) {
			View child = imageGridView.getChildAt(i);

			child.startAnimation(animation);
		}
	}

	private int getItemViewCount() {
		return imageGridView.getChildCount();
	}

	private void cancelAnimations() {
		for (int i = 0; i < getItemViewCount(); i++) {
			View child = imageGridView.getChildAt(i);

			child.clearAnimation();
		}
	}

	private Animation createFastRotateAnimation() {
		// Rocks each cell between -0.8 and 0.8 degrees around its centre, 60 ms per swing,
		// reversing forever until cancelAnimations clears it.
		float fromDegrees = -0.8f;
		float toDegrees = 0.8f;
		int pivotType = Animation.RELATIVE_TO_SELF;
		float pivotValue = 0.5f;
		Animation animation = new RotateAnimation(fromDegrees, toDegrees,
				pivotType, pivotValue, pivotType, pivotValue);
		animation.setRepeatMode(Animation.REVERSE);
		animation.setRepeatCount(Animation.INFINITE);
		animation.setDuration(60);
		animation.setInterpolator(new AccelerateDecelerateInterpolator());
		return animation;
	}

	private SendPhotoAdapter adapter;

	@Override
	protected void onPause() {
		super.onPause();
		// window stays null until showPopwindow first runs; any open picker is closed when the
		// activity pauses.
		if (null != window) {
			window.dismiss();
		}
	}

	private void showPopwindow() {
		View view = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.photograph, null);
		// Each call builds a new PopupWindow and overwrites the field, so only the latest one can
		// be dismissed through window.
		window = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		window.setFocusable(true);
		ColorDrawable dw = new ColorDrawable(0xFFFFFFFF);
		window.setBackgroundDrawable(dw);
		window.setAnimationStyle(R.style.mypopwindow_anim_style);
		window.showAtLocation((View) this.findViewById(R.id.main), Gravity.BOTTOM, 0,
				0);
		TextView album = (TextView) view.findViewById(R.id.album);// 照片
		TextView camera = (TextView) view.findViewById(R.id.camera);// 拍照
		TextView cancel = (TextView) view.findViewById(R.id.cancel);// 取消
		album.setOnClickListener(myListener);
		camera.setOnClickListener(myListener);
		cancel.setOnClickListener(myListener);
	}

	View.OnClickListener myListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The ids come from both the activity layout and the popup layout, which is why one
			// listener serves both.
			switch (v.getId()) {

			case R.id.iv_back:
				finish();
				break;
			case R.id.cancel:
				window.dismiss();
				break;
			case R.id.album:
				// The album's selection comes back through onNewIntent, not onActivityResult.
				startActivity(new Intent(SendDynamic.this,
						PhotoActivity.class));
				break;
			case R.id.camera:
				cameraPhoto();
				break;
			case R.id.textView_send:
				// The dialog is shown before send runs, and send dismisses it on every outcome,
				// including a failed user-id parse.
				progressDialog.show();
				send(contentEdit.getText().toString());
				break;
			case R.id.edit_tip6:
				showPopwindow();
				break;
			default:
				break;
			}
		}
	};

	private TextWatcher MyTextWatcher = new TextWatcher() {
		private CharSequence temp;// 监听前的文本
		private int editStart;// 光标开始位置
		private int editEnd;// 光标结束位置

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Estimates characters as bytes divided by three with the platform default encoding
			// (UTF-8 on Android): "你好" is 6 bytes and shows 148, "abc" shows 149, and "ab" rounds
			// down and still shows 150.
			wordsLeft.setText(150 - (s.toString().getBytes().length / 3) + "");
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			temp = s;
		}

		@Override
		public void afterTextChanged(Editable s) {
			editStart = contentEdit.getSelectionStart();
			editEnd = contentEdit.getSelectionEnd();
			// 450 bytes matches 150 three-byte characters; once over, the text runs from one
			// character before the caret start to the selection end, the text is set again, and
			// the caret goes back to editStart.
			if (temp.toString().getBytes().length > 450) {
				Toast.makeText(SendDynamic.this, "你输入的字数已经超过了限制！",
						Toast.LENGTH_SHORT).show();
				s.delete(editStart - 1, editEnd);
				int tempSelection = editStart;
				contentEdit.setText(s);
				contentEdit.setSelection(tempSelection);
			}
		}
	};

	public void send(final String content) {
		try {
			SharedPreferences shared_userInfo;
			// user_json must hold resultData.id; the empty default makes new JSONObject throw,
			// which the outer catch handles by dismissing the dialog without sending anything.
			shared_userInfo = getSharedPreferences("userinfo", MODE_PRIVATE);
			// 获取userId
			String userJson = shared_userInfo.getString("user_json", "");
			JSONObject userObject = new JSONObject(userJson);
			final int uid = userObject.getJSONObject("resultData").getInt("id");
			// The network call runs off the UI thread, and every toast or finish is posted back
			// with runOnUiThread.
			new Thread() {
				@Override
				public void run() {
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost post = new HttpPost(PATH);
					MultipartEntity mpEntity = new MultipartEntity();
					JSONObject jsonObject = new JSONObject();
					try {
						jsonObject.put("id", uid);
						jsonObject.put("content", content);
						mpEntity.addPart("api_client", new StringBody(
								Data.api_client));
						mpEntity.addPart("api_target", new StringBody(
								Data.api_target));
						// The signature is the MD5 of the exact JSON text sent as api_input, with
						// Data.api_secret appended, so both parts must come from the same
						// jsonObject.toString() output.
						mpEntity.addPart("api_secret", new StringBody(MD5Util
								.MD5(jsonObject.toString() + Data.api_secret)));
						mpEntity.addPart("api_input", new StringBody(jsonObject
								.toString(), Charset.forName("utf-8")));
						if (imgList != null) {
							for (int i = 0; i < imgList.size(); i++) {
								// Rebuilds the file path as path_absolute + "/" + fileName, the
								// same split that onActivityResult stores for camera shots.
								String pathName = imgList.get(i)
										.getPath_absolute()
										+ "/"
										+ imgList.get(i).getFileName();
								File file = new File(pathName);
								ByteArrayOutputStream bos = new ByteArrayOutputStream();
								Bitmap bitmap = null;
								// Each photo is scaled through imageManager.ratio with 100 and 100
								// and re-encoded as JPEG at quality 100 whatever its source
								// format; every image goes under the repeated part name api_files,
								// named by the MD5 of its path plus ".jpg".
								bitmap = CrashApplication.imageManager.ratio(
										file.getPath(),
										100, 100);
								Log.i("file.getPath()", file.getPath());
								bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
								byte[] data = bos.toByteArray();
								Log.i("data", data.length + "");
								mpEntity.addPart("api_files", new ByteArrayBody(
										data, MD5Util.MD5(file.getPath()) + ".jpg"));
							}
						}
						post.setEntity(mpEntity);
						HttpResponse res = httpclient.execute(post);
						String result = EntityUtils.toString(res.getEntity(),
								"utf-8");
						JSONObject root = new JSONObject(result);
						// Both keys are required: if either is missing, getString throws
						// JSONException and the generic failure toast shows; only code "1" counts
						// as success.
						final String code = root.getString("code");
						final String errorMsg = root.getString("errorMsg");

						progressDialog.dismiss();
						if ("1".equals(code)) {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									// The flag is set before finishing so UserDynamic can tell
									// that a new post was published.
									UserDynamic.isRefresh = true;
									SendDynamic.this.finish();
								}
							});

						} else {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									Toast.makeText(SendDynamic.this, errorMsg,
											Toast.LENGTH_SHORT).show();
								}
							});

						}
					} catch (JSONException e) {
						e.printStackTrace();
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(SendDynamic.this, "result返回失败!",
										Toast.LENGTH_SHORT).show();
							}
						});
					} catch (UnsupportedEncodingException e) {
						// UnsupportedEncodingException and ClientProtocolException are subclasses
						// of IOException and are caught ahead of it, so they are only logged, with
						// no toast.
						e.printStackTrace();
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(SendDynamic.this, "result返回失败!",
										Toast.LENGTH_SHORT).show();
							}
						});
					} finally {
						// Runs on every outcome of the thread, so the dialog never stays up after
						// the request ends.
						progressDialog.dismiss();
					}
				}
			}.start();
		} catch (JSONException e1) {
			e1.printStackTrace();
			progressDialog.dismiss();
		}
	}

	/**
	 * Request code that onActivityResult checks to recognise the camera's result.
	 */
	private final static int CAMERA_INTENT_REQUEST = 1;
	private File cameraFile;

	private void cameraPhoto() {
		String sdCardPath = Environment.getExternalStorageDirectory()
				.getPath();
		// The file goes in the external storage root and is named from the current time using the
		// 12-hour "hh" field with a .png suffix; it is kept in cameraFile so onActivityResult
		// knows where the camera wrote.
		final String filePaths = sdCardPath + File.separator
				+ DateFormat.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CANADA_FRENCH)) + ".png";
		cameraFile = new File(filePaths);
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(SendDynamic.this, "SD卡不可用！", Toast.LENGTH_SHORT).show();
			return;
		} else {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

			// EXTRA_OUTPUT tells the camera app to write the full image to that file, which is why
			// the result's data intent is never read.
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(new File(cameraFile.getPath())));
			intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
			startActivityForResult(intent, CAMERA_INTENT_REQUEST);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled captures and other request codes are ignored, leaving imgList unchanged.
		if (resultCode == RESULT_OK && requestCode == CAMERA_INTENT_REQUEST) {
			recleaning.setVisibility(View.VISIBLE);
			recleaning.setText("重选");
			MyPhoto ph = new MyPhoto();
			ph.setFileName(cameraFile.getName());
			ph.setPath_absolute(cameraFile.getParentFile().getAbsolutePath());
			List<MyPhoto> list = new ArrayList<MyPhoto>();
			list.add(ph);
			imgList.addAll(list);
			imageGridView.setVisibility(View.VISIBLE);
			image.setVisibility(View.GONE);
			adapter = new SendPhotoAdapter(SendDynamic.this, imgList);
			imageGridView.setAdapter(adapter);
		}
	}

	public Bitmap loadBitmap(String imgpath) {

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		// With inJustDecodeBounds set, this pass only fills outWidth and outHeight and returns no
		// bitmap.
		BitmapFactory.decodeFile(imgpath, options);
		// 取窗口宽度
		int windowWidth = getWindowManager().getDefaultDisplay().getWidth();
		// Integer division: a 3000-pixel-wide image on a 1080-pixel screen gives 2, and any image
		// narrower than the screen gives 0, which becomes 1 so the image is decoded at full size.
		int ratio = options.outWidth / windowWidth;

		if (ratio <= 0)
			ratio = 1;

		options.inSampleSize = ratio;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(imgpath, options);
	}

	/**
	 * Same decode as loadBitmap(String), optionally rotated upright from the EXIF orientation tag.
	 */
	public Bitmap loadBitmap(String imgpath, boolean adjustOritation) {
		if (!adjustOritation) {
			return loadBitmap(imgpath);
		} else {
			Bitmap bm = loadBitmap(imgpath);
			// 下面的方法主要作用是把图片转一个角度，也可以放大缩小等

			int digree = 0;
			ExifInterface exif = null;
			try {
				exif = new ExifInterface(imgpath);
			} catch (IOException e) {
				e.printStackTrace();
				exif = null;
			}// 读取图片中相机方向信息
			if (exif != null) {
				int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_UNDEFINED);
				// Only the three pure rotations are handled; normal, undefined, flipped and
				// transposed values leave digree at 0 and the bitmap is returned as decoded.
				switch (ori) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					digree = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					digree = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					digree = 270;
					break;
				}
			}
			if (digree != 0) {
				// 旋转图片
				Matrix m = new Matrix();
				// Rotating by 90 or 270 swaps the output's width and height; the final true turns
				// on filtering during the transform.
				m.postRotate(digree);
				bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
						bm.getHeight(), m, true);

			}
			return bm;
		}
	}
}
