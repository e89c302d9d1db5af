/*
 * Screen helpers: a keyboard watcher that infers soft keyboard changes from the window's visible
 * area on every global layout, plus readers for screen height and status bar height in pixels.
 */
package com.galvevia.alarmclock.tools.dynamicutils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * 屏幕与软键盘相关的工具
 */
public class UIHelper {

    public interface OnSoftKeyboardChangeListener {
        void onSoftKeyBoardChange(int softKeybardHeight, boolean visible);
    }

    /**
     * 监听软键盘的弹出/收起：比较窗口可见区域与屏幕高度，高度变化时回调
     */
    public static void observeSoftKeyboard(Activity activity, final OnSoftKeyboardChangeListener listener) {
        final View decorView = activity.getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Each registered listener keeps its own last height; -1 marks that no layout has been
            // seen yet.
            private int previousKeyboardHeight = -1;

            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();
                decorView.getWindowVisibleDisplayFrame(rect);
                int displayHeight = rect.bottom - rect.top;
                int height = decorView.getHeight();
                // This difference includes the status bar: height 1920 with 1776 visible gives
                // 144, with the keyboard closed (ratio 0.925), while 1000 visible gives 920,
                // reported as visible (ratio 0.52).
                int keyboardHeight = height - displayHeight;
                // 第一次布局只记录高度
                if (previousKeyboardHeight != -1 && previousKeyboardHeight != keyboardHeight) {
                    // 可见区域不到 80% 时认为键盘弹出（状态栏、导航栏远小于这个高度）
                    boolean visible = (double) displayHeight / height < 0.8;
                    listener.onSoftKeyBoardChange(keyboardHeight, visible);
                }
                // Stored after every layout, so repeated layouts at the same height trigger no
                // callback.
                previousKeyboardHeight = keyboardHeight;
            }
        });
    }

    public static int getScreenPixHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * @return 状态栏高度（像素）
     */
    public static int getStatusHeight(Context context) {
        // The platform's own dimen is looked up by name; an id of 0 means it was not found, and 0
        // is returned.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return context.getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }
}
