/*
 * Draws a countdown ring on a transparent SurfaceView: a white circle, a bitmap centred inside it,
 * a dot that orbits the ring and an arc that grows from the top. surfaceCreated works out the
 * centre and the pixel radius, then starts a render thread that runs run(). While isSustainedDraw
 * is set, that thread draws a frame about every sleepTime ms, and drawCircle advances the angles
 * until one full turn is done. It then rewinds the angles, notifies the callback and goes idle.
 * When idle, it redraws only while isChangeCenterBitmap is set. The volatile flags are shared
 * between callers such as startDraw and stopDraw and the render thread.
 */
package com.galvevia.alarmclock.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.galvevia.alarmclock.R;

public class MyCircleSurfaceView2 extends SurfaceView implements SurfaceHolder.Callback, Runnable {

    private Context context;
    /**
     * Identifies the one render thread that may keep looping; run() exits as soon as this no
     * longer refers to it.
     */
    private volatile Thread thread;
    private SurfaceHolder holder = null;
    /**
     * Canvas locked for the current frame; drawCircle and drawCenterBitmap draw into it, so they
     * only work between lockCanvas and unlockCanvasAndPost in run().
     */
    private Canvas canvas;
    private int canvasColor;
    /**
     * Degrees of the orbiting dot, starting at startAngle.
     */
    private float ballAngle;
    private Paint pPaint;
    /**
     * Degrees of arc drawn from startAngle; going past 360 ends a countdown.
     */
    private float sweepAngle;
    private int ox;
    private int oy;
    /**
     * Ring centre in pixels, half the view's width and height, set in surfaceCreated.
     */
    private int px;
    private int py;
    /**
     * Ring radius in pixels, radius times dp: 40 dp at 3 px per dp gives 120 px.
     */
    private int defaultRadius;
    /**
     * Radius in dp, read only in surfaceCreated, so a new value applies from the next surface.
     */
    private int radius = 40;
    private float startAngle = 270;
    /**
     * Seconds one full turn of the ring should take.
     */
    private float duration = 20;

    private int startBitmap = R.drawable.audiorecord_mic;
    private int stopBitmap = R.drawable.audiorecord_mic_press;
    private int bitmap_int;

    private Bitmap bitmap;
    private Bitmap defaultBitmap;
    private volatile boolean isChangeCenterBitmap = true;     //为true时重新加载并绘制中心图片
    private volatile boolean isSustainedDraw = false;      //是否不断的绘制

    private String TAG = "MyCircleSurfaceView";

    private int centerBitmap_margin = 10;
    /**
     * Loop condition for run(); surfaceDestroyed clears it and reset sets it again.
     */
    private volatile boolean isStart = true;
    private CompleteTimeCallBcak completeTimeCallBcak;
    private boolean isGetBitmap = false;   //是否使用外部设置的Bitmap
    private float dp;
    private boolean isDrawSmallCircle = true;
    /**
     * Parsed with Color.parseColor on every frame, so it must be a string that method accepts.
     */
    private String smallCircleColor = "#F4D770";
    private boolean isDrawArc = true;
    private String arcColor = "#F4D770";

    public boolean isDrawArc() {
        return isDrawArc;
    }

    public void setDrawArc(boolean drawArc) {
        isDrawArc = drawArc;
    }

    public String getArcColor() {
        return arcColor;
    }

    public void setArcColor(String arcColor) {
        this.arcColor = arcColor;
    }

    public String getSmallCircleColor() {
        return smallCircleColor;
    }

    public void setSmallCircleColor(String smallCircleColor) {
        this.smallCircleColor = smallCircleColor;
    }

    public boolean isDrawSmallCircle() {
        return isDrawSmallCircle;
    }

    public void setDrawSmallCircle(boolean drawSmallCircle) {
        isDrawSmallCircle = drawSmallCircle;
    }

    public boolean isChangeCenterBitmap() {
        return isChangeCenterBitmap;
    }

    /**
     * Setting true makes the render thread draw once while idle and, unless isGetBitmap is set,
     * decode the resource image again.
     */
    public void setChangeCenterBitmap(boolean changeCenterBitmap) {
        isChangeCenterBitmap = changeCenterBitmap;
    }

    public boolean isSustainedDraw() {
        return isSustainedDraw;
    }

    public void setSustainedDraw(boolean sustainedDraw) {
        isSustainedDraw = sustainedDraw;
    }

    public boolean isGetBitmap() {
        return isGetBitmap;
    }

    /**
     * When true, drawCenterBitmap keeps the bitmap given to setBitmap, which must be non-null
     * before the first frame.
     */
    public void setGetBitmap(boolean getBitmap) {
        isGetBitmap = getBitmap;
    }

    public int getCenterBitmap_margin() {
        return centerBitmap_margin;
    }

    public void setCenterBitmap_margin(int centerBitmap_margin) {
        this.centerBitmap_margin = centerBitmap_margin;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Without setGetBitmap(true), the next reload in drawCenterBitmap replaces this bitmap.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public MyCircleSurfaceView2(Context context, AttributeSet attr) {
        super(context, attr);

        init(context);
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public String getTAG() {
        return TAG;
    }

    public void setTAG(String TAG) {
        this.TAG = TAG;
    }

    public int getStartBitmap() {
        return startBitmap;
    }

    public void setStartBitmap(int startBitmap) {
        this.startBitmap = startBitmap;
    }

    public int getStopBitmap() {
        return stopBitmap;
    }

    public void setStopBitmap(int stopBitmap) {
        this.stopBitmap = stopBitmap;
    }

    public float getDuration() {
        return duration;
    }

    /**
     * The step per frame is 360 / (duration * 10) degrees: the default 20 s gives 1.8 degrees a
     * frame, or 200 frames per turn.
     */
    public void setDuration(float duration) {
        this.duration = duration;
    }

    public void init(Context context) {
        Log.i(TAG, "init: --------");
        holder = this.getHolder();
        holder.addCallback(this);

        this.context = context;
        // Skipped in the layout editor, which cannot place the surface above the window.
        if (!isInEditMode()) {
            this.setZOrderOnTop(true);    // 置顶
        }
        this.getHolder().setFormat(PixelFormat.TRANSLUCENT); //背景透明

        canvasColor = Color.BLACK;

        pPaint = new Paint();
        pPaint.setAntiAlias(true);

        pPaint.setStrokeWidth(4);
        // 设置空心
        pPaint.setStyle(Paint.Style.STROKE);
        pPaint.setColor(Color.YELLOW);


        ballAngle = startAngle;
        sweepAngle = 0;

        // Uses the system display metrics, not the context's resources.
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // Pixels per dp, fraction kept: 480 dpi gives 3, 240 dpi gives 1.5 and 120 dpi gives 0.75.
        dp = metrics.densityDpi / 160f;
        Log.i(TAG, "surfaceCreated: dp:" + dp);
    }


    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // After an earlier surface was destroyed, isStart is false; reset restores it and rewinds
        // the angles, so the countdown starts again from the top.
        if (!isStart) {
            reset();
        }

        defaultRadius = (int) (radius * dp);
        Log.i(TAG, "surfaceCreated: this.getWidth():" + this.getWidth() + "\nthis.getHeight():" + this.getHeight());
        ox = this.getWidth() / 2;
        oy = this.getHeight() / 2;
        // Assigning the new thread before starting it makes any older thread that is still looping
        // see the mismatch and stop.
        thread = new Thread(this);
        // Forces one frame so the centre image appears on the new surface.
        isChangeCenterBitmap = true;

        px = this.getWidth() / 2;
        py = this.getHeight() / 2;

        thread.start();

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i(TAG, "surfaceDestroyed: ");
        isStart = false;
        // Clearing the thread also fails the identity check in run().
        thread = null;
    }

    long correctSleepTime;
    /**
     * Target frame interval in ms; drawCircle's step also uses it, so a turn still takes about
     * duration seconds whatever its value.
     */
    long sleepTime = 100;

    @Override
    public void run() {
        // reset() may set isStart again from another thread, so a thread also ends once a newer
        // surface, or none, owns the view.
        while (isStart && thread == Thread.currentThread()) {
            // Running mode draws every pass and sleeps to keep the frame pace.
            if (isSustainedDraw) {
                canvas = holder.lockCanvas();
                // lockCanvas gives null when the surface cannot be drawn; the frame is skipped and
                // the loop tries again without sleeping.
                if (canvas != null) {
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    drawCenterBitmap();
                    drawCircle();
                    holder.unlockCanvasAndPost(canvas);
                    // Adds the nominal interval, not the measured one; zhengshu counts whole
                    // seconds for the log, so at 1000 ms it logs 1 and moves on to 2.
                    calculateTime += sleepTime;
                    if ((calculateTime / 1000) == zhengshu) {
                        Log.i(TAG, "run: calculateTime:" + zhengshu);
                        zhengshu++;
                    }

                    try {
                        // 根据两帧的实际间隔修正休眠时间,保持帧间隔接近 sleepTime
                        lastTime = currentTime;
                        currentTime = System.currentTimeMillis();
                        // The first frame has no earlier timestamp to correct against.
                        if (lastTime == 0) {
                            correctSleepTime = sleepTime;
                        } else {
                            // A late frame shortens the next sleep: with a 100 ms target, a
                            // previous sleep of 100 and a measured gap of 110, the next sleep is
                            // 100 - (110 - 100) = 90.
                            if (currentTime - lastTime >= sleepTime && currentTime - lastTime < sleepTime * 2) {
                                correctSleepTime = sleepTime - ((currentTime - lastTime) - correctSleepTime);
                            } else if (currentTime - lastTime > sleepTime * 2) {
                                // Over 200 ms behind, the next frame is drawn without sleeping; a
                                // gap of exactly 200 ms matches no branch and keeps the previous
                                // value.
                                correctSleepTime = 0;
                            } else if (currentTime - lastTime < sleepTime) {
                                // An early frame lengthens the next sleep: a gap of 90 after a 100
                                // ms sleep gives 100 - (90 - 100) = 110.
                                correctSleepTime = sleepTime - ((currentTime - lastTime) - correctSleepTime);
                            }
                        }
                        if (correctSleepTime > 0) {
                            Thread.sleep(correctSleepTime);
                        } else {
                            // A zero or negative correction skips the sleep entirely.
                            Log.i(TAG, "run: correctSleepTime:" + correctSleepTime);
                        }

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } else if (isChangeCenterBitmap) {
                // Idle mode draws one frame when asked; drawCenterBitmap clears the flag, and
                // drawCircle still moves the angles one step in that frame.
                canvas = holder.lockCanvas();
                if (canvas != null) {
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    drawCenterBitmap();
                    drawCircle();
                    holder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }

    long currentTime;
    long lastTime;
    long calculateTime;
    private int zhengshu = 1;

    /**
     * Draws the ring, dot and arc, then advances both angles by one step and ends the countdown
     * once the arc passes a full turn.
     */
    public void drawCircle() {
        // 设置画笔颜色
        pPaint.setColor(Color.WHITE);
        // 设置空心
        pPaint.setStyle(Paint.Style.STROKE);
        // 画圆
        canvas.drawCircle(px, py, defaultRadius, pPaint);

        if (isDrawSmallCircle) {
            pPaint.setColor(Color.parseColor(smallCircleColor));
            pPaint.setStyle(Paint.Style.FILL);
            // ballAngle is in degrees, and y grows downward, so 270 puts the dot at the top of the ring.
            float ballx = (float) (px + defaultRadius * Math.cos(ballAngle * Math.PI / 180));
            float bally = (float) (py + defaultRadius * Math.sin(ballAngle * Math.PI / 180));
            // The dot has a radius of 4 dp.
            canvas.drawCircle(ballx, bally, 4 * dp, pPaint);
        }

        if (isDrawArc) {
            pPaint.setStyle(Paint.Style.STROKE);
            pPaint.setColor(Color.parseColor(arcColor));
            // The square bounding the ring, so the arc lies exactly on the white circle.
            RectF rect = new RectF(px - defaultRadius, py - defaultRadius, px + defaultRadius, py + defaultRadius);
            // Android measures these angles clockwise, so the arc grows clockwise from the top.
            canvas.drawArc(rect, startAngle, sweepAngle, false, pPaint);
        }

        // With sleepTime 100 the step is 360 / (duration * 10); duration must be non-zero.
        float speed = 360 / (duration * (1000 / sleepTime));
        ballAngle += speed;
        if (ballAngle > 360) {
            // Wraps to 0, not to the excess over 360.
            ballAngle = 0;
        }

        sweepAngle += speed;
        if (sweepAngle > 360) {
            // Rewinds both angles and sets isStart, so the loop keeps running.
            reset();

            if (completeTimeCallBcak != null) {
                // Runs on the render thread, not the UI thread.
                completeTimeCallBcak.stop();
            }

            // Returns to idle, and the set flag makes the next pass draw the start image over the
            // rewound ring.
            isSustainedDraw = false;
            isChangeCenterBitmap = true;
        }

    }

    /**
     * 画中心的图片
     */
    private void drawCenterBitmap() {
        // Half-side of the image square: 120 px minus 10 dp at 3 px per dp gives 90, a 180 px
        // square.
        int area = (int) (defaultRadius - centerBitmap_margin * dp);
        RectF imgerect = new RectF(px - area, py - area, px + area, py + area);
        // Decodes only when the flag is set, not on every frame.
        if (isChangeCenterBitmap) {
            if (!isGetBitmap) {
                // Shows stopBitmap while the countdown runs and startBitmap when idle.
                if (isSustainedDraw) {
                    bitmap_int = stopBitmap;
                } else {
                    bitmap_int = startBitmap;
                }
                defaultBitmap = BitmapFactory.decodeResource(this.getResources(), bitmap_int);
                bitmap = defaultBitmap;
            }

            isChangeCenterBitmap = false;
        }
        // A null source rect scales the whole bitmap into the square.
        canvas.drawBitmap(bitmap, null, imgerect, pPaint);
    }

    public interface CompleteTimeCallBcak {
        void stop();
    }

    /**
     * Keeps one callback; a later call replaces the earlier one.
     */
    public void completeTime(CompleteTimeCallBcak completeTimeCallBcak) {
        this.completeTimeCallBcak = completeTimeCallBcak;
    }

    /**
     * 开始绘制
     */
    public void startDraw() {
        // The render thread picks these up on its next pass; the angles are not rewound, so a
        // stopped countdown resumes where it was.
        isChangeCenterBitmap = true;
        isSustainedDraw = true;
    }

    /**
     * 停止绘制
     */
    public void stopDraw() {
        // Freezes the angles where they are and shows the start image again.
        isChangeCenterBitmap = true;
        isSustainedDraw = false;
    }


    /**
     * 重置圆弧角度
     */
    public void reset() {
        // Also sets isStart, letting a loop continue after surfaceDestroyed had cleared it.
        isStart = true;
        ballAngle = startAngle;
        sweepAngle = 0;
    }
}
