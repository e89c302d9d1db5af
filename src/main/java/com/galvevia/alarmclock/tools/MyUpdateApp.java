/*
 * Checks for a newer app build and offers to open its download link. getPackageInfo stores the
 * installed version name and code; getAppInfo later compares that code with the latest info
 * fetched from UpdateService on a new thread. getPackageInfo should therefore run first, or the
 * stored code stays 0 and any published build looks newer. The result is posted through the given
 * Handler, where the progress text is cleared and then either a toast or the update dialog
 * appears. With showDialog false, only the update dialog can appear.
 */
package com.galvevia.alarmclock.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import appupdate.UpdateService;

/**
 * 检查更新：比较已安装的版本与更新服务给出的最新版本，有新版本时提示下载
 */
public class MyUpdateApp {
    private static final String TAG = "MyUpdateApp";

    private Context context;
    private Handler handler;
    /**
     * 显示检查进度，可为 null
     */
    private TextView progressText;
    /**
     * false 时静默检查：只在有新版本时提示
     */
    private boolean showDialog = true;

    public String currentVersion;
    /**
     * Only the numeric code is compared, never the name; it stays 0 until getPackageInfo succeeds.
     */
    private int currentVersionCode;

    public MyUpdateApp(Context context, Handler handler, TextView progressText) {
        this.context = context;
        this.handler = handler;
        this.progressText = progressText;
    }

    public void setShowDialog(boolean showDialog) {
        this.showDialog = showDialog;
    }

    /**
     * 读取已安装的版本
     */
    public void getPackageInfo() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            currentVersion = info.versionName;
            currentVersionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getPackageInfo", e);
        }
    }

    /**
     * 向更新服务查询最新版本（子线程），结果在主线程提示
     */
    public void getAppInfo() {
        if (progressText != null) progressText.setText("正在检查更新。。。");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The network query runs off the main thread; a null result is treated as a failed
                // check.
                final UpdateService.AppInfo latest = UpdateService.getLatestAppInfo(context);
                // All UI work is posted to handler, which must belong to the main thread for the
                // toasts and dialog to work.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (progressText != null) progressText.setText("");
                        if (latest == null) {
                            if (showDialog) Toast.makeText(context, "检查更新失败，请重试", Toast.LENGTH_SHORT).show();
                        } else if (latest.versionCode > currentVersionCode) {
                            showUpdateDialog(latest);
                        } else if (showDialog) {
                            Toast.makeText(context, "当前已是最新版本", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }

    private void showUpdateDialog(final UpdateService.AppInfo latest) {
        new AlertDialog.Builder(context)
                .setTitle("发现新版本：" + latest.versionName)
                .setMessage(latest.message)
                .setNegativeButton("以后再说", null)
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(latest.url));
                            // Required because context need not be an Activity, and starting an
                            // activity from another kind of context needs a new task.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        } catch (Exception e) {
                            Toast.makeText(context, "请先安装应用市场", Toast.LENGTH_SHORT).show();
                        }
                    }
                }).show();
    }
}
