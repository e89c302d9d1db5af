/*
 * Converts dp values to whole pixels using the display density.
 */
package com.galvevia.alarmclock.tools;

import android.content.Context;

/**
 * 屏幕尺寸换算
 */
public class ScreenUtil {

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to nearest: 3 dp at density 1.5 gives 4.5, which
        // becomes 5.
        return (int) (dpValue * scale + 0.5f);
    }
}
