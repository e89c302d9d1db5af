/*
 * Draws an animated recording screen on a SurfaceView from a background thread and turns presses
 * on the bottom mic button into play and stop callbacks. surfaceCreated fixes the animation centre
 * (ox, oy) and the button centre (px, py), then starts the thread. run repeats every sleepTime ms:
 * lock the canvas, draw the expanding ring, size the red circle's stroke from the recorder
 * amplitude, draw the seconds count and the progress arc, then post. onTouch runs on the UI thread
 * and sets pause and touchdow, which the render loop reads on its next frame. surfaceDestroyed
 * clears status and joins the thread before the surface is released.
 */
package com.galvevia.alarmclock.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.galvevia.alarmclock.R;

public class MyAudioRecordSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Runnable, View.OnTouchListener {
	//SurfaceView是一个实现了双缓冲机制的View，建议在子线程中刷新画面
	public volatile boolean status = true;
	private Canvas canvas;//声明一个画布

	private Paint rPaint;//声明一只画笔
	private int rColor;//环形颜色
	private int canvasColor;//画布颜色
	private int ox, oy;//中心点位置

	private int rMaxRadius = 220;//最大半径
	private int rMinRadius = 60;//最小半径
	private int rOffset = 10;//半径偏移量
	private int rWidth = 2;//圆环宽度
	private int rMaxAp = 100;//最大透明度
	private int rNowAp = 0;//当前透明度
	private int rNowRadius;

	private Paint cPaint;//声明画笔
	private int cColor;//圆形颜色
	private int cMaxWidth = 220;
	private int cRadius = 60;//圆半径
	/**
	 * Stroke width of the amplitude circle: getVideoWave sets it each frame, and drawCircle caps
	 * it at cMaxWidth and then zeroes it.
	 */
	private int cNowSide = 0;

	private Paint nPaint;//声明画笔
	/**
	 * num counts unpaused frames; every 10 of them, about one second at 100 ms per frame, second
	 * rises by one, up to 20.
	 */
	private int num = 0;
	private int second = 0;

	private boolean pause = true;
	private boolean reset = false;

	private Paint pPaint;//声明画笔
	private int px;
	private int py;
	private int pWidth;
	private int pHeight;
	private int pRadius;
	private float startAngle = 270;
	private float sweepAngle;//划过的角度
	private float ballAngle;//小球所在的角度
	/**
	 * Drawable id of the button image; it stays 0 until the first frame picks one.
	 */
	private int btimg = 0;

	/**
	 * When true, the user holds the button to record and releases it to stop; when false, each
	 * press toggles.
	 */
	private boolean longPress = true;
	private boolean touchdow = false;

	private SurfaceHolder holder = null;
	private Thread thread;//声明一个线程
	private MediaRecorder mRecorder;

	private int count;
	private final String TAG = "MyAudioRecordSurface";
	long a;
	long b;
	/**
	 * Only registers the callbacks and the touch listener; nothing is drawn until surfaceCreated
	 * starts the thread.
	 */
	public MyAudioRecordSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		holder = this.getHolder();
		holder.addCallback(this);
		this.context = context;
		setOnTouchListener(this);//设置监听事件
		init();
	}

	public void init(){
		canvasColor = Color.BLACK;

		rPaint = new Paint();
		rColor = Color.WHITE;
		rPaint.setAntiAlias(true);
		rPaint.setStyle(Paint.Style.STROKE);
		rNowAp = rMaxAp;
		rNowRadius = rMinRadius;

		cPaint = new Paint();//初始化画笔
		cPaint.setAntiAlias(true);//设置画笔为抗锯齿
		cColor = Color.rgb(0xf0,0x67,0x67);
		cPaint.setColor(cColor);//设置画笔颜色
		cPaint.setStrokeWidth(cNowSide);//线宽

		nPaint = new Paint();
		nPaint.setAntiAlias(true);
		nPaint.setColor(Color.WHITE);
		nPaint.setTextSize(80);
		nPaint.setTextAlign(Paint.Align.CENTER);

		pPaint = new Paint();
		pPaint.setAntiAlias(true);//设置画笔为抗锯齿
		pPaint.setStrokeWidth(4);//线宽
		pPaint.setStyle(Paint.Style.STROKE);//镂空
		pPaint.setColor(Color.YELLOW);//设置画笔颜色

		ballAngle = startAngle;//从原点开始画圆
		sweepAngle = 0;

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// 获得中心点位置
		ox = this.getWidth() / 2;
		// The animation centre sits 200 px above the middle of the view.
		oy = this.getHeight() / 2 - 200;

		// 启动一个新的线程
		thread = new Thread(this);
		status = true;
		// 屏幕的下部中央点
		px = this.getWidth() / 2;
		pRadius = 110;
		// The button centre sits pRadius plus 100 px above the bottom edge; for example, on a 1920
		// px tall view, py = 1920 - 110 - 100 = 1710.
		py = this.getHeight() - pRadius - 100;

		thread.start();//开启线程
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		//当surfaceView不可见或被销毁时，立即停止线程
		Log.i(TAG, "surfaceDestroyed: ");
		status = false;
		// The render thread must be gone before the surface is, and before a new surface starts
		// another one.
		try {
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		thread = null;
	}
	@Override
	public void run() {
		//核心代码只有以下几行
		while (status) {
			// A reset requested from another thread is applied here, between frames, so the
			// counters and angles change only on the render thread.
			if (reset) {
				num = 0;
				second = 0;
				ballAngle = startAngle;//从原点开始画圆
				sweepAngle = 0;
				reset = false;
			}
			canvas = holder.lockCanvas();//锁定整个画布，在内存要求比较高情况下，建议参数值不要为null，如果为null，即表示锁定整个画布。
			if(canvas!=null){
				//利用一个线程不停的循环绘制每个图形
				canvas.drawColor(canvasColor);

				drawRing();
				// Must run before drawCircle, which reads cNowSide and then zeroes it.
				getVideoWave();
				drawCircle();
				drawSecond();
				drawPrassbar();

				holder.unlockCanvasAndPost(canvas);//提交执行并解锁，才能保证画布的数据不被破坏。
			}else{
				// A null canvas means no surface to draw on, so the loop ends; continue goes
				// straight back to the status check and skips the sleep.
				this.status = false;
				continue;
			}
			try {
				Thread.sleep(sleepTime);//睡眠时间为100毫秒
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public void drawRing(){
		//绘制圆环
		//计算环形递增透明度---半径/距离----透明度/距离
		int aoffset = rOffset * rMaxAp/(rMaxRadius - rMinRadius);

		rPaint.setStrokeWidth(rWidth);//设置宽度
		rPaint.setColor(rColor);//设置画笔颜色
		rPaint.setAlpha(rNowAp);
		canvas.drawCircle(ox, oy, rNowRadius, rPaint); //绘制圆形
		rNowAp = rNowAp-aoffset<0 ? rMaxAp : rNowAp-aoffset;
		rNowRadius = (rNowRadius+rOffset)>rMaxRadius ? rMinRadius : rNowRadius+rOffset;

	}
	public void drawCircle(){
		//绘制圆形
		cPaint.setStyle(Paint.Style.FILL);//填充
		cPaint.setColor(cColor);//设置画笔颜色
		cPaint.setAlpha(255);
		canvas.drawCircle(ox, oy, cRadius, cPaint); //绘制圆形

		//根据音频大小绘制
		cPaint.setStyle(Paint.Style.STROKE);//空心
		cPaint.setAlpha(180);
		// A stroke straddles the circle's edge, so width w spreads it out to radius cRadius + w/2;
		// at the cap of 220 that reaches 170.
		cNowSide = cNowSide>cMaxWidth ? cMaxWidth : cNowSide;
		cPaint.setStrokeWidth(cNowSide);
		canvas.drawCircle(ox, oy, cRadius, cPaint); //绘制圆形
		cNowSide=0;
	}
	public void drawSecond(){
		//时间计数
		if (!pause) {
			// The check comes before num++, so second first steps on the 11th unpaused frame and
			// then every 10 frames after that.
			if (num == 10) {
				second = second + 1 < 20 ? second + 1 : 20;
				num = 0;
			}
			num++;
		}
		String secondText = second + "";
		canvas.drawText(secondText, ox + 2, oy + 15, nPaint);
	}
	public void drawPrassbar(){
		//绘制进度
		//绘制背景与按钮
		pPaint.setColor(Color.WHITE);//设置画笔颜色
		canvas.drawCircle(px, py, pRadius, pPaint); //绘制圆形

		RectF imgerect = new RectF(px - 75, py - 75, px + 75, py + 75);//绘制正方形框
		if (btimg == 0) {
			btimg = R.drawable.audiorecord_mic;
		} else {
			btimg = touchdow ? R.drawable.audiorecord_mic_press : R.drawable.audiorecord_mic;
		}
		// Decoded from resources on every frame and scaled into the 150x150 square around the
		// button centre.
		Bitmap img = BitmapFactory.decodeResource(this.getResources(), btimg);
		//第二个参数：如果通过Rect指定绘制bitmap的某一区域到画布中时，此参数用于指定bitmap中的被绘制区域。为null时表示绘制全部bitmap。
		//第三个参数：为指定绘制到画布的位置与大小，可以对bitmap进行放大、缩小。
		//第四个参数：Paint为空时会使用默认值
		canvas.drawBitmap(img, null, imgerect, pPaint);

		//绘制球  球的坐标
		pPaint.setColor(Color.rgb(0xf4, 0xd7, 0x70));
		pPaint.setStyle(Paint.Style.FILL);
		// Angles are in degrees and screen y grows downward, so 270 is the top: cos gives 0 and
		// sin gives -1, which puts the ball at (px, py - pRadius).
		float ballx = (float) (px + pRadius * Math.cos(ballAngle * Math.PI / 180));
		float bally = (float) (py + pRadius * Math.sin(ballAngle * Math.PI / 180));
		canvas.drawCircle(ballx, bally, 8, pPaint);

		//绘制扇形
		pPaint.setStyle(Paint.Style.STROKE);
		// At 1.8 degrees per frame, a full turn takes 200 frames, about 20 s at 100 ms per frame.
		if (!pause && second < 20) {
			//每帧增长1.8度
			ballAngle += 1.8;
			if (ballAngle > 360) {
				ballAngle = 0;
			}
			sweepAngle += 1.8;
			if (sweepAngle > 360) {
				sweepAngle = 0;
			}
		}
		RectF rect = new RectF(px - pRadius, py - pRadius, px + pRadius, py + pRadius);
		canvas.drawArc(rect, startAngle, sweepAngle, false, pPaint);
	}

	/**
	 * Pause between frames, in milliseconds, used by run.
	 */
	long sleepTime = 100, correctSleepTime;
	private Context context;


	//根据自定义格式将dp转换为px   即dip转像素px
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest value for positive input; for
		// example, 10 dp at density 2.75 gives 27.5 + 0.5, cast to 28.
		return (int) (dpValue * scale + 0.5f);//这里是个优化算法 避免出现硬性截断
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true for an accepted press makes the rest of the gesture, including its
		// ACTION_UP, come to this listener.
		boolean result = true;
		float xPos = event.getX();
		float yPos = event.getY();

		// Presses that start outside the 150x150 square around the button return false, so other
		// handlers receive them. A press that slides off the button still ends with its release.
		if (event.getAction() == MotionEvent.ACTION_DOWN
				&& (xPos < px - 75 || xPos > px + 75 || yPos < py - 75 || yPos > py + 75)) {
			return false;
		}

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				//按住
				if (longPress) {
					pause = false;
					touchdow = true;
				} else {
					touchdow = !touchdow;
					// In toggle mode, each press flips pause: play is reported when the view
					// becomes unpaused, stop when it pauses again; from 20 s on, the release
					// reports the stop.
					pause = !pause;
				}

				// With no callback set, presses still change pause and the button image but report
				// nothing.
				if (!pause && callback != null){
					callback.play();
				} else if (callback != null && second < 20) {
					callback.stop();
				}
				break;
			case MotionEvent.ACTION_UP:
				//抬起
				if (longPress || second >= 20){
					pause = true;
					touchdow = false;
					if (callback != null) {
						callback.stop();
					}
				}
				break;
		}
		return result;
	}

	public void getVideoWave(){
		if (mRecorder != null ) {
			// getMaxAmplitude returns the peak since the previous call, so each frame sees about
			// the last 100 ms. A peak of 1000 gives 40 * log10(1000) = 120 px; a peak of 0 or 1
			// gives 0; the maximum, 32767, gives about 180.
			double ratio = (double)mRecorder.getMaxAmplitude() / 1.0d;
			double db = 0;//分贝
			if (ratio > 1){
				db = (40 * Math.log10(ratio));
			}
			cNowSide = (int) db;
		}

	}

	public interface VideoCallBack {
		void stop();

		void play();
	}

	/**
	 * 录音回调
	 */
	private VideoCallBack callback;
	/**
	 * 录音开始
	 *
	 * @param callBack
	 */
	public void recordBegin(VideoCallBack callBack) {
		// Only stores the listener that presses report to; recordStop does the same.
		this.callback = callBack;


	}
	/**
	 * 录音结束
	 *
	 * @param callBack
	 */
	public void recordStop(VideoCallBack callBack) {

		this.callback = callBack;

	}

	public int getOx() {
		return ox;
	}

	public void setOx(int ox) {
		this.ox = ox;
	}

	public int getOy() {
		return oy;
	}

	public void setOy(int oy) {
		this.oy = oy;
	}



	public int getrMaxRadius() {
		return rMaxRadius;
	}

	public void setrMaxRadius(int rMaxRadius) {
		this.rMaxRadius = rMaxRadius;
	}

	public int getrMinRadius() {
		return rMinRadius;
	}

	public void setrMinRadius(int rMinRadius) {
		this.rMinRadius = rMinRadius;
	}

	public int getrColor() {
		return rColor;
	}

	public void setrColor(int rColor) {
		this.rColor = rColor;
	}

	public boolean isReset() {
		return reset;
	}

	/**
	 * Takes effect at the start of the next frame in run.
	 */
	public void setReset(boolean reset) {
		this.reset = reset;
	}

	public int getPx() {
		return px;
	}

	public void setPx(int px) {
		this.px = px;
	}

	public int getPy() {
		return py;
	}

	public void setPy(int py) {
		this.py = py;
	}

	public int getpWidth() {
		return pWidth;
	}

	public void setpWidth(int pWidth) {
		this.pWidth = pWidth;
	}

	public int getpHeight() {
		return pHeight;
	}

	public void setpHeight(int pHeight) {
		this.pHeight = pHeight;
	}

	public boolean isLongPress() {
		return longPress;
	}

	public void setLongPress(boolean longPress) {
		this.longPress = longPress;
	}

	public MediaRecorder getmRecorder() {
		return mRecorder;
	}

	/**
	 * While a recorder is set, getVideoWave polls its amplitude every frame; with null, the stroke
	 * stays 0.
	 */
	public void setmRecorder(MediaRecorder mRecorder) {
		this.mRecorder = mRecorder;
	}

}
