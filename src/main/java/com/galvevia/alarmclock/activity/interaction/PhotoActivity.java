/*
 * Lets the user pick images from folders on the device. A background query collects each folder
 * that holds a MediaStore image, the folder with the most recently modified image is shown first
 * in a grid, and the folder label opens a dialog for switching folders. Selections live in the
 * static imageStatus list, which PhotoAdapter and SendDynamic share. onCreate copies it into
 * picked, so that OK sends back only the images added during this visit, and back restores that
 * copy.
 */
package com.galvevia.alarmclock.activity.interaction;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.BaseActivity;
import com.galvevia.alarmclock.adapter.OnAdapterScrollListener;
import com.galvevia.alarmclock.adapter.PhotoAdapter;
import com.galvevia.alarmclock.bean.MyPhoto;
import com.galvevia.alarmclock.bean.PhotoUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 相册选图：按文件夹显示本地图片，选中的图片（完整路径）放在imageStatus中，
 * 完成后把本次新选的图片以PhotoUtils（"image"）交回SendDynamic
 */
public class PhotoActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * 已选图片的完整路径，PhotoAdapter负责增删（最多6张），SendDynamic“重选”时清空
	 */
	public static List<String> imageStatus = new ArrayList<String>();

	private GridView mGridView;
	private TextView mChooseDir;
	private List<String> mDirPaths = new ArrayList<String>();
	/**
	 * 进入时已选的图片，这些已经交给过SendDynamic
	 */
	private List<String> picked;

	@Override
	protected int getContentView() {
		return R.layout.photo_activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This snapshot must be taken before any grid is shown, since PhotoAdapter changes
		// imageStatus as the user taps.
		picked = new ArrayList<String>(imageStatus);
		mGridView = (GridView) findViewById(R.id.photo_gridview);
		mChooseDir = (TextView) findViewById(R.id.choose_dir);
		findViewById(R.id.iv_back).setOnClickListener(this);
		findViewById(R.id.ok).setOnClickListener(this);
		mChooseDir.setOnClickListener(this);
		scanImages();
	}

	/**
	 * 从MediaStore取出所有图片所在的文件夹，最近的图片所在文件夹在前
	 */
	private void scanImages() {
		new Thread() {
			public void run() {
				final List<String> dirs = new ArrayList<String>();
				// The query runs on a worker thread so that a large media store does not block the
				// UI. Sorting by DATE_MODIFIED descending puts the folder of the newest image at
				// index 0.
				Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						new String[]{MediaStore.Images.Media.DATA}, null, null,
						MediaStore.Images.Media.DATE_MODIFIED + " DESC");
				if (cursor != null) {
					while (cursor.moveToNext()) {
						String path = cursor.getString(0);
						// Rows with a null path, and files whose path has no parent, are skipped
						// rather than added as folders.
						File parent = path == null ? null : new File(path).getParentFile();
						// contains is a linear check, so each folder is kept once, at the position
						// where it was first seen. For example, paths /a/1.jpg, /b/2.jpg and
						// /a/3.jpg give folders [/a, /b].
						if (parent != null && !dirs.contains(parent.getAbsolutePath())) {
							dirs.add(parent.getAbsolutePath());
						}
					}
					cursor.close();
				}
				// Views and mDirPaths are only touched on the UI thread, so the worker hands its
				// list over here instead of writing the field itself.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mDirPaths.addAll(dirs);
						if (dirs.size() > 0) {
							showDir(dirs.get(0));
						} else {
							mChooseDir.setText("没有图片");
						}
					}
				});
			}
		}.start();
	}

	private void showDir(String dirPath) {
		File dir = new File(dirPath);
		// The OnAdapterScrollListener instance is passed as the file-name filter, so it decides
		// which entries of the folder appear in the grid.
		String[] names = dir.list(new OnAdapterScrollListener());
		// list returns null when the folder can't be read or is not a directory, and that case
		// shows an empty grid.
		List<String> images = names == null ? new ArrayList<String>() : Arrays.asList(names);
		mGridView.setAdapter(new PhotoAdapter(this, images, dirPath));
		mChooseDir.setText(dir.getName() + " (" + images.size() + "张)");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_back:
				onBackPressed();
				break;
			case R.id.choose_dir:
				// Before the scan finishes, mDirPaths is empty and the dialog opens with no items.
				String[] dirNames = new String[mDirPaths.size()];
				for (int i = 0; i < dirNames.length; i++) {
					dirNames[i] = new File(mDirPaths.get(i)).getName();
				}
				new AlertDialog.Builder(this).setItems(dirNames, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showDir(mDirPaths.get(which));
					}
				}).show();
				break;
			case R.id.ok:
				List<MyPhoto> list = new ArrayList<MyPhoto>();
				// For example, if picked is [a, b] and imageStatus is [a, b, c], only c is sent,
				// because a and b already reached SendDynamic earlier.
				for (String path : imageStatus) {
					if (!picked.contains(path)) {
						File file = new File(path);
						MyPhoto photo = new MyPhoto();
						// MyPhoto stores the folder and the file name separately; path_absolute
						// receives the parent folder, not the full path.
						photo.setPath_absolute(file.getParent());
						photo.setFileName(file.getName());
						list.add(photo);
					}
				}
				PhotoUtils photos = new PhotoUtils();
				photos.setList(list);
				// SendDynamic已在栈中，由onNewIntent收到所选图片
				Intent intent = new Intent(this, SendDynamic.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("image", photos);
				startActivity(intent);
				finish();
				break;
		}
	}

	@Override
	public void onBackPressed() {
		// 未完成就返回：恢复进入时的选择
		imageStatus.clear();
		imageStatus.addAll(picked);
		super.onBackPressed();
	}
}
