/*
 * Turns touch events into a Matrix applied to the image. The first touch copies the fitted matrix
 * as a baseline and switches to MATRIX scale type. Pinching scales around the midpoint of the two
 * fingers, one finger pans only while scale exceeds 1, and any state at or below 1 restores the
 * baseline.
 */
package com.galvevia.alarmclock.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * 相册大图：双指缩放，放大后单指拖动；缩回原大小时回到初始位置。
 * 放大或双指操作时不让外层（ViewPager）拦截触摸。
 */
public class DragImageView extends ImageView {
	private final Matrix fitMatrix = new Matrix();
	private final Matrix matrix = new Matrix();
	private final PointF last = new PointF();
	private float lastDistance;
	/**
	 * Total zoom relative to the fitted image; 1 means unzoomed.
	 */
	private float scale = 1f;

	public DragImageView(Context context) {
		super(context);
	}

	public DragImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Only the first touch captures the fit; after that the scale type is already MATRIX.
			if (getScaleType() != ScaleType.MATRIX) {
				fitMatrix.set(getImageMatrix());
				matrix.set(fitMatrix);
				setScaleType(ScaleType.MATRIX);
				setImageMatrix(matrix);
			}
			last.set(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			lastDistance = distance(event);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Keeps tracking the finger that stays: if pointer 0 lifts, panning continues from
			// pointer 1 without a jump.
			int stay = event.getActionIndex() == 0 ? 1 : 0;
			last.set(event.getX(stay), event.getY(stay));
			// With 0, the next two-finger move only records a distance instead of scaling.
			lastDistance = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() > 1) {
				float d = distance(event);
				if (lastDistance > 0) {
					// The floor 1/scale keeps total zoom from dropping below 1: at scale 2, a
					// pinch ratio of 0.3 is raised to 0.5, giving exactly 1.
					float factor = Math.max(d / lastDistance, 1f / scale);
					scale *= factor;
					matrix.postScale(factor, factor, (event.getX(0) + event.getX(1)) / 2,
							(event.getY(0) + event.getY(1)) / 2);
				}
				lastDistance = d;
			} else if (scale > 1f) {
				matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
				last.set(event.getX(), event.getY());
			}
			if (scale <= 1f) {
				scale = 1f;
				matrix.set(fitMatrix);
			}
			setImageMatrix(matrix);
			break;
		default:
			break;
		}
		// The parent may intercept only at fit size with one finger down, so page swipes still
		// reach it then.
		getParent().requestDisallowInterceptTouchEvent(scale > 1f || event.getPointerCount() > 1);
		return true;
	}

	private float distance(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
}
