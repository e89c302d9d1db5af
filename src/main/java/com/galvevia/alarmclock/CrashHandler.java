/*
 * Installs one process-wide handler for uncaught exceptions. It logs the throwable, writes the
 * device model, the SDK level and the stack trace to a timestamped file under the app's files
 * directory, and then passes the exception to whichever handler was the default before. Call
 * getInstance and then init with a Context before any crash. If a crash comes before init, context
 * is null, and the exception that causes inside saveCrashInfo is caught and logged, so the earlier
 * handler still runs.
 */
package com.galvevia.alarmclock;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;

/**
 * 程序崩溃处理：记录崩溃信息并保存到文件，再交给系统默认的处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";
    private static CrashHandler instance;

    private Context context;
    private Thread.UncaughtExceptionHandler defaultHandler;

    private CrashHandler() {
    }

    public static synchronized CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context;
        // Skipping the capture when this object is already the default stops a second init call
        // from storing itself as defaultHandler, which would make uncaughtException call itself
        // without end.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        }
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e(TAG, "uncaughtException in " + thread.getName(), ex);
        saveCrashInfo(ex);
        // 系统默认的处理器结束程序；没有时（不在 Android 上）只结束这个线程
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    /**
     * 保存到 files/crash/crash-时间.log
     */
    private void saveCrashInfo(Throwable ex) {
        try {
            File folder = new File(context.getFilesDir(), "crash");
            // The result of mkdirs is ignored because it also returns false when the folder
            // already exists; a real failure shows up as an exception from FileWriter, which the
            // catch below handles.
            folder.mkdirs();
            // The timestamp goes down to the second, so two crashes within the same second write
            // to the same file name and the later one replaces the earlier.
            String name = "crash-" + new SimpleDateFormat("yyyyMMddHHmmss").format(System.currentTimeMillis()) + ".log";
            PrintWriter writer = new PrintWriter(new FileWriter(new File(folder, name)));
            writer.println("MODEL=" + Build.MODEL + " SDK_INT=" + Build.VERSION.SDK_INT);
            ex.printStackTrace(writer);
            writer.close();
        } catch (Exception e) {
            Log.e(TAG, "saveCrashInfo", e);
        }
    }
}
