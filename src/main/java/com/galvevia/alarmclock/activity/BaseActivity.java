package com.galvevia.alarmclock.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * 所有界面的基类：onCreate 时设置 getContentView() 给出的布局。
 * 返回 0 的界面在 super.onCreate 之后自己调用 setContentView。
 */
public abstract class BaseActivity extends FragmentActivity {

    /**
     * @return 布局资源 id，0 表示由子类自己设置布局
     */
    protected abstract int getContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int layout = getContentView();
        if (layout != 0) {
            setContentView(layout);
        }
    }
}
