package com.galvevia.alarmclock.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.ImageView;

/**
 * ImageView whose picture is drawn with rounded corners of the given radius (px). A radius of at
 * least half the side makes it a circle.
 */
public class RoundCornerImageView extends ImageView {
    private float radius;
    private Path path = new Path();
    private RectF rect = new RectF();

    public RoundCornerImageView(Context context) {
        super(context);
    }

    public void setRadius(float radius) {
        this.radius = radius;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        rect.set(0, 0, getWidth(), getHeight());
        path.reset();
        path.addRoundRect(rect, radius, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(path);
        super.onDraw(canvas);
        canvas.restore();
    }
}
