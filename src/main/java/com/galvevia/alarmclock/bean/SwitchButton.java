/*
 * A two-state toggle drawn from a background bitmap and a sliding knob bitmap, with its size fixed
 * to the background. mSwitchOn holds the state. mDeltX is a short-lived drag offset that onDraw
 * uses to place the knob. A drag past half the travel, or a tap through onClick, flips the state
 * and notifies the OnChangeListener.
 */
package com.galvevia.alarmclock.bean;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.galvevia.alarmclock.R;

public class SwitchButton extends View implements View.OnClickListener {

	private float mCurrentX = 0.0f;
	private Bitmap mSwitchBottom;
	private Bitmap mSwitchFrame;
	private boolean mSwitchOn = true;
	private String mOnText = "开启";
	private String mOffText = "关闭";
	private Paint paint;
	private float textOnX = 0.0F, textOnY = 0.0F, textOffX = 0.0F, textOffY = 0.0F;
	private float mLastX = 0.0f;
	/**
	 * The knob's full travel: background width minus knob width.
	 */
	private int mMoveLength;
	private Rect mDest = null;
	private Rect mSrc = null;
	/**
	 * Drag offset in pixels, clamped to plus or minus mMoveLength and reset to 0 once a gesture
	 * settles.
	 */
	private int mDeltX = 0;
	private OnChangeListener mListener = null;
	/**
	 * Set when a drag heads toward the side the knob already sits on, so the following UP is
	 * swallowed instead of counting as a tap.
	 */
	private boolean mDragCancelled = false;

	public SwitchButton(Context context) {
		this(context, null);
	}

	public SwitchButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SwitchButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public void setText(String ontext, String offtext) {
		mOnText = ontext;
		mOffText = offtext;
		invalidate();

	}

	public void setXY(float onX, float onY, float offX, float offY) {
		textOnX = onX;
		textOnY = onY;
		textOffX = offX;
		textOffY = offY;
		invalidate();
	}

	public void init() {
		mSwitchBottom = BitmapFactory.decodeResource(getResources(), R.drawable.wiperswitchbackground);
		mSwitchFrame = BitmapFactory.decodeResource(getResources(), R.drawable.wiperswitchbutton);
		setOnClickListener(this);
		mMoveLength = mSwitchBottom.getWidth() - mSwitchFrame.getWidth();
		mDest = new Rect(0, 0, mSwitchBottom.getWidth(), mSwitchBottom.getHeight());
		mSrc = new Rect();

		// 画笔
		paint = new Paint();
		paint.setColor(Color.parseColor("#000000"));
		paint.setTextSize(25);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The measure specs are ignored; the view is always exactly the background bitmap's size.
		setMeasuredDimension(mSwitchBottom.getWidth(), mSwitchBottom.getHeight());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// mSrc is the knob's destination. With a 100 px background and a 40 px knob (travel 60),
		// on rests at 0..40, off rests at 60..100, and an on-state drag of +30 gives 30..70.
		if (mDeltX > 0 || (mDeltX == 0 && mSwitchOn)) {
			if (mSrc != null) {
				mSrc.set(mDeltX, 0, mDeltX + mSwitchFrame.getWidth(), mSwitchBottom.getHeight());
			}
		} else if (mDeltX < 0 || (mDeltX == 0 && !mSwitchOn)) {
			if (mSrc != null) {
				mSrc.set(mSwitchBottom.getWidth() + mDeltX - mSwitchFrame.getWidth(), 0, mSwitchBottom.getWidth() + mDeltX,
						mSwitchBottom.getHeight());
			}
		}
		// Text and bitmaps are drawn into an offscreen layer clipped to the background bounds,
		// then merged back by restoreToCount.
		int count = canvas.saveLayer(new RectF(mDest), null, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
				| Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
		canvas.drawBitmap(mSwitchBottom, 0, 0, null);
		canvas.drawBitmap(mSwitchFrame, null, mSrc, null);
		canvas.drawText(mOnText, textOnX, textOnY, paint);
		canvas.drawText(mOffText, textOffX, textOffY, paint);
		canvas.restoreToCount(count);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = true;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = event.getX();
			invalidate();
			result = super.onTouchEvent(event);
			break;
		case MotionEvent.ACTION_MOVE:
			mCurrentX = event.getX();

			mDeltX = (int) (mCurrentX - mLastX);
			// Dragging toward the current side is treated as a cancel and zeroes the offset.
			if (mSwitchOn && mDeltX < 0 || !mSwitchOn && mDeltX > 0) {
				mDragCancelled = true;
				mDeltX = 0;
			}

			if (Math.abs(mDeltX) > mMoveLength) {
				mDeltX = mDeltX > 0 ? mMoveLength : -mMoveLength;
			}

			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			// With a travel of 60, a release at 20 snaps back and a release at 40 flips. A tap (0,
			// not cancelled), or exactly 30, reaches super.onTouchEvent, where View's click
			// handling calls onClick.
			if (Math.abs(mDeltX) > 0 && Math.abs(mDeltX) < mMoveLength / 2) {
				mDeltX = 0;
				invalidate();
			} else if (Math.abs(mDeltX) > mMoveLength / 2 && Math.abs(mDeltX) <= mMoveLength) {
				mDeltX = mDeltX > 0 ? mMoveLength : -mMoveLength;
				mSwitchOn = !mSwitchOn;
				if (mListener != null) {
					mListener.onChange(this, mSwitchOn);
				}
				invalidate();
				mDeltX = 0;
			} else if (mDeltX == 0 && mDragCancelled) {
				mDeltX = 0;
				mDragCancelled = false;
			} else {
				result = super.onTouchEvent(event);
			}
			break;
		default:
			invalidate();
			result = super.onTouchEvent(event);
			break;
		}
		return result;
	}

	public void setOnChangeListener(OnChangeListener listener) {
		mListener = listener;
	}

	public interface OnChangeListener {
		public void onChange(SwitchButton sb, boolean state);
	}

	/**
	 * Flips the state without notifying the listener.
	 */
	public void switchPosition() {
		mSwitchOn = !mSwitchOn;
		invalidate();
		mDeltX = 0;
	}

	@Override
	public void onClick(View v) {
		// invalidate only schedules a draw, so onDraw runs after mDeltX is back to 0 and draws the
		// knob at the new state's rest position.
		mDeltX = mSwitchOn ? mMoveLength : -mMoveLength;
		mSwitchOn = !mSwitchOn;
		if (mListener != null) {
			mListener.onChange(this, mSwitchOn);
		}
		invalidate();
		mDeltX = 0;
	}

}
