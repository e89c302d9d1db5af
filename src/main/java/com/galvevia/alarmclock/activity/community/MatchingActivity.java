/*
 * Sends a match request for a media item and shows the matched user, while a progress bar fills
 * over a fixed time. A timer Runnable advances the bar on the main-thread handler, and the server
 * response is handled on the same handler. So state, finishState and progressBarPosition are only
 * touched from one thread. Whichever of the two finishes last puts the result texts on screen. The
 * finish button either closes the screen or sends the request again, depending on its label.
 */
package com.galvevia.alarmclock.activity.community;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galvevia.alarmclock.CrashApplication;
import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.BaseActivity;
import com.galvevia.alarmclock.bean.Data;
import com.galvevia.alarmclock.tools.MyHttpClient;
import com.galvevia.alarmclock.tools.dynamicutils.LocalHostInfo;
import com.galvevia.alarmclock.tools.securityutils.MD5Util;
import com.galvevia.alarmclock.view.CircleImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class MatchingActivity extends BaseActivity {

    private final String TAG = MatchingActivity.class.getSimpleName();

    private CircleImageView headPortrait_Matching;
    /**
     * 40 steps of 50 ms each, so the bar fills in about 2 seconds.
     */
    private int progressBarMax = 40;
    /**
     * 0 both before the timer starts and after it finishes; the response handler relies on this to
     * tell that the timer has ended.
     */
    private int progressBarPosition;
    private TextView state_Matching;
    private String finishState;
    private TextView name_Matching;
    private TextView region_Matching;
    private Button finish_Matching;
    private ProgressBar progressBar_Matching;
    /**
     * Default result text, shown when the timer ends before any response has arrived.
     */
    private String state = "网络异常";

    private Handler mHandler = new Handler();
    private Runnable timer = new Runnable() {
        public void run() {
            // state and finishState are read when the run ends. A response arriving later sets
            // them itself.
            if (progressBarPosition < progressBarMax) {
                progressBarPosition++;
                progressBar_Matching.setProgress(progressBarPosition);
                // Reposts itself every 50 ms: after 40 ticks the position reaches 40, and the next
                // tick takes the else branch.
                mHandler.postDelayed(this, 50);
            } else {
                // Reset to 0 so a later response and a retry both see the timer as finished.
                progressBarPosition = 0;
                progressBar_Matching.setProgress(progressBarMax);
                state_Matching.setText(state);
                finish_Matching.setText(finishState);
            }
        }
    };

    @Override
    protected int getContentView() {
        return R.layout.activity_matching;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialize();
        // mid defaults to 0 when the extra is missing, which callByMedia treats as invalid.
        mid = getIntent().getIntExtra("mid", 0);
        remark = getIntent().getStringExtra("remark");
        callByMedia();
    }

    private int mid;
    private String remark;

    private void callByMedia() {
        // Invalid input only shows a data-error toast; no timer or request starts, so the bar
        // stays empty.
        if (mid <= 0 || remark == null) {
            Toast.makeText(getBaseContext(), "数据异常", Toast.LENGTH_SHORT).show();
        } else {
            // The timer starts before the request so the bar moves while the network call blocks
            // the worker thread.
            mHandler.post(timer);
            state_Matching.setText("正在匹配中。。。");
            CrashApplication.imageManager.threadPool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject mJsonObject = new JSONObject();
                        mJsonObject.put("sender", LocalHostInfo.INSTANCE.getHostId());
                        mJsonObject.put("mid", mid);
                        mJsonObject.put("remark", remark);
                        String result = MyHttpClient.getInstance().mHttpPost(Data.serverIP + "/wake/dynamic/callByMedia", TAG, mJsonObject);
                        Log.i(TAG, "onClick: result:" + result);
                        final JSONObject mJsonObjectResult = new JSONObject(result);
                        // Posted to mHandler so the views update on the main thread, in the same
                        // queue as the timer.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Code 1 fills in the photo, nickname and region and sets the
                                    // success texts; any other code sets the failure texts and
                                    // toasts errorMsg.
                                    if (mJsonObjectResult.getInt("code") == 1) {
                                        JSONObject mJsonObjectResultData = mJsonObjectResult.getJSONObject("resultData");
                                        mJsonObjectResultData.getInt("alarmId");
                                        mJsonObjectResultData.getInt("recordid");
                                        // Cache name built from uid and URL hash: uid 58 gives
                                        // "friend58--" followed by the MD5 of the image URL.
                                        String imageName = "friend" + mJsonObjectResultData.getInt("uid") + "--" + MD5Util.MD5(mJsonObjectResultData.getString("headimage"));
                                        CrashApplication.imageManager.loadBigBitmap(imageName, headPortrait_Matching, mJsonObjectResultData.getString("headimage"), 70, 70);
                                        name_Matching.setText(mJsonObjectResultData.getString("nickname"));
                                        region_Matching.setText(mJsonObjectResultData.getString("region"));
                                        state = "匹配成功";
                                        finishState = "完成";
                                    } else {
                                        state = "匹配失败";
                                        finishState = "重试";
                                        Toast.makeText(getBaseContext(), mJsonObjectResult.getString("errorMsg"), Toast.LENGTH_SHORT).show();
                                    }
                                    // The timer was posted before the request, so position 0 here
                                    // means its run has already ended and shown the old texts.
                                    if (progressBarPosition == 0) {
                                        state_Matching.setText(state);
                                        finish_Matching.setText(finishState);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        }
    }

    private void initialize() {
        headPortrait_Matching = (CircleImageView) findViewById(R.id.headPortrait_Matching);
        state_Matching = (TextView) findViewById(R.id.state_Matching);
        name_Matching = (TextView) findViewById(R.id.name_Matching);
        region_Matching = (TextView) findViewById(R.id.region_Matching);
        finish_Matching = (Button) findViewById(R.id.finish_Matching);
        progressBar_Matching = (ProgressBar) findViewById(R.id.progressBar_Matching);
        progressBar_Matching.setMax(progressBarMax);
    }


    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.return_Matching:
                finish();
                break;
            case R.id.finish_Matching:
                // The success label closes the screen. Any other label shows a sending text and
                // repeats the request, which restarts the timer from 0.
                if (finish_Matching.getText().toString().trim().contains("完成")) {
                    finish();
                } else {
                    finish_Matching.setText("发送中");
                    callByMedia();
                }
                break;
            default:
                break;
        }
    }
}
