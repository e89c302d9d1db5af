/*
 * Settings screen. On creation it binds its views, reads the saved nickname from the "userinfo"
 * preferences, asks MyUpdateApp for the installed version and starts a background count of the
 * image cache folder. Clicks are routed through onClick by view id to navigation, cache clearing,
 * a store rating link, an update check or logout. The cache size is kept in the clockCache field:
 * a worker thread fills it, and a UI-thread callback formats it while progressDialog stays open
 * for the whole count. Logout wipes every preference key and, after a progress animation, returns
 * to Menu_Activity.
 */
package com.galvevia.alarmclock.activity.mine.settings;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.CircularProgressButton;
import com.galvevia.alarmclock.CrashApplication;
import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.BaseActivity;
import com.galvevia.alarmclock.activity.Menu_Activity;
import com.galvevia.alarmclock.tools.MyUpdateApp;

import java.io.File;

public class Settings_Activity extends BaseActivity {

    private final String TAG = "Settings_Activity";

    /**
     * Holds the "userinfo" preferences and a single editor opened on them in onCreate; logout
     * clears all keys through this editor.
     */
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    private TextView checkUpdates;
    private CircularProgressButton exitCurrentAccount;
    /**
     * Update helper that is given this activity, mHandler and the progress label; it supplies
     * currentVersion and performs the update check.
     */
    private MyUpdateApp myUpdateApp;
    private TextView checkUpdatesProgress;
    /**
     * Created on the thread that builds the activity, so runnables posted to it run on the UI
     * thread; it is used for the delayed jump after logout.
     */
    private Handler mHandler = new Handler();

    /**
     * Byte total of the cache folder: reset to 0 and summed on a worker thread, then read in the
     * runOnUiThread callback.
     */
    private long clockCache;
    private TextView currentCacheSize;
    private ProgressDialog progressDialog;

    private String url;
    private String latestVersion;
    private String message;


    protected int getContentView() {
        return R.layout.settings;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        currentCacheSize = (TextView) findViewById(R.id.currentCacheSize);
        checkUpdates = (TextView) findViewById(R.id.checkUpdates);
        checkUpdatesProgress = (TextView) findViewById(R.id.checkUpdatesProgress);
        exitCurrentAccount = (CircularProgressButton) findViewById(R.id.exitCurrentAccount);

        sharedPreferences = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

        myUpdateApp = new MyUpdateApp(Settings_Activity.this,
                mHandler, checkUpdatesProgress);
        // The version label below reads currentVersion only after getPackageInfo has run.
        myUpdateApp.getPackageInfo();

        checkUpdates.setText("检查更新（当前版本：" + myUpdateApp.currentVersion + "）");
        exitCurrentAccount.setIdleText("退出当前登录(" + sharedPreferences.getString("user_nickname", "") + ")");

        // Built before queryCache is called, because queryCache shows this dialog straight away.
        progressDialog = new ProgressDialog(Settings_Activity.this);
        progressDialog.setMessage("正在清除缓存。。。");

        //查询并展示缓存大小
        queryCache(CrashApplication.imageManager.getCacheFolder());


    }//end onCreate

    //统计缓存
    private void queryCache(final File directory) {
        progressDialog.show();
        // Reset so that a second count, such as the one after clearing, does not add to the
        // earlier total.
        clockCache = 0;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Only direct children are summed; a missing folder, or a path that is not a
                // directory, leaves the total at 0.
                if (directory != null && directory.exists() && directory.isDirectory()) {
                    for (File item : directory.listFiles()) {
                        if (item.exists()) {
                            clockCache = clockCache + item.length();
                        }
                    }
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.i("clockCache", "" + clockCache);

                        // Integer division truncates: 1,572,864 bytes gives 1M and 900 bytes gives
                        // 0K, while exactly 1,048,576 bytes falls to the else branch and shows
                        // 1024K.
                        if (clockCache > 1024 * 1024) {
                            currentCacheSize.setText((int) (clockCache / 1024 / 1024) + "M");
                        } else {
                            currentCacheSize.setText((int) (clockCache / 1024) + "K");
                        }
                        // The dialog is closed only after the text is set, so it stays visible for
                        // the whole count.
                        progressDialog.cancel();
                    }
                });
            }
        }).start();
    }

    /**
     * Builds the shared_prefs path from the package name and removes the files directly inside it.
     */
    private void cleanSharedPreference(Context context) {
        File sharedPreferenceFiles = new File("/data/data/" + context.getPackageName() + "/shared_prefs");
        deleteFilesByDirectory(sharedPreferenceFiles);
    }

    //清除文件夹中的所有文件
    private void deleteFilesByDirectory(File directory) {
        // Deletes only direct children of the folder; files inside subfolders are left in place.
        if (directory != null && directory.exists() && directory.isDirectory()) {
            for (File item : directory.listFiles()) {
                item.delete();
            }
        }
    }

    //查询文件夹中是否有文件存在
    private boolean queryFilesByDirectory(Context context) {
        // Returns true as soon as any direct child of the shared_prefs folder exists, and false
        // for an empty or absent folder.
        File directory = new File("/data/data/" + context.getPackageName() + "/shared_prefs");
        if (directory != null && directory.exists() && directory.isDirectory()) {
            for (File item : directory.listFiles()) {
                if (item.exists()) {
                    //存在
                    return true;
                }
            }
        }
        return false;
    }

    private void exitCurrentAccount() {
        new AlertDialog.Builder(Settings_Activity.this)
                .setIcon(R.drawable.ic_launcher)
                .setTitle("再陪我玩会呗~~")
                .setMessage("你真的要退出吗？")
                .setNegativeButton("返回", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Removes every key in "userinfo", including the nickname shown on the
                        // button; commit writes synchronously and returns whether it succeeded.
                        editor.clear();
                        boolean isClear = editor.commit();
                        Log.i(TAG, "onClick: isClear：" + isClear);
                        // From here the button animation decides when the screen is left.
                        simulateSuccessProgress(exitCurrentAccount);
                    }
                }).show();
    }

    private void simulateSuccessProgress(final CircularProgressButton button) {
        // Drives the button progress from 1 to 100 over 1500 ms, easing in and out.
        ValueAnimator widthAnimation = ValueAnimator.ofInt(1, 100);
        widthAnimation.setDuration(1500);
        widthAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        widthAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                button.setProgress(value);
                // When the animation reaches 100, the menu opens 500 ms later so the finished
                // button state stays visible.
                if (value == 100) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            Intent intent = new Intent(Settings_Activity.this, Menu_Activity.class);
                            // CLEAR_TOP removes any activities above an existing Menu_Activity in
                            // the task, and finish removes this screen as well.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        }
                    }, 500);

                }
            }
        });
        widthAnimation.start();
    }

    /**
     * Picks the action from the clicked view's id; ids not listed here are ignored.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.return_settings:

                finish();
                overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
                break;
            case R.id.remindNewMessage:
                startActivity(new Intent(this, RemindNewMessage_Activity.class));
                overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
                break;
            case R.id.setNewPassword:
                startActivity(new Intent(this, SetNewPassword_Activity.class));
                overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
                break;
            case R.id.cleanCache:    //缓存

                new AlertDialog.Builder(Settings_Activity.this)
                        .setTitle("清理缓存")
                        .setMessage("你确定要清理缓存吗？")
                        .setNegativeButton("返回", null)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Deletion runs on the UI thread and queryCache then recounts in
                                // the background, so the toast appears before that recount
                                // finishes.
                                deleteFilesByDirectory(CrashApplication.imageManager.getCacheFolder());
                                //更新缓存大小
                                queryCache(CrashApplication.imageManager.getCacheFolder());
                                Toast.makeText(Settings_Activity.this, "成功清理缓存", Toast.LENGTH_SHORT).show();
                            }
                        }).show();
                break;
            case R.id.feedbackGrade:
                try {
                    // Opens this app's page through the market scheme; if no app can handle it,
                    // startActivity throws and the catch shows a toast instead.
                    Uri uri = Uri.parse("market://details?id=" + getPackageName());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(this, "请先安卓应用市场", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.checkUpdates:  //版本更新
                // The check itself is done by MyUpdateApp, which holds this screen's handler and
                // progress label.
                myUpdateApp.getAppInfo();
                break;
            case R.id.exitCurrentAccount:
                exitCurrentAccount();
                break;
        }
    }
}
