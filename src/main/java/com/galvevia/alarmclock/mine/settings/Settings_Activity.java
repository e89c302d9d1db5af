/*
 * Settings screen that shows the app version, the saved nickname and the size of a cache folder on
 * external storage. onCreate fills the labels from the package info and the "userinfo"
 * preferences, then calls queryCache. queryCache sums file sizes on a worker thread and posts the
 * result back to the UI thread. onClick dispatches by view id. Clearing the cache deletes the
 * folder's files and re-runs queryCache. Logging out stops RegisterSip, clears the preferences and
 * deletes the shared_prefs files, then polls until that directory is empty before opening
 * LoginActivity.
 */
package com.galvevia.alarmclock.mine.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.galvevia.alarmclock.LoginActivity;
import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.service.RegisterSip;

import java.io.File;

/**
 * 设置页面
 */
public class Settings_Activity extends Activity {
	private TextView currentCacheSize, checkUpdates; // 当前缓存大小控件，检查更新控件
	private Button exitCurrentAccount; // 当前用户退出
	private SharedPreferences sharedPreferences;// 共享首选项
	private SharedPreferences.Editor editor;
	/**
	 * Byte total built by queryCache; it is written on the worker thread and read in the posted UI
	 * runnable.
	 */
	private long clockCache;// 闹钟缓存
	private String currentVersion;// 当前版本号
	private ProgressDialog progressDialog;
	/**
	 * Created with the activity, so runnables posted to it run on that thread; the logout polling
	 * loop uses it.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		currentCacheSize = (TextView) findViewById(R.id.currentCacheSize);
		exitCurrentAccount = (Button) findViewById(R.id.exitCurrentAccount);
		checkUpdates = (TextView) findViewById(R.id.checkUpdates);
		// Same preferences file that supplies user_nickname and clientVersion and that logout
		// empties.
		sharedPreferences = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();

		// 获取版本号
		PackageManager pm = getPackageManager();
		PackageInfo pi;
		try {
			pi = pm.getPackageInfo(getPackageName(), 0);
			currentVersion = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		checkUpdates.setText("检查更新（当前版本：" + currentVersion + "）");
		// With no saved nickname the default "" leaves empty parentheses.
		exitCurrentAccount.setText("退出当前登录(" + sharedPreferences.getString("user_nickname", "") + ")");

		// 初始化控件
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在清除缓存。。。");
		// 获取当前缓存大小
		queryCache();
	}

	/**
	 * 查询缓存大小
	 */
	private void queryCache() {
		progressDialog.show();
		// Reset first so that a re-query after clearing the cache does not add to the old total.
		clockCache = 0;
		new Thread(new Runnable() {
			public void run() {
				// 获取当前缓存大小
				File fileDirectory = new File(Environment.getExternalStorageDirectory(), "yulinclock");
				if (fileDirectory != null && fileDirectory.exists() && fileDirectory.isDirectory()) {
					// Only direct children are summed; subfolders are not walked.
					for (File file : fileDirectory.listFiles()) {
						if (file.exists()) {
							clockCache += file.length();
						}
					}
				}
				// 在主线程显示当前缓存大小
				runOnUiThread(new Runnable() {
					public void run() {
						Log.i("clockCache", clockCache + "");
						// Example: 3,500,000 bytes is over 1,048,576, so integer division gives 3
						// and the label shows "3M". 500,000 bytes gives 488 and shows "488K".
						// Exactly 1,048,576 bytes is not greater, so it shows "1024K".
						if (clockCache > 1024 * 1024)// M
						{
							currentCacheSize.setText(((int) (clockCache / 1024 / 1024)) + "M");
						} else {
							currentCacheSize.setText(((int) (clockCache / 1024)) + "K");
						}
						progressDialog.cancel();
					}
				});
			}
		}).start();
	}

	/**
	 * 清除共享首选项
	 */
	private void cleanSharedPreference(Context context) {
		// Builds the app's preferences directory path from the package name.
		File fileDirectory = new File("/data/data/" + context.getPackageName() + "/shared_prefs");
		deleteFilesByDirectory(fileDirectory);
	}

	/**
	 * 删除目录下的文件，不包括目录本身
	 */
	private void deleteFilesByDirectory(File directory) {
		// Not recursive, and the directory itself is kept.
		if (directory != null && directory.exists() && directory.isDirectory()) {
			for (File item : directory.listFiles()) {
				item.delete();
			}
		}
	}

	/**
	 * 查询目录下的文件
	 */
	private boolean queryFilesByDirectory(Context context) {
		// Returns true at the first existing entry; the logout poll keeps waiting while this
		// holds.
		File directory = new File("/data/data/" + context.getPackageName() + "/shared_prefs");
		if (directory != null && directory.exists() && directory.isDirectory()) {
			for (File item : directory.listFiles()) {
				if (item.exists()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Dispatches on the clicked view's id; any id not listed falls through to default and is
	 * ignored.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.return_settings:// 返回“我”
			finish();
			// Called after finish so this exit uses the fade animations.
			this.overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
			break;
		case R.id.remindNewMessage:// 新消息通知
			startActivity(new Intent(this, RemindNewMessage_Activity.class));
			this.overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
			break;
		case R.id.setNewPassword:// 密码设置
			startActivity(new Intent(this, SetNewPassword_Activity.class));
			this.overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
			break;
		case R.id.cleanCache:// 清除缓存
			new AlertDialog.Builder(this).setTitle("清理缓存").setMessage("你确定要清理缓存吗？").setNegativeButton("返回", null)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							// 清除闹钟缓存
							final File fileDirectory = new File(Environment.getExternalStorageDirectory(),
									"yulinclock");
							// Files are deleted here on the UI thread, then the size is re-queried
							// so the label updates. The toast appears while that query is still
							// running.
							deleteFilesByDirectory(fileDirectory);
							queryCache();
							Toast.makeText(Settings_Activity.this, "成功清理缓存", Toast.LENGTH_SHORT).show();
						}
					}).show();
			break;
		case R.id.feedbackGrade:// 意见反馈与评分
			try {
				// If no app handles market URIs, startActivity throws and the catch shows a toast.
				Uri uri = Uri.parse("market://details?id=" + getPackageName());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(Settings_Activity.this, "请先安卓应用市场", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.checkUpdates:// 检查更新
			// 版本检测
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("版本检测");
			String message;
			// Null when no clientVersion was ever stored; equals then returns false and the
			// message reads "null".
			String clientVersion = sharedPreferences.getString("clientVersion", null);
			if (currentVersion.equals(clientVersion)) {
				message = "已是最新版本";
				builder.setNegativeButton("返回", null);
			} else {
				message = "发现新版本：" + clientVersion;
				builder.setNegativeButton("返回", null).setPositiveButton("升级",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
							}
						});
			}
			builder.setMessage(message);
			builder.show();
			break;
		case R.id.exitCurrentAccount:// 退出当前登录
			new AlertDialog.Builder(this).setIcon(R.drawable.dog01_small_logo).setTitle("再陪我玩会呗~~")
					.setMessage("你真的要退出吗？").setNegativeButton("返回", null)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							// 关闭服务RegisterSip.class
							Intent intent = new Intent(Settings_Activity.this, RegisterSip.class);
							// The service is stopped before the credentials and preference files
							// are removed.
							stopService(intent);
							// 清除本地账号密码
							editor.putString("user_account", null);
							editor.putString("user_password", null);
							// 删除文件前先清空内存中的首选项，旧值不会再被读到或写回
							editor.clear();
							// commit writes synchronously, so the emptied file is on disk before
							// the directory is cleared.
							editor.commit();
							// 清除共享首选项
							cleanSharedPreference(getApplicationContext());
							// 延迟检查清除共享首选项是否成功
							final ProgressDialog progressDialog = new ProgressDialog(Settings_Activity.this);
							progressDialog.setMessage("正在清除用户数据。。。");
							progressDialog.show();
							// The first check runs after 500 ms. While any file remains, the
							// runnable re-posts itself every 500 ms. Once the directory is empty
							// it cancels the dialog and moves to login.
							handler.postDelayed(new Runnable() {
								public void run() {
									Log.i("queryFilesByDirectory",
											queryFilesByDirectory(getApplicationContext()) + "");
									// The directory is scanned twice per tick, once for the log
									// line and once for this test.
									if (queryFilesByDirectory(getApplicationContext())) {
										handler.postDelayed(this, 500);
									} else {
										progressDialog.cancel();
										Intent intent = new Intent(Settings_Activity.this, LoginActivity.class);
										// If LoginActivity is already in the task, the activities
										// above it are removed.
										intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(intent);
										Settings_Activity.this.finish();
									}
								}
							}, 500);
						}
					}).show();
			break;

		default:
			break;
		}
	}
}
