/*
 * A fragment page that shows a spinning radar and, while the page is visible, fetches a list of
 * users with current alarms from the server every 25 seconds, building a tappable round head image
 * for each one. A second repeating task, headTicker, places one of those heads every 2 seconds at
 * the next angle on a circle around the radar and shows a running count, waiting while a fetch is
 * rebuilding the lists. Tapping a head, or the random-call button in a bottom popup, asks the
 * server for a call record and starts an audio call through RongCallKit. When the page resumes
 * after the call, the stored record id is sent back with the call's duration and status. Network
 * work runs on a shared thread pool, and results return to the UI through the Handler or
 * runOnUiThread.
 */
package com.galvevia.alarmclock.activity.community;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvevia.alarmclock.CrashApplication;
import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.BaseFragment;
import com.galvevia.alarmclock.activity.Menu_Activity;
import com.galvevia.alarmclock.bean.CommunityRadarResult;
import com.galvevia.alarmclock.bean.Data;
import com.galvevia.alarmclock.tools.MyHttpClient;
import com.galvevia.alarmclock.tools.dynamicutils.LocalHostInfo;
import com.galvevia.alarmclock.tools.securityutils.MD5Util;
import com.galvevia.alarmclock.view.CircleImageView;
import com.galvevia.alarmclock.view.RoundCornerImageView;

import io.rong.imkit.RongCallKit;
import io.rong.imkit.SingleCallActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the phone button and the guidance overlay, both wired up in
 * initialize.
 */
public class Community extends BaseFragment implements View.OnClickListener {
    private final String TAG = "Community";
    private View view;
    /**
     * animation is reused: it first holds the radar rotation, then each popup step loads a new
     * animation into it. animationAlpha is the one fade-in shared by every head.
     */
    private Animation animation, animationAlpha;
    private int user_id, user_sex;
    /**
     * Index into communityRadarResultList of the next head headTicker will place. Each fetch
     * resets it to 0, and it keeps climbing past the list size until the next fetch.
     */
    private int index = 0;
    /**
     * Side of each head in pixels, set to one seventh of the screen width during a fetch and also
     * used to centre heads on the circle.
     */
    private int headportraitWidth;
    /**
     * width is the screen width in pixels and the side of the square radar area. dp is densityDpi
     * / 160 with integer division, so 480 dpi gives 3 and 420 dpi gives 2.
     */
    private int dp, width;
    /**
     * Cumulative degrees for head placement. It is never reset, so each fetch's heads continue
     * around the circle from where the last ones stopped.
     */
    private int angle = 0;
    private SharedPreferences sharedPreferences;
    private RelativeLayout relativeLayout_Radar;
    /**
     * Count shown in calledNum. A fetch sets it to 1, and headTicker shows it and then increments
     * it, so the first head placed reads 1.
     */
    public int num;
    private TextView calledNum;
    private ImageView communityRadarPhone;
    private ImageView communityRadar, guidance_community;
    private RelativeLayout relativeLayoutAddHeadportrait;
    private Random mRandom;
    private Runnable refreshTask;
    /**
     * True while a fetch is clearing and refilling the lists on a worker thread, so headTicker
     * only re-checks every second. It starts true, so nothing is placed until the first successful
     * fetch finishes.
     */
    private boolean refreshing = true;
    /**
     * Set by initData so setUserVisibleHint does not build the page a second time.
     */
    private boolean isCreateView = false;
    private boolean isVisible = false;
    private ProgressDialog mProgressDialog;
    /**
     * Entry i is the head view for entry i of communityRadarResultList; headTicker reads both
     * lists with the same index.
     */
    List<ImageView> mCircleImageViewList = new ArrayList<ImageView>();
    private List<CommunityRadarResult> communityRadarResultList = new ArrayList<>();
    private CircleImageView communityRadarHeadportrait1,
            communityRadarHeadportrait2,
            communityRadarHeadportrait3,
            communityRadarHeadportrait4,
            communityRadarHeadportrait5,
            communityRadarHeadportrait6;
    /**
     * Bound to the looper of the thread that constructs the fragment. Refresh, ticker, popup steps
     * and error toasts are all posted here, so onDestroy can clear them in one call.
     */
    private Handler mHandler = new Handler();
    /**
     * Set on a worker thread by callUser or randomCallUser when the server returns a record. It is
     * cleared by updateCallRecord, so a non-null value means a call was started but not yet
     * reported.
     */
    private String recordId;//接听电话编号

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView: ");
        // The inflated view is kept in the field; setUserVisibleHint checks it to tell whether the
        // view exists yet.
        view = inflater.inflate(R.layout.communitys, container, false);
        Log.i(TAG, "onCreateView: 加载数据");
        initData();
        // Already the visible page: setUserVisibleHint ran before the view and the refresh task
        // existed, so polling starts here.
        if (isVisible) {
            mHandler.post(refreshTask);
            mHandler.post(headTicker);
        }
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            Log.i(TAG, "setUserVisibleHint: 看到了");
            isVisible = true;
            if (view != null && !isCreateView) {
                Log.i(TAG, "setUserVisibleHint: 加载数据");
                initData();
            }
            // refreshTask is null until initData has run. Once it exists, both the 25 s refresh and
            // the head ticker run only while the page is visible.
            if (refreshTask != null) {
                mHandler.post(refreshTask);
                mHandler.post(headTicker);
            }
        } else {
            Log.i(TAG, "setUserVisibleHint: 看不到");
            isVisible = false;
            if (refreshTask != null) {
                Log.i(TAG, "setUserVisibleHint: handler移除任务");
                // Removes only pending posts; a fetch already queued on the thread pool still
                // finishes and refills the lists.
                mHandler.removeCallbacks(refreshTask);
                mHandler.removeCallbacks(headTicker);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume: ");
        // Back from the call screen: report the call that was started.
        if (recordId != null) {
            updateCallRecord();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy: ");
        // Stops the refresh, the head ticker and any pending popup step with the page.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");
    }

    /**
     * Builds the views, reads the user id and sex that getAlarmNum sends, and creates the refresh
     * task. Polling itself starts from setUserVisibleHint, or from onCreateView when the page is
     * already visible.
     */
    private void initData() {
        isCreateView = true;
        initialize(view);
        // Used in displayHeadpotrait as a 10-unit margin scaled by density, e.g. 30 px at 480 dpi.
        dp = Resources.getSystem().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT;
        sharedPreferences = getActivity().getSharedPreferences("userinfo", Context.MODE_PRIVATE);
        // Both values default to 0 when the user info has never been saved.
        user_id = sharedPreferences.getInt("user_id", 0);
        user_sex = sharedPreferences.getInt("user_sex", 0);
        // Passed to mHttpPost only by callUser.
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage("正在加载。。。");

        refreshTask = new Runnable() {
            @Override
            public void run() {
                // The next run is scheduled first, so runs start 25 s apart. getAlarmNum only
                // queues work on the pool and returns at once, so the fetch time does not shift
                // the period.
                mHandler.postDelayed(this, 25000);
                getAlarmNum();
            }
        };
        // Covers the case where the random-call flag was set before this page was built.
        showRandomCall();
        Log.i(TAG, "initData: 数据加载完毕");
    }

    /**
     * Opens the call menu 1.5 s later if Menu_Activity.isRandomCall is set. Runs at start-up and
     * each time the Menu random-call button sets the flag.
     */
    public void showRandomCall() {
        //弹出视频通话、语音通话、立即通话
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The flag is cleared after the popup opens, so one request shows the menu once.
                if (Menu_Activity.isRandomCall) {
                    showPopwindow(getActivity());
                    Menu_Activity.isRandomCall = false;
                }
            }
        },1500);
    }

    private Runnable headTicker = new Runnable() {
        @Override
        public void run() {
            // While a fetch is rebuilding the lists, check again in 1 s instead of reading them.
            if (refreshing) {
                mHandler.postDelayed(this, 1000);
            } else {
                // Once index passes the list size, the ticker keeps running every 2 s but only
                // increments index until the next fetch resets it.
                if (index < communityRadarResultList.size()) {
                    // Cache name is "friend" + uid + "--" + MD5 of the head image URL, so a user
                    // who changes their image gets a new entry. The image is loaded into the
                    // matching view at 50 by 50.
                    String imageName = "friend" + communityRadarResultList.get(index).getUid()
                            + "--" + MD5Util.MD5(communityRadarResultList.get(index).getHeadimage());
                    CrashApplication.imageManager.loadBigBitmap(imageName,
                            mCircleImageViewList.get(index),
                            communityRadarResultList.get(index).getHeadimage(),
                            50,
                            50);
                    // Attaches the view to the radar layout at its circle position and fades it
                    // in.
                    displayHeadpotrait(mCircleImageViewList.get(index));
                    // Shows the count before incrementing: after a fetch, the first head shows "1"
                    // and num becomes 2.
                    calledNum.setText(num + "");
                    num++;
                }
                index++;
                mHandler.postDelayed(this, 2000);
            }
        }
    };

    //更新通话记录
    private void updateCallRecord() {
        // Runs once the call screen has closed, with the duration and status it left in
        // SingleCallActivity. The record is reported once.
        final String recordId = this.recordId;
        // The id is copied to a local and the field cleared on the main thread, so a later
        // onResume does not send it again; the worker uses the copy.
        this.recordId = null;
        CrashApplication.imageManager.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject_post = new JSONObject();
                    jsonObject_post.put("recordid", recordId);//通话记录id
                    // Duration and status are read from SingleCallActivity's static fields when
                    // the pool task runs, not when onResume fires.
                    jsonObject_post.put("duration", SingleCallActivity.duration);//通话时长
                    jsonObject_post.put("award", 0);//奖励
                    jsonObject_post.put("status", SingleCallActivity.status);
                    // A null result, e.g. a failed request, skips parsing and nothing else
                    // happens.
                    String result = MyHttpClient.getInstance().mHttpPost(Data.serverIP + "/wake/user/updateCallRecord", "Community", jsonObject_post);
                    if (result != null) {
                        JSONObject jsonObject_result = new JSONObject(result);
                        Log.i("jsonObject_result", jsonObject_result.toString());
                        String code = jsonObject_result.getString("code");
                        jsonObject_result.getString("errorMsg");
                        code.equals("1");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 从雷达中随机打电话
     */
    public void randomCallUser() {
        // The server picks the peer; only this user's id is sent.
        CrashApplication.imageManager.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject object = new JSONObject();
                try {
                    object.put("id", user_id);
                    String result = MyHttpClient.getInstance().mHttpPost(Data.serverIP + "/wake/im/randomCall", TAG, object);
                    if (result != null) {
                        JSONObject jsonObject = new JSONObject(result);
                        final String code = jsonObject.getString("code");
                        final String errorMsg = jsonObject.getString("errorMsg");
                        if ("1".equals(code)) {
                            JSONObject resultData = jsonObject.getJSONObject("resultData");
                            int peerId = resultData.getInt("uid");
                            resultData.getInt("alarmId");
                            final String recordid = resultData.getString("recordid");
                            final String nickname = resultData.getString("nickname");
                            final String headimage = resultData.getString("headimage");
                            // A peer id of 0 or less with code "1" starts no call, stores no
                            // record and shows no message.
                            if (peerId > 0) {
                                // Stored before the call starts, so the onResume after the call
                                // screen reports this record.
                                recordId = recordid;
                                RongCallKit.startSingleCall(getActivity(),
                                        ""+peerId,
                                        nickname,
                                        headimage,
                                        RongCallKit.CallMediaType.CALL_MEDIA_TYPE_AUDIO);
                                Log.i("peerId", peerId+"");
                                Log.i("nickname",nickname);
                            }
                        } else {
                            // The server's error text is shown through the Handler because this
                            // code runs on a pool thread.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 打电话
     **/
    private void callUser(final CommunityRadarResult mCommunityRadarResult) {
        // Unlike randomCallUser, the peer is chosen by the caller: the chosen user's id and alarm
        // id are sent, and the progress dialog is handed to the request.
        CrashApplication.imageManager.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject_post = new JSONObject();
                    jsonObject_post.put("uid", mCommunityRadarResult.getUid());//对方用户ID
                    jsonObject_post.put("alarmid", mCommunityRadarResult.getAid());//闹钟id
                    jsonObject_post.put("ownerId", LocalHostInfo.INSTANCE.getHostId());
                    jsonObject_post.put("clientid", "");
                    String result = MyHttpClient.getInstance().mHttpPost(Data.serverIP + "/wake/im/callUser", "Community", jsonObject_post, mProgressDialog);
                    if (result != null) {
                        JSONObject jsonObject_result = new JSONObject(result);
                        final String code = jsonObject_result.getString("code");
                        final String errorMsg = jsonObject_result.getString("errorMsg");
                        // Only code "1" starts the call; any other code shows errorMsg as a toast.
                        if (code.equals("1")) {
                            JSONObject jsonObject_resultData = jsonObject_result.getJSONObject("resultData");
                            // The record id is reported by updateCallRecord when the call screen
                            // has closed.
                            recordId = jsonObject_resultData.getString("recordid");
                            Log.i(TAG, "callUser uid: " + mCommunityRadarResult.getUid());
                            //调用单聊方法
                            RongCallKit.startSingleCall(getActivity(),
                                    mCommunityRadarResult.getUid(),
                                    mCommunityRadarResult.getNickname(),
                                    mCommunityRadarResult.getHeadimage(),
                                    RongCallKit.CallMediaType.CALL_MEDIA_TYPE_AUDIO);
                        } else {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 拉取群用户信息
     */
    private void getAlarmNum() {
        // Sends the user's id and sex, and on code "1" replaces both lists with the returned
        // userinfo array.
        CrashApplication.imageManager.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject root = new JSONObject();
                try {
                    root.put("id", user_id);
                    root.put("sex", user_sex);
                    String result = MyHttpClient.getInstance().mHttpPost(Data.serverIP + "/wake/alarm/getCurrentAlarmCount", "Community", root);
                    if (result != null) {
                        JSONObject jsonObject = new JSONObject(result);
                        final String code = jsonObject.getString("code");
                        final String errorMsg = jsonObject.getString("errorMsg");
                        new Message();
                        if ("1".equals(code)) {
                            JSONObject resultData = jsonObject.getJSONObject("resultData");
                            JSONArray mJsonArray = resultData.getJSONArray("userinfo");
                            // Blocks headTicker before the lists are cleared. Resetting index
                            // makes placement restart from the first returned user.
                            refreshing = true;
                            index = 0;
                            if (getActivity() != null) {
                                // Clearing the count and the placed heads must happen on the UI
                                // thread, so it is posted there, while the list clearing below
                                // runs here on the worker thread.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        calledNum.setText("0");
                                        relativeLayoutAddHeadportrait.removeAllViews();
                                    }
                                });
                            }
                            communityRadarResultList.clear();
                            mCircleImageViewList.clear();
                            num = 1;
                            // Each field is read with getString, so an entry missing a key throws
                            // JSONException and ends the loop. refreshing then stays true until a
                            // later fetch completes.
                            for (int i = 0; i < mJsonArray.length(); i++) {
                                JSONObject obj = mJsonArray.getJSONObject(i);
                                final CommunityRadarResult mCommunityRadarResult = new CommunityRadarResult();
                                mCommunityRadarResult.setAid(obj.getString("aid"));
                                mCommunityRadarResult.setUid(obj.getString("uid"));
                                mCommunityRadarResult.setHeadimage(obj.getString("headimage"));
                                mCommunityRadarResult.setNickname(obj.getString("nickname"));
                                communityRadarResultList.add(mCommunityRadarResult);
                                if (getActivity() != null) {
                                    // Each head is a rounded image width / 7 wide and high, e.g.
                                    // 154 px on a 1080 px screen, showing the default portrait
                                    // until headTicker loads the real image.
                                    RoundCornerImageView communityRadarHeadportrait = new RoundCornerImageView(getActivity());
                                    communityRadarHeadportrait.setRadius(80F);
                                    headportraitWidth = width / 7;
                                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(headportraitWidth, headportraitWidth);
                                    communityRadarHeadportrait.setLayoutParams(params);
                                    communityRadarHeadportrait.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                    communityRadarHeadportrait.setImageResource(R.drawable.rc_default_portrait);
                                    // Each click handler captures its own entry, so tapping a head
                                    // calls that user, but only after the login check passes.
                                    communityRadarHeadportrait.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (new Data().userlogin(getActivity())) {
                                                callUser(mCommunityRadarResult);
                                            }
                                        }
                                    });
                                    mCircleImageViewList.add(communityRadarHeadportrait);
                                }
                            }
                            // Lets headTicker start placing heads from index 0 on its next 1 s
                            // check.
                            refreshing = false;
                        } else {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (getActivity() != null) {
                                        Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 下方弹出框
     **/
    private void showPopwindow(final Context context) {
        // The popup holds three call buttons over a full-screen background and uses the Handler to
        // stagger their entry and exit animations.
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.community_middle, null);
        // Full-screen and focusable, so taps outside the buttons reach the background view instead
        // of the page behind.
        final PopupWindow window = new PopupWindow(view,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        window.setFocusable(true);
        window.setAnimationStyle(R.style.mypopwindow_anim_style);
        // Anchored to the phone button's window at the bottom with zero offsets.
        window.showAtLocation((View) this.view.findViewById(R.id.communityRadarPhone),
                Gravity.BOTTOM, 0, 0);
        RelativeLayout background = (RelativeLayout) view.findViewById(R.id.communityMiddle_background);
        final ImageView firstImageView = (ImageView) view.findViewById(R.id.communityMiddle_ImageView_immediatelyCall);
        final ImageView secondImageView = (ImageView) view.findViewById(R.id.communityMiddle_ImageView_audioCall);
        final ImageView thirdImageView = (ImageView) view.findViewById(R.id.communityMiddle_ImageView_videoCall);
        // Buttons enter bottom-up: the third at once, the second at 300 ms and the first at 700
        // ms, the later two also being made visible.
        animation = AnimationUtils.loadAnimation(context, R.anim.menu_set01_enter);
        thirdImageView.startAnimation(animation);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                animation = AnimationUtils.loadAnimation(context, R.anim.menu_set01_enter);
                secondImageView.startAnimation(animation);
                secondImageView.setVisibility(View.VISIBLE);
            }
        }, 300);

        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                animation = AnimationUtils.loadAnimation(context, R.anim.menu_set01_enter);
                firstImageView.startAnimation(animation);
                firstImageView.setVisibility(View.VISIBLE);
            }
        }, 700);

        // The first button dismisses the popup and starts a server-chosen call.
        firstImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                window.dismiss();
                randomCallUser();
            }
        });

        secondImageView.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View v) {
                window.dismiss();
                // Opens the record list with status 1 and a fade transition.
                Intent intent = new Intent(getActivity(), RecordListActivity.class);
                intent.putExtra("status", 1);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
            }
        });
        // Unlike the other two buttons, this one opens the record list with type 2.
        thirdImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                window.dismiss();
                Intent intent = new Intent(getActivity(), RecordListActivity.class);
                intent.putExtra("status", 1);
                intent.putExtra("type", 2);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
            }
        });

        // Tapping the background hides the buttons in reverse order, first at 0 ms, second at 200
        // ms and third at 400 ms, then dismisses the popup at 800 ms so the last animation can
        // play.
        background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animation = AnimationUtils.loadAnimation(getActivity(), R.anim.pophidden_anim);
                firstImageView.startAnimation(animation);
                firstImageView.setVisibility(View.INVISIBLE);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        animation = AnimationUtils.loadAnimation(getActivity(), R.anim.pophidden_anim);
                        secondImageView.startAnimation(animation);
                        secondImageView.setVisibility(View.INVISIBLE);
                    }
                }, 200);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        animation = AnimationUtils.loadAnimation(getActivity(), R.anim.pophidden_anim);
                        thirdImageView.startAnimation(animation);
                        thirdImageView.setVisibility(View.INVISIBLE);
                    }
                }, 400);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        window.dismiss();
                    }
                }, 800);
            }
        });

        window.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.communityRadarPhone:
                // The popup opens only when the login check returns true.
                if (new Data().userlogin(getActivity())) {
                    showPopwindow(getActivity());
                }
                break;
            case R.id.guidance_community:
                SharedPreferences sp = getActivity().getSharedPreferences("enter", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                // Marks the guide as seen; initialize reads this flag and hides the overlay on
                // later visits.
                editor.putBoolean("isFirstGuidanceCommunity", true);
                editor.commit();
                guidance_community.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Places one head on a circle centred in the square radar area. Example with width 1080, dp 3
     * and headportraitWidth 154: radius = 270 + 30 = 300 and the centre offset = 540 - 77 - 30 =
     * 433. With 6 heads the step is 60 degrees, so the first head gets angle 60, x = 433 +
     * 300·cos60 = 583 and y = 433 + 300·sin60 ≈ 693.
     */
    private void displayHeadpotrait(ImageView headportrait) {
        int radius = (width / 2 / 2) + dp * 10;
        // The angle is advanced before use, and the step uses integer division: 7 heads give 51
        // degrees each. The list is never empty here because headTicker calls this only when index
        // < size.
        angle += 360 / mCircleImageViewList.size();
        int Central_coordinates = width / 2 - headportraitWidth / 2 - dp * 10;
        float x = (float) (Central_coordinates + radius * Math.cos(angle * Math.PI / 180));
        float y = (float) (Central_coordinates + radius * Math.sin(angle * Math.PI / 180));
        // x and y set the head's top-left corner inside relativeLayoutAddHeadportrait; subtracting
        // half the head width centres it on the circle point.
        headportrait.setX(x);
        headportrait.setY(y);
        relativeLayoutAddHeadportrait.addView(headportrait);
        headportrait.startAnimation(animationAlpha);
    }

    private void initialize(View view) {
        WindowManager mWindowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        // Screen width and height in pixels are read from the default display; only the width is
        // used after logging.
        mWindowManager.getDefaultDisplay().getSize(size);
        width = size.x;
        int height = size.y;
        Log.i(TAG, "initialize: width:" + width + "\theight:" + height);

        mRandom = new Random();
        mRandom.nextInt(width);

        // The status bar filler view is hidden on those versions.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {//4.3及以下
            LinearLayout StatusBarColor = (LinearLayout) view.findViewById(R.id.status_bar_color);
            StatusBarColor.setVisibility(View.GONE);
        }

        relativeLayout_Radar = (RelativeLayout) view.findViewById(R.id.relativeLayout_Radar);
        ViewGroup.LayoutParams params = relativeLayout_Radar.getLayoutParams();
        // Makes the radar area a width × width square, the basis for the circle maths in
        // displayHeadpotrait.
        params.height = width;
        params.width = width;
        relativeLayout_Radar.setLayoutParams(params);
        calledNum = (TextView) view.findViewById(R.id.called_party_num);
        relativeLayoutAddHeadportrait = (RelativeLayout) view.findViewById(R.id.relativeLayoutAddHeadportrait);
        communityRadarPhone = (ImageView) view.findViewById(R.id.communityRadarPhone);
        communityRadarPhone.setOnClickListener(this);
        guidance_community = (ImageView) view.findViewById(R.id.guidance_community);
        guidance_community.setOnClickListener(this);
        SharedPreferences sp = getActivity().getSharedPreferences("enter", Context.MODE_PRIVATE);
        // The guide overlay stays until the user taps it once, which sets this flag in onClick.
        boolean isFirst = sp.getBoolean("isFirstGuidanceCommunity", false);
        if (isFirst) {
            guidance_community.setVisibility(View.GONE);
        }
        communityRadar = (ImageView) view.findViewById(R.id.communityRadar);
        animation = AnimationUtils.loadAnimation(getActivity(), R.anim.community_radar_set);
        // A linear interpolator keeps the radar spinning at constant speed instead of easing at
        // each cycle.
        animation.setInterpolator(new LinearInterpolator());
        communityRadar.startAnimation(animation);

        animationAlpha = AnimationUtils.loadAnimation(getActivity(), R.anim.radar_alpha_in);
    }
}
