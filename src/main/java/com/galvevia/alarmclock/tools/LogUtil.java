/*
 * Gates Android info-level logging behind one static switch that any caller may flip at run time.
 */
package com.galvevia.alarmclock.tools;

import android.util.Log;

/**
 * 日志开关：isDebug 为 false 时不打印
 */
public class LogUtil {
    public static boolean isDebug = true;

    public static void i(String tag, String msg) {
        if (isDebug) {
            Log.i(tag, msg);
        }
    }
}
