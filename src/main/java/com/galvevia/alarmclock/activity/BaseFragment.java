/*
 * Base fragment that logs which concrete fragment is creating its view, then falls back to the
 * default Fragment view creation.
 */
package com.galvevia.alarmclock.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * 描述: 基础的Fragment类
 */
public abstract class BaseFragment extends Fragment {
    private final String TAG = BaseFragment.class.getSimpleName();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // getClass() gives the runtime subclass, so each fragment logs its own name even though
        // TAG is fixed to this base class.
        Log.i(TAG, this.getClass().getSimpleName());
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
