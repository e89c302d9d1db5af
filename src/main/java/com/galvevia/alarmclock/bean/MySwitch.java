/*
 * A TextView that acts as its own click listener: each click flips checked, shows the matching
 * label and then notifies the listener with the new value.
 */
package com.galvevia.alarmclock.bean;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * 两态开关：点击在“真”“假”两态之间切换并通知监听器，显示当前状态的文字。
 */
public class MySwitch extends TextView implements View.OnClickListener {
	/**
	 * Starts checked, so setTextTrue decides the first label shown; both labels are empty strings
	 * until set.
	 */
	private boolean checked = true;
	private String textTrue = "";
	private String textFalse = "";
	private OnCheckedChangeListener listener;

	public MySwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
	}

	public void setTextTrue(String text) {
		textTrue = text;
		// Re-renders so a label change takes effect immediately when that label belongs to the
		// current state.
		setText(checked ? textTrue : textFalse);
	}

	public void setTextFalse(String text) {
		textFalse = text;
		setText(checked ? textTrue : textFalse);
	}

	/** 只改变状态，不通知监听器 */
	public void changeChecked(boolean isChecked) {
		checked = isChecked;
		setText(checked ? textTrue : textFalse);
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		changeChecked(!checked);
		if (listener != null) {
			listener.onCheckedChanged(checked);
		}
	}

	public interface OnCheckedChangeListener {
		void onCheckedChanged(boolean isChecked);
	}
}
