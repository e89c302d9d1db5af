/*
 * Runs a screen where the user writes a short text post, attaches pictures and uploads both in one
 * multipart POST. Pictures come from an album screen, which hands back a PhotoUtils through
 * onNewIntent, or from the camera through onActivityResult. Both sources append to imgList, which
 * the grid shows through a SendPhotoAdapter. Long-pressing a grid item wiggles the visible items
 * and reveals a delete icon for the pressed one. The send button reads the stored user id, builds
 * a signed request on a worker thread and returns to the UI thread to finish or show an error; two
 * loadBitmap helpers decode downscaled, optionally EXIF-rotated bitmaps.
 */
package com.galvevia.alarmclock.activity.interaction;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.galvevia.alarmclock.CrashApplication;
import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.BaseActivity;
import com.galvevia.alarmclock.adapter.SendPhotoAdapter;
import com.galvevia.alarmclock.bean.Data;
import com.galvevia.alarmclock.bean.MyPhoto;
import com.galvevia.alarmclock.bean.PhotoUtils;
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

public class SendDynamic extends BaseActivity{
		private ProgressDialog progressDialog;
		private EditText contentEdit;
		private TextView send,recleaning;
		private ImageView image,back;

		private GridView imageGridView;
		private List<MyPhoto> imgList;
		private SendPhotoAdapter adapter;
		/**
		 * Set by cameraPhoto just before the camera is launched and read back in onActivityResult,
		 * so a camera result depends on this having been assigned first.
		 */
		private File cameraFile;
		private PhotoUtils photos;
		/**
		 * Replaced by each showPopwindow call; onNewIntent dismisses it, relying on the album
		 * choice having been opened from this popup.
		 */
		private PopupWindow window;
		private  final static int CAMERA_INTENT_REQUEST = 1;
		private TextView wordsLeft;
		/**
		 * Built once per instance from Data.serverIP when the activity object is created.
		 */
		private String PATH=Data.serverIP+"/wake/dynamic/publishDynamic";
		@Override
		protected int getContentView() {
			return R.layout.send_dynamic;
		}
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Shown by the send button and dismissed by send, either in the worker's finally block
			// or when the user id cannot be read.
			progressDialog = new ProgressDialog(this);  
		    progressDialog.setMessage("发送中。。。");  
			initializeView();
			back.setOnClickListener(myListener);
			send.setOnClickListener(myListener);
			image.setOnClickListener(myListener);
		 }

		private void initializeView() {
			contentEdit=(EditText)findViewById(R.id.edit_tip5);
			wordsLeft = (TextView)findViewById(R.id.tip7);
			send = (TextView) findViewById(R.id.textView_send);
			recleaning = (TextView) findViewById(R.id.again);
			back = (ImageView) findViewById(R.id.iv_back);
			contentEdit.addTextChangedListener(MyTextWatcher);
			image = (ImageView)findViewById(R.id.edit_tip6);
			imageGridView = (GridView)findViewById(R.id.send_to_gridview);
			imgList = new ArrayList<MyPhoto>();
			// A new post starts with no album picks; those of an earlier post are not in imgList.
			PhotoActivity.imageStatus.clear();
			imageGridView.setOnItemLongClickListener(new OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						final int position, long id) {
					// Every attached child gets the wiggle, but only the pressed item's delete
					// icon is shown; false is returned, so the long click is not reported as
					// consumed.
					animateMoveAllItems();
						//显示该item的删除图标;
						final ImageView deleteIcon = (ImageView)view.findViewById(R.id.id_delete_image);
						deleteIcon.setVisibility(View.VISIBLE);
						//给其设置监听;
						deleteIcon.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								//指定需要删除图片的位置;
								// An album pick is unpicked too, so it no longer counts against the six.
								PhotoActivity.imageStatus.remove(imgList.get(position).getPath_absolute()+"/"+imgList.get(position).getFileName());
								// position is the one captured at long-press time, so the list is
								// indexed as it was then; the adapter is refreshed before the
								// wiggle stops and the icon is hidden.
								imgList.remove(position);
								adapter.notifyDataSetChanged();
								cancelAnimations();
								deleteIcon.setVisibility(View.GONE);
							}
						});
					return false;
				}
				
			});
			imageGridView.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
				}
			});
			// The reselect button drops every current pick, both the album marks and imgList, and
			// reopens the chooser popup.
			recleaning.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					PhotoActivity.imageStatus.clear();
					imgList.clear();
					showPopwindow();
				}
			});
			
		}
		private TextWatcher MyTextWatcher = new TextWatcher() {  
	        private CharSequence temp;  
	        private int editStart ;  
	        private int editEnd ;  
	        @Override  
	        public void onTextChanged(CharSequence s, int start, int before,int count) {  
	            // Remaining count is 150 minus the text's UTF-8 byte length divided by 3, using
	            // integer division. For example, 10 Chinese characters are 30 bytes, giving 140,
	            // while 10 ASCII letters are 10 bytes, 10/3 = 3, giving 147.
	            wordsLeft.setText((150-(s.toString().getBytes().length)/3)+"");  
	        }  
	        @Override  
	        public void beforeTextChanged(CharSequence s, int start, int count,  
	                int after) {  
	            // temp keeps the sequence passed here, and afterTextChanged measures its byte
	            // length.
	            temp = s;  
	        }  
	        @Override  
	        public void afterTextChanged(Editable s) {  
	            editStart = contentEdit.getSelectionStart();  
	            editEnd = contentEdit.getSelectionEnd();  
	            // Above 450 bytes, the equivalent of 150 three-byte characters, the character
	            // before the cursor is deleted (editStart-1 to editEnd). The text is then reset
	            // and the cursor put back at editStart.
	            if (temp.toString().getBytes().length>450) {  
	                Toast.makeText(SendDynamic.this, "你输入的字数已经超过了限制！", Toast.LENGTH_SHORT).show();  
	                s.delete(editStart-1, editEnd);  
	                int tempSelection = editStart;  
	                contentEdit.setText(s);  
	                contentEdit.setSelection(tempSelection);  
	            }  
	            
	        }  
	    };
		@Override
		protected void onNewIntent(Intent intent) {
			super.onNewIntent(intent);
			recleaning.setVisibility(View.VISIBLE);
			recleaning.setText("重选");
			// A pick arrives on this same instance as a serializable PhotoUtils under "image"; a
			// null extra leaves the list and grid unchanged.
			photos = (PhotoUtils) intent.getSerializableExtra("image");
			window.dismiss();
			if(photos!=null){
				// Picks are appended, not replaced, so they build up across rounds until reselect
				// clears them; a fresh adapter is bound over the same list each time.
				imgList.addAll(photos.getList());
				imageGridView.setVisibility(View.VISIBLE);
				adapter = new SendPhotoAdapter(SendDynamic.this, imgList);
				imageGridView.setAdapter(adapter);
			}
		}
		
		private void animateMoveAllItems() {
			// One Animation instance is shared by all children, so they rotate in step.
			final Animation rotationAnimation = createFastRotateAnimation();

			// Only attached children, per getChildCount, are animated, not the items scrolled out
			// of view.
			for (int x = 0; x < getItemViewCount(); x++) {
				final View item = imageGridView.getChildAt(x);
				item.startAnimation(rotationAnimation);
			}
		}
		private int getItemViewCount() {
			return imageGridView.getChildCount();
		}
		
		private void cancelAnimations() {

			for (int x = 0; x < getItemViewCount(); x++) {
				final View item = imageGridView.getChildAt(x);
				item.clearAnimation();
			}
		}
		
		private Animation createFastRotateAnimation() {
			// Swings between -0.8 and +0.8 degrees about the view's centre (0.5, 0.5 relative), 60
			// ms each way, reversing without end until clearAnimation is called.
			Animation rotate = new RotateAnimation(-0.8f, .8f,RotateAnimation.RELATIVE_TO_SELF, 0.5f,RotateAnimation.RELATIVE_TO_SELF, 0.5f);
			rotate.setRepeatMode(Animation.REVERSE);
			rotate.setRepeatCount(Animation.INFINITE);
			rotate.setDuration(60);
			rotate.setInterpolator(new AccelerateDecelerateInterpolator());
			return rotate;
		}
	//按钮点击事件
		OnClickListener myListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.iv_back://返回按钮
					SendDynamic.this.finish();
					break;
				// cancel, album and camera live in the popup and are wired in showPopwindow; back,
				// send and the add-picture button are wired in onCreate.
				case R.id.cancel://添加图片出现的弹窗的取消按钮
					window.dismiss();
					break;
				case R.id.album://添加图片出现的弹窗的添加相册按钮
					startActivity(new Intent(SendDynamic.this, PhotoActivity.class));
					break;
				case R.id.camera://添加图片出现的弹窗的添加相机按钮
					cameraPhoto();
					break;
				case R.id.textView_send://发送按钮
					progressDialog.show();
					send(contentEdit.getText().toString());
					break;
				case R.id.edit_tip6://添加图片按钮
					showPopwindow();
					break;
				}
			}
		};
		@Override
		protected void onPause() {
			super.onPause();
			// window stays null until showPopwindow has run at least once.
			if(window!=null)
			window.dismiss();
		}
		private void showPopwindow() {
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	        View contentView = inflater.inflate(R.layout.photograph, null);
	        // The popup is full width and wraps its content height; it is anchored at the bottom
	        // of R.id.main, and its buttons are wired only after it is shown.
	        window = new PopupWindow(contentView,LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT,true);
	       
	        window.setFocusable(true);
	        ColorDrawable dw = new ColorDrawable(0xFFFFFFFF);
	        //设置SelectPicPopupWindow弹出窗体的背景
	        window.setBackgroundDrawable(dw);
	      //设置SelectPicPopupWindow弹出窗体动画效果  
	        window.setAnimationStyle(R.style.mypopwindow_anim_style);    
	        
	        window.showAtLocation((View) findViewById(R.id.main), Gravity.BOTTOM, 0, 0);  

	        TextView album=(TextView)contentView.findViewById(R.id.album);
	        TextView camera=(TextView)contentView.findViewById(R.id.camera);
	        TextView cancel=(TextView)contentView.findViewById(R.id.cancel);
	        
	        album.setOnClickListener(myListener);
	        camera.setOnClickListener(myListener);
	        cancel.setOnClickListener(myListener);
		}
		/**
		 * POST请求，发布动态；
		 */
		public void send(final String content) {
			SharedPreferences sp = getSharedPreferences("userinfo",Context.MODE_PRIVATE); //私有数据
			try {
				// The user id is resultData.id of the JSON stored under user_json in the userinfo
				// prefs. If that is missing or malformed, the outer JSONException branch dismisses
				// the dialog and no request is made.
				JSONObject object = new JSONObject(sp.getString("user_json", ""));
				final int uid = object.getJSONObject("resultData").getInt("id");
				// 网络请求放在子线程中执行，避免阻塞主线程
				new Thread() {
					public void run() {
						HttpClient httpclient = new DefaultHttpClient();
						HttpPost post = new HttpPost(PATH);
						MultipartEntity mpEntity = new MultipartEntity(); // 文件传输
						JSONObject jsonObject = new JSONObject();
						try {
							jsonObject.put("id", uid);
							jsonObject.put("content", content);
							mpEntity.addPart("api_client",new StringBody(Data.api_client));
							mpEntity.addPart("api_target",new StringBody(Data.api_target));
							// api_secret is the MD5 of the exact api_input string followed by
							// Data.api_secret, so both parts must use the same
							// jsonObject.toString() output.
							mpEntity.addPart("api_secret", new StringBody(MD5Util.MD5(jsonObject.toString()+ Data.api_secret)));
							mpEntity.addPart("api_input", new StringBody(jsonObject.toString(), Charset.forName("utf-8")));
							if (imgList != null) {
								// Each picture is decoded through imageManager.ratio with 200 and
								// 200, recompressed as JPEG at quality 100 and added as one more
								// api_files part. Its part name is the MD5 of the file path plus
								// ".jpg", so the same path always yields the same name.
								for (int i = 0; i < imgList.size(); i++) {
									String pathName = imgList.get(i).getPath_absolute()+"/"+imgList.get(i).getFileName();
									File file = new File(pathName);
									ByteArrayOutputStream bos = new ByteArrayOutputStream();
									 Bitmap bitmap=CrashApplication.imageManager.ratio(file.getPath(),200,200);
									 Log.i("file.getPath()", file.getPath());
									 bitmap.compress(CompressFormat.JPEG, 100, bos);
									 byte[] data = bos.toByteArray();
									 Log.i("data", data.length+"");
									mpEntity.addPart("api_files", new ByteArrayBody(data,MD5Util.MD5(file.getPath())+".jpg"));
								}
							}
							post.setEntity(mpEntity);
							HttpResponse response = httpclient.execute(post);
							String result = EntityUtils.toString(response.getEntity(),"utf-8");//得到返回的结果
						    final JSONObject root = new JSONObject(result);
						    // The reply must carry both code and errorMsg; a missing field or
						    // non-JSON body throws JSONException and shows the failure toast. Only
						    // code "1" counts as success.
						    final String code = root.getString("code");
						    final String errorMsg = root.getString("errorMsg");
						    if("1".equals(code)){
						    	runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// UserDynamic.isRefresh is set before this screen closes.
										UserDynamic.isRefresh = true;
										SendDynamic.this.finish();
									}
						    	});
							}else{
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(SendDynamic.this, errorMsg, Toast.LENGTH_SHORT).show();
									}
						    	});
							}
						} catch (JSONException e) {
							e.printStackTrace();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(SendDynamic.this, "result返回失败!", Toast.LENGTH_SHORT).show();
								}
							});
						} catch (UnsupportedEncodingException e) {
							// Encoding and protocol errors are only logged, with no toast, though
							// the finally block still closes the dialog.
							e.printStackTrace();
						} catch (ClientProtocolException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(SendDynamic.this, "result返回失败!", Toast.LENGTH_SHORT).show();
								}
							});
						} finally {
							// Runs on every exit from the try, including after success has queued
							// finish.
							progressDialog.dismiss();
						}
					}
				}.start();
			} catch (JSONException e1) {
				e1.printStackTrace();
				progressDialog.dismiss();
			}
		}
		
		private void cameraPhoto(){
			// Photos go to DCIM/<package name>/camera on shared external storage, and the folder
			// is created on first use.
			File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator+ getPackageName() + File.separator+ "camera");
			 if (!folder.exists()) { 
				// 判断文件夹是否存在，没有就创建该文件夹
				 		folder.mkdirs();
			 }
			 // The name is a timestamp to the second (yyyyMMdd_HHmmss.png), so two shots taken in
			 // the same second map to the same file.
			 String filePaths = DateFormat.format("yyyyMMdd_HHmmss", Calendar.getInstance(Locale.CHINA)) + ".png";
			 cameraFile = new File(folder, filePaths);
			 // The File object is built before the storage check; when storage is not mounted,
			 // only a toast is shown and no camera is started.
			 if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
	            Toast.makeText(SendDynamic.this, "SD卡不可用！",Toast.LENGTH_SHORT).show();
	            else {
	            	Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	            	// EXTRA_OUTPUT makes the camera write the full image to cameraFile, so the
	            	// result handler reads the file rather than the returned intent.
	            	intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(new File(cameraFile.getPath())));
	            	intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY,1);
	            	startActivityForResult(intent,CAMERA_INTENT_REQUEST);
	             }
		}
		     
		@Override
		protected void onActivityResult(int requestCode, int resultCode,Intent data) {
			// Only a successful shot for CAMERA_INTENT_REQUEST adds the file, and
			// the add-picture button is then hidden.
			if(resultCode == RESULT_OK&&requestCode ==CAMERA_INTENT_REQUEST){
				recleaning.setVisibility(View.VISIBLE);
				recleaning.setText("重选");
					// The entry is split into parent directory and file name, matching the
					// path_absolute + "/" + fileName form that send and delete rebuild.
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
					return;
			}
		}
	 
	    /**
	     * The first decode only reads dimensions. The sample size is the image width divided by
	     * the screen width; for example, 3000 px on a 1080 px screen gives 2. An image narrower
	     * than the screen gives 0, which is raised to 1 so it is decoded at full size.
	     */
	    public Bitmap loadBitmap(String imgpath) {
	        BitmapFactory.Options opts = new BitmapFactory.Options();//获取缩略图显示到屏幕上
	        opts.inJustDecodeBounds = true;
	        Bitmap bmp = BitmapFactory.decodeFile(imgpath, opts);
	        int ratio = opts.outWidth/this.getWindowManager().getDefaultDisplay().getWidth();
	        if (ratio <= 0) {
	            ratio = 1;
	        }
	        opts.inSampleSize = ratio;
	        opts.inJustDecodeBounds = false;
	        bmp = BitmapFactory.decodeFile(imgpath, opts);
	        return bmp;
	    }
	    /**
	     * With adjustOritation true, the same downscaled bitmap is rotated to match the EXIF
	     * orientation. Only 90, 180 and 270 rotate; any other tag value, or an unreadable EXIF
	     * block, leaves the bitmap as decoded.
	     */
	    public Bitmap loadBitmap(String imgpath, boolean adjustOritation) {
	        if (!adjustOritation) {
	            return loadBitmap(imgpath);
	        }else {
	            Bitmap bm = loadBitmap(imgpath);
	            int digree = 0;
	            ExifInterface exif = null;
	            try {
	                exif = new ExifInterface(imgpath);
	            } catch (IOException e) {
	                e.printStackTrace();
	                exif = null;
	            }
	            if (exif != null) {
	                //读取图片中相机方向信息
	                int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
	                        ExifInterface.ORIENTATION_UNDEFINED);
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
	                m.postRotate(digree);
	                // createBitmap with the matrix returns a new rotated bitmap, and the true flag
	                // applies filtering while rotating.
	                bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),bm.getHeight(), m, true);
	            }
	            return bm;
	        }
	    }
}
