/*
 * Restyles the value field of a NumberPicker by catching that field as it is added.
 */
package com.galvevia.alarmclock.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

/**
 * A NumberPicker whose numbers are drawn larger and in the same grey as its dividers.
 */
public class MyNumberPicker extends NumberPicker {

    public MyNumberPicker(Context context) {
        super(context);
    }

    public MyNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyNumberPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        // NumberPicker adds its input EditText through addView while it builds itself, so this
        // override sees it. Only EditText children get the ARGB colour and the 20 sp size; other
        // children keep their style.
        if (child instanceof EditText) {
            ((EditText) child).setTextColor(0xff787884);
            ((EditText) child).setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        }
    }
}
