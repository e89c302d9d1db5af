/*
 * Draws the bar as ProgressBar does, then writes the whole-number percentage centred over it,
 * using the paint set up at construction.
 */
package com.galvevia.alarmclock.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ProgressBar;

/**
 * 带百分比文字的进度条（图片下载进度）
 */
public class MyProgress extends ProgressBar {

	private Paint mPaint;

	public MyProgress(Context context) {
		super(context);
		initPaint();
	}

	public MyProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	private void initPaint() {
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setColor(Color.WHITE);
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	/**
	 * @param size 文字大小，单位sp
	 */
	public void setTextSize(int size) {
		mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size,
				getResources().getDisplayMetrics()));
		invalidate();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Integer maths rounds down: progress 37 of max 120 gives 3700 / 120 = 30, shown as "30%".
		// A max of 0 shows 0%.
		int percent = getMax() > 0 ? getProgress() * 100 / getMax() : 0;
		// Ascent is negative, so subtracting half of descent plus ascent moves the baseline down
		// until the glyphs sit centred vertically.
		float y = getHeight() / 2 - (mPaint.descent() + mPaint.ascent()) / 2;
		canvas.drawText(percent + "%", getWidth() / 2, y, mPaint);
	}
}
