/*
 * On every global layout of the content view's first child, compares the window's visible bottom
 * with the root height. When the gap exceeds a quarter of the root, it sets the child's height to
 * the visible part; otherwise it sets it back to the full root height.
 */
package com.galvevia.alarmclock.tools;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * 弹出键盘，使页面布局自适应：全屏/透明状态栏时 adjustResize 不起作用（Android issue 5497），
 * 这里按窗口可见区域调整内容视图的高度。
 */
public class AndroidBug5497Workaround {

    /**
     * Needs the content frame to have a child already, as setContentView provides; the object
     * stays reachable through its layout listener.
     */
    public static void assistActivity(Activity activity) {
        new AndroidBug5497Workaround(activity);
    }

    private View mChildOfContent;
    private int usableHeightPrevious;
    private FrameLayout.LayoutParams frameLayoutParams;

    private AndroidBug5497Workaround(Activity activity) {
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        mChildOfContent = content.getChildAt(0);
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
        frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
    }

    private void possiblyResizeChildOfContent() {
        int usableHeightNow = computeUsableHeight();
        // usableHeightPrevious starts at 0, so the first layout always applies a height; later
        // layouts do nothing unless the visible bottom moved.
        if (usableHeightNow != usableHeightPrevious) {
            int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
            int heightDifference = usableHeightSansKeyboard - usableHeightNow;
            // A 2000 px root with a visible bottom of 1200 gives a gap of 800 > 500, so the child
            // gets 1200; a bottom of 1900 gives a gap of 100, so it gets the full 2000.
            if (heightDifference > (usableHeightSansKeyboard / 4)) {
                // 键盘弹出
                frameLayoutParams.height = usableHeightSansKeyboard - heightDifference;
            } else {
                // 键盘收起
                frameLayoutParams.height = usableHeightSansKeyboard;
            }
            mChildOfContent.requestLayout();
            usableHeightPrevious = usableHeightNow;
        }
    }

    private int computeUsableHeight() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        // Uses the bottom coordinate, not the frame height, so the strip above the visible frame
        // still counts as usable.
        return r.bottom;
    }
}
