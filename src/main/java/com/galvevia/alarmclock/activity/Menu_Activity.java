/*
 * Runs the app's main screen: a four-page ViewPager with a bottom tab bar, and a middle button
 * that opens a full-screen popup of quick actions. onCreate loads the signed-in user from the
 * "userinfo" preferences into LocalHostInfo, binds the views through initialize, builds the
 * fragments and ties page changes to selectTab. It also starts background services for a logged-in
 * user and runs a silent update check on a launch counter. Tab state lives in selectedTab,
 * ImageViewClick and textViewClick, which selectTab reads and then replaces. The popup opens with
 * staggered row animations and closes through popupWindowDismiss; a recorded video returns through
 * onActivityResult and is handed to a player screen.
 */
package com.galvevia.alarmclock.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duanqu.qupai.android.app.QupaiDraftManager;
import com.duanqu.qupai.android.app.QupaiServiceImpl;
import com.duanqu.qupai.editor.EditorResult;
import com.duanqu.qupai.engine.session.MovieExportOptions;
import com.duanqu.qupai.engine.session.VideoSessionCreateInfo;
import com.duanqu.qupai.recorder.EditorCreateInfo;
import com.igexin.sdk.PushManager;
import com.galvevia.alarmclock.CrashApplication;
import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.clock.AddAlarmClock_Activity;
import com.galvevia.alarmclock.activity.clock.AlarmClock;
import com.galvevia.alarmclock.activity.community.AudioRecordActivity;
import com.galvevia.alarmclock.activity.community.Community;
import com.galvevia.alarmclock.activity.community.VideoPlayActivity;
import com.galvevia.alarmclock.activity.interaction.SendDynamic;
import com.galvevia.alarmclock.activity.interaction.UserDynamic;
import com.galvevia.alarmclock.activity.mine.Mine;
import com.galvevia.alarmclock.adapter.MyFragmentPagerAdapter;
import com.galvevia.alarmclock.bean.Data;
import com.galvevia.alarmclock.bean.RongIMUserInfo;
import com.galvevia.alarmclock.service.RegisterSip;
import com.galvevia.alarmclock.service.RongService;
import com.galvevia.alarmclock.tools.AndroidBug5497Workaround;
import com.galvevia.alarmclock.tools.MyUpdateApp;
import com.galvevia.alarmclock.tools.dynamicutils.LocalHostInfo;
import com.galvevia.alarmclock.tools.qupaiutils.Contant;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 主页
 */
public class Menu_Activity extends BaseActivity {

    /**
     * Pager whose page index matches the position of each fragment in fragmentLists.
     */
    private ViewPager viewPager;
    /**
     * Handed to the pager adapter. The random-call action also reads index 1 back and casts it to
     * Community, so that slot must stay a Community instance.
     */
    private List<Fragment> fragmentLists = new ArrayList<Fragment>();
    /**
     * 底部菜单
     */
    public LinearLayout menuBottom;
    /**
     * 底部菜单辅助，用于定位页面
     */
    public LinearLayout menuBottomReference;
    /**
     * 底部菜单中间按钮
     */
    public ImageView menuMiddle;

    /**
     * Each tab has an icon and a label. selectTab swaps the icon between its normal and
     * highlighted drawables, and shows the label only on the selected tab.
     */
    private ImageView alarmClock_ImageView_MenuBottom;
    private TextView alarmClock_TextView_MenuBottom;

    private ImageView community_ImageView_MenuBottom;
    private TextView community_TextView_MenuBottom;

    private ImageView communication_ImageView_MenuBottom;
    private TextView communication_TextView_MenuBottom;
    /**
     * 互动消息提示
     */
    public static TextView interactionBadge_Menu;

    private ImageView mine_ImageView_MenuBottom;
    private TextView mine_TextView_MenuBottom;
    /**
     * 动画
     */
    private Animation animation;
    /**
     * 底部菜单补间动画默认值
     */
    private float y;
    /**
     * 弹窗
     */
    private PopupWindow window;
    /**
     * Tab containers. onClick switches on their ids, and selectTab animates them through an array
     * in the same 0 to 3 order as the pager pages.
     */
    public LinearLayout communication_LinearLayout_MenuBottom;
    public LinearLayout community_LinearLayout_MenuBottom;
    public LinearLayout alarmClock_LinearLayout_MenuBottom;
    public LinearLayout mine_LinearLayout_MenuBottom;
    /**
     * Overlay that initialize hides once the "enter" preferences hold isFirstGuidanceAlarmClock as
     * true.
     */
    private ImageView guidance_alarmclock;
    public static boolean isChangeViewPager = true;
    /**
     * 是否要干掉进程
     */
    public static boolean isShutdown = false;
    /**
     * 是否为随机拨号
     */
    public static boolean isRandomCall;
    /**
     * 获取用户信息
     */
    private SharedPreferences sharedPreferences;
    /**
     * 当前选中项，0-3对应首页、社区、消息、我的
     */
    private int selectedTab = 0;

    /**
     * Icon and label of the currently highlighted tab. initialize points them at the alarm-clock
     * tab so they agree with selectedTab starting at 0.
     */
    private ImageView ImageViewClick;
    private TextView textViewClick;
    /**
     * onResume reads it from the launching intent's extra; when it is true the pager jumps to page
     * 0.
     */
    private boolean GeTuiPush = false;//是否由个推推送打开
    /**
     * Used only for its userlogin check. Every popup action runs only when that check returns
     * true.
     */
    private Data data = new Data();

    /**
     * Set to 0 when the preferences hold no id. onCreate starts the background services only when
     * it is above 0.
     */
    public int user_id;//登陆后的用户id
    /**
     * Created while the activity is constructed on the main thread, so every runnable the popup
     * code posts runs on the UI thread.
     */
    private Handler handler = new Handler();

    /**
     * 视频的拍摄还有相关配置参数
     */
    private final String TAG = "Menu_Activity";
    /**
     * Request code passed to the record page when it is opened.
     */
    private static int QUPAI_RECORD_REQUEST = 1;
    /**
     * A single instance reused for every recording. startRecordActivity overwrites its session
     * info and output paths on each call.
     */
    private final EditorCreateInfo _CreateInfo = new EditorCreateInfo();
    private List<RongIMUserInfo> userIdList = new ArrayList<RongIMUserInfo>();

    /**
     * Returns 0 because onCreate sets the layout itself with setContentView.
     */
    @Override
    protected int getContentView() {

        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initialize runs, because initialize looks up every view
        // with findViewById.
        setContentView(R.layout.menu);

        // Applied only on API 19 (KITKAT) and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AndroidBug5497Workaround.assistActivity(this);
        }

        //个推
        PushManager.getInstance().initialize(this.getApplicationContext());
        // Logs the client id the push SDK reports right after it is initialised.
        Log.i("Menu_Activity", "++++++++++++++++: PushManager.getInstance().getClientid(getApplication()):" + PushManager.getInstance().getClientid(getApplication()));

        // 删除旧文件
        CrashApplication.imageManager.deleteOldFile();

        // Missing keys fall back to 0 or an empty string, so a user who has not logged in gets id
        // 0 and an empty nickname, avatar and token.
        sharedPreferences = getSharedPreferences("userinfo", MODE_PRIVATE);
        user_id = sharedPreferences.getInt("user_id", 0);
        String nickname = sharedPreferences.getString("user_nickname", "");
        String headImage = sharedPreferences.getString("user_headimage", "");
        String token = sharedPreferences.getString("token", "");

        // The identity is copied into the LocalHostInfo singleton before the fragments below are
        // created.
        LocalHostInfo.INSTANCE.setHostId(user_id);
        LocalHostInfo.INSTANCE.setHostNick(nickname);
        LocalHostInfo.INSTANCE.setHostAvatar(headImage);
        LocalHostInfo.INSTANCE.setToken(token);

        // Must run before the listener and pager setup below, which use viewPager and the
        // bottom-bar views it assigns.
        initialize();

        // Created separately rather than inline in the list so its listener can be attached first.
        // OnHidden and OnDisplay always toggle the bar, the middle button and the reference strip
        // together.
        UserDynamic mUserDynamic = new UserDynamic();
        mUserDynamic.setOnBottomHiddenListener(new UserDynamic.OnBottomHiddenListener() {

            @Override
            public void OnHidden() {
                menuBottom.setVisibility(View.GONE);
                menuMiddle.setVisibility(View.GONE);
                menuBottomReference.setVisibility(View.GONE);
            }

            @Override
            public void OnDisplay() {
                menuBottom.setVisibility(View.VISIBLE);
                menuMiddle.setVisibility(View.VISIBLE);
                menuBottomReference.setVisibility(View.VISIBLE);
            }
        });

        // The order of this list fixes the pager positions: 0 clock, 1 community, 2 UserDynamic
        // (the communication tab), 3 mine. selectTab, onClick and the random-call action rely
        // on these indices.
        fragmentLists.add(new AlarmClock());
        fragmentLists.add(new Community());
        fragmentLists.add(mUserDynamic);
        fragmentLists.add(new Mine());

        // A limit of 3 keeps up to three pages on each side of the current one, so all four
        // fragments stay alive and switching tabs does not recreate them.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager(), fragmentLists));
        // Every page change, by swipe or by setCurrentItem, goes through onPageSelected into
        // selectTab, which keeps the bottom bar in step with the pager.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        selectTab(alarmClock_ImageView_MenuBottom, alarmClock_TextView_MenuBottom, 0);
                        break;
                    case 1:
                        selectTab(community_ImageView_MenuBottom, community_TextView_MenuBottom, 1);
                        break;
                    case 2:
                        selectTab(communication_ImageView_MenuBottom, communication_TextView_MenuBottom, 2);
                        break;
                    case 3:
                        selectTab(mine_ImageView_MenuBottom, mine_TextView_MenuBottom, 3);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Both services are started only for a logged-in user, that is when user_id is above 0.
        if (user_id > 0) {
            //登陆后开启融云服务建立连接
            Intent intent = new Intent(this, RongService.class);
            startService(intent);
            startService(new Intent(this, RegisterSip.class));
        }


        // Launch counter that defaults to 5 and is decremented and saved on every start. Stored
        // values run 4, 3, 2, 1. On the 5th launch it reads 1, runs the check and is reset, so the
        // check repeats on the 9th, 13th and later launches.
        int myUpdateAppNum = sharedPreferences.getInt("MyUpdateApp",5);

        // With the dialog turned off, the check runs quietly. The reset to 5 is then decremented
        // below, so 4 is what gets stored.
        if (myUpdateAppNum == 1){
            MyUpdateApp myUpdateApp = new MyUpdateApp(this, handler, null);
            myUpdateApp.setShowDialog(false);
            myUpdateApp.getPackageInfo();
            myUpdateApp.getAppInfo();
            myUpdateAppNum = 5;

        }  myUpdateAppNum--;
        // apply writes the new count asynchronously. The value lives in the same "userinfo" file
        // as the user data.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("MyUpdateApp",myUpdateAppNum);
        editor.apply();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Diagnostic logging of the fields that onResume depends on.
        Log.i("Menu_Activity", "onResume: " + sharedPreferences);
        Log.i("Menu_Activity", "onResume: " + interactionBadge_Menu);
        Log.i("Menu_Activity", "onResume: " + viewPager);

        // A stored praise_reply of 0 hides the interaction badge. Any other value shows it again
        // on every resume, even after onClick has hidden it.
        int praise_reply = sharedPreferences.getInt("praise_reply", 0);
        if (praise_reply == 0) interactionBadge_Menu.setVisibility(View.GONE);
        else interactionBadge_Menu.setVisibility(View.VISIBLE);

        // Reads the intent the activity was started with. Passing false to setCurrentItem switches
        // pages without a scroll animation, and onPageSelected then updates the bar.
        GeTuiPush = getIntent().getBooleanExtra("GeTuiPush", false);
        if (GeTuiPush) {
            viewPager.setCurrentItem(0, false);
            GeTuiPush = false;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("Menu_Activity", "Menu_onDestroy");
        // Dismisses a popup that may still be showing, so it is not left attached to the destroyed
        // activity.
        if (window != null) window.dismiss();
        // When isShutdown has been set, the process is killed right after the activity is
        // destroyed.
        if (isShutdown) android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * 弹出中间菜单
     */
    private void showPopwindow() {

        // Each call inflates a new popup and replaces the window field. The click handlers below
        // and popupWindowDismiss act on whatever window currently holds.
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        //填充popupWindow布局
        View view = layoutInflater.inflate(R.layout.menu_middle, null);
        //动态生成全屏的popupWindow
        window = new PopupWindow(view, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        //设置获取焦点，键盘可以输入
        window.setFocusable(true);
        //动画
        window.setAnimationStyle(R.style.mypopwindow_anim_style);
        //设置键盘显示后布局总是在最上面
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        //显示在屏幕最下面
        window.showAtLocation((View) findViewById(R.id.menu_middle), Gravity.BOTTOM, 0, 0);

        LinearLayout layout = (LinearLayout) view.findViewById(R.id.background);
        // Five action rows. The first animates immediately and the others follow on a 200 ms
        // stagger.
        LinearLayout menuMiddle_setAlarmClock = (LinearLayout) view.findViewById(R.id.menuMiddle_setAlarmClock);
        LinearLayout menuMiddle_sendDynamic = (LinearLayout) view.findViewById(R.id.menuMiddle_sendDynamic);
        LinearLayout menuMiddle_Call = (LinearLayout) view.findViewById(R.id.menuMiddle_Call);
        LinearLayout menuMiddle_audioRecord = (LinearLayout) view.findViewById(R.id.menuMiddle_audioRecord);
        LinearLayout menuMiddle_videoRecord = (LinearLayout) view.findViewById(R.id.menuMiddle_videoRecord);

        // The popup's own copy of the middle button. It rotates on open, and tapping it closes the
        // popup.
        final ImageView menu_middle = (ImageView) view.findViewById(R.id.menu_middle);

        // The icons inside the rows carry the click listeners; the rows are only animated.
        ImageView menuMiddle_ImageView_setAlarmClock = (ImageView) view.findViewById(R.id.menuMiddle_ImageView_setAlarmClock);
        ImageView menuMiddle_ImageView_sendDynamic = (ImageView) view.findViewById(R.id.menuMiddle_ImageView_sendDynamic);
        ImageView menuMiddle_ImageView_Call = (ImageView) view.findViewById(R.id.menuMiddle_ImageView_Call);
        ImageView menuMiddle_ImageView_audioRecord = (ImageView) view.findViewById(R.id.menuMiddle_ImageView_audioRecord);
        ImageView menuMiddle_ImageView_videoRecord = (ImageView) view.findViewById(R.id.menuMiddle_ImageView_videoRecord);

        // Full-screen backdrop. Tapping it closes the popup the same way the middle button does.
        RelativeLayout transparentBackground = (RelativeLayout) view.findViewById(R.id.transparentBackground);

        // A fresh Animation is loaded for each row, so each row runs its own instance. The field
        // only keeps the last one loaded.
        menu_middle.startAnimation(AnimationUtils.loadAnimation(this, R.anim.menu_rotate));
        animation = AnimationUtils.loadAnimation(this, R.anim.menu_set01_enter);
        menuMiddle_setAlarmClock.startAnimation(animation);
        // The remaining rows start at 200, 400, 600 and 800 ms, and each row is set VISIBLE as its
        // animation begins.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                animation = AnimationUtils.loadAnimation(Menu_Activity.this, R.anim.menu_set01_enter);
                menuMiddle_sendDynamic.startAnimation(animation);
                menuMiddle_sendDynamic.setVisibility(View.VISIBLE);
            }
        }, 200);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                animation = AnimationUtils.loadAnimation(Menu_Activity.this, R.anim.menu_set01_enter);
                menuMiddle_Call.startAnimation(animation);
                menuMiddle_Call.setVisibility(View.VISIBLE);
            }
        }, 400);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                animation = AnimationUtils.loadAnimation(Menu_Activity.this, R.anim.menu_set01_enter);
                menuMiddle_audioRecord.startAnimation(animation);
                menuMiddle_audioRecord.setVisibility(View.VISIBLE);
            }
        }, 600);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                animation = AnimationUtils.loadAnimation(Menu_Activity.this, R.anim.menu_set01_enter);
                menuMiddle_videoRecord.startAnimation(animation);
                menuMiddle_videoRecord.setVisibility(View.VISIBLE);
            }
        }, 800);

        // Closing goes through popupWindowDismiss so the rows animate out before the window is
        // removed.
        menu_middle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindowDismiss(menu_middle,menuMiddle_setAlarmClock, menuMiddle_sendDynamic, menuMiddle_Call, menuMiddle_audioRecord, menuMiddle_videoRecord);
            }
        });

        /**
         * 闹钟
         */
        menuMiddle_ImageView_setAlarmClock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When userlogin returns false nothing happens here, and the popup stays open.
                if (data.userlogin(Menu_Activity.this)) {
                    window.dismiss();
                    startActivity(new Intent(Menu_Activity.this, AddAlarmClock_Activity.class));
                }
            }
        });
        /**
         * 发动态
         */
        menuMiddle_ImageView_sendDynamic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (data.userlogin(Menu_Activity.this)) {
                    window.dismiss();
                    startActivity(new Intent(Menu_Activity.this, SendDynamic.class));
                }
            }
        });
        /**
         * 随机拨号
         */
        menuMiddle_ImageView_Call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (data.userlogin(Menu_Activity.this)) {
                    // Switches to the community page, which is index 1 in fragmentLists, sets the
                    // static isRandomCall flag and asks that fragment to show the random call. The
                    // popup is then closed with the animated path rather than dismissed at once.
                    if (viewPager.getCurrentItem() != 1) {
                        viewPager.setCurrentItem(1);
                    }
                    isRandomCall = true;
                    ((Community) fragmentLists.get(1)).showRandomCall();
                    popupWindowDismiss(menu_middle,menuMiddle_setAlarmClock, menuMiddle_sendDynamic, menuMiddle_Call, menuMiddle_audioRecord, menuMiddle_videoRecord);
                }
            }
        });
        /**
         * 录音
         */
        menuMiddle_ImageView_audioRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (data.userlogin(Menu_Activity.this)) {
                    window.dismiss();
                    startActivity(new Intent(Menu_Activity.this, AudioRecordActivity.class));
                }
            }
        });
        /**
         * 录制视频
         */
        menuMiddle_ImageView_videoRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (data.userlogin(Menu_Activity.this)) {
                    window.dismiss();
                    // The window is dismissed before the recorder opens. The recording comes back
                    // through onActivityResult.
                    startRecordActivity();
                }
            }
        });

        transparentBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindowDismiss(menu_middle,menuMiddle_setAlarmClock, menuMiddle_sendDynamic, menuMiddle_Call, menuMiddle_audioRecord, menuMiddle_videoRecord);
            }
        });

/*popupWindow关闭时的回调*/
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            // The dismiss callback does nothing. Cleanup happens in popupWindowDismiss and
            // onDestroy.
            @Override
            public void onDismiss() {

            }
        });

    }

    /**
     * Mirrors the opening sequence: the middle button rotates back, and the rows are hidden with
     * pophidden_anim at 0, 200, 400, 600 and 800 ms. INVISIBLE keeps each row's space in the
     * layout while the others are still animating.
     */
    private void popupWindowDismiss(final ImageView menu_middle,final LinearLayout menuMiddle_setAlarmClock,final LinearLayout menuMiddle_sendDynamic,final LinearLayout menuMiddle_Call,final LinearLayout menuMiddle_audioRecord, final LinearLayout menuMiddle_videoRecord) {
        animation = AnimationUtils.loadAnimation(Menu_Activity.this, R.anim.menu_rotate2);
        menu_middle.startAnimation(animation);
        animation = AnimationUtils.loadAnimation(Menu_Activity.this, R.anim.pophidden_anim);
        menuMiddle_setAlarmClock.startAnimation(animation);
        menuMiddle_setAlarmClock.setVisibility(View.INVISIBLE);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                animation = AnimationUtils.loadAnimation(Menu_Activity.this, R.anim.pophidden_anim);
                menuMiddle_sendDynamic.startAnimation(animation);
                menuMiddle_sendDynamic.setVisibility(View.INVISIBLE);
            }
        }, 200);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                animation = AnimationUtils.loadAnimation(Menu_Activity.this, R.anim.pophidden_anim);
                menuMiddle_Call.startAnimation(animation);
                menuMiddle_Call.setVisibility(View.INVISIBLE);
            }
        }, 400);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                animation = AnimationUtils.loadAnimation(Menu_Activity.this, R.anim.pophidden_anim);
                menuMiddle_audioRecord.startAnimation(animation);
                menuMiddle_audioRecord.setVisibility(View.INVISIBLE);
            }
        }, 600);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                animation = AnimationUtils.loadAnimation(Menu_Activity.this, R.anim.pophidden_anim);
                menuMiddle_videoRecord.startAnimation(animation);
                menuMiddle_videoRecord.setVisibility(View.INVISIBLE);

            }
        }, 800);

        // The window is dismissed at 1200 ms, which is 400 ms after the last row starts hiding, so
        // its animation can play before the popup goes.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                window.dismiss();
            }
        }, 1200);

    }

    private void startRecordActivity() {

        // Encoder settings for the exported movie. Apart from the "high" profile, every value
        // comes from Contant.
        MovieExportOptions movie_options = new MovieExportOptions.Builder()
                .setVideoProfile("high")
                .setVideoBitrate(Contant.DEFAULT_BITRATE)
                .setVideoPreset(Contant.DEFAULT_VIDEO_Preset)
                .setVideoRateCRF(Contant.DEFAULT_VIDEO_RATE_CRF)
                .setOutputVideoLevel(Contant.DEFAULT_VIDEO_LEVEL)
                .setOutputVideoTune(Contant.DEFAULT_VIDEO_TUNE)
                .configureMuxer(Contant.DEFAULT_VIDEO_MOV_FLAGS_KEY, Contant.DEFAULT_VIDEO_MOV_FLAGS_VALUE)
                .build();

        // Recording is capped at 15 seconds, uses Contant's minimum length, opens on the front
        // camera with beauty enabled at 80, and produces a 480 by 480 video.
        VideoSessionCreateInfo create_info = new VideoSessionCreateInfo.Builder()
                .setOutputDurationLimit(15)         //时长限制 15秒
                .setOutputDurationMin(Contant.DEFAULT_DURATION_LIMIT_MIN)
                .setMovieExportOptions(movie_options)
                .setBeautyProgress(80)       // 默认美颜参数
                .setBeautySkinOn(true)      // 默认开启美颜功能
                .setCameraFacing(Camera.CameraInfo.CAMERA_FACING_FRONT)      // 默认开启前置摄像头
                .setVideoSize(480, 480)
                .setCaptureHeight(getResources().getDimension(R.dimen.qupai_recorder_capture_height_size))
                .setBeautySkinViewOn(true) // 是否显示美颜按钮
                .setFlashLightOn(true) // 后置摄像头模式下，是否显示闪光灯
                .setTimelineTimeIndicator(true) // 是否显示缓冲类型编辑指示器
                .build();

        // No follow-up intent is set, so the result returns to this activity.
        _CreateInfo.setSessionCreateInfo(create_info);
        _CreateInfo.setNextIntent(null);
        _CreateInfo.setOutputThumbnailSize(480, 480); //生成缩略图尺寸
        // Names the file with a 14-digit timestamp down to the second, followed by ".mp4".
        String name = new SimpleDateFormat("yyyyMMddHHmmss").format(System.currentTimeMillis()) + ".mp4";

        // The file is placed in the image manager's "video" cache folder.
        File folder = CrashApplication.imageManager.getCacheFolder("video");
        File videoPath = new File(folder, name);

        _CreateInfo.setOutputVideoPath(videoPath.getAbsolutePath());
        // The thumbnail uses the video path with ".png" appended, so it ends in ".mp4.png".
        _CreateInfo.setOutputThumbnailPath(videoPath.getAbsolutePath() + ".png");
        QupaiServiceImpl qupaiService = new QupaiServiceImpl.Builder()
                .setEditorCreateInfo(_CreateInfo)
                .build();
        // Opens the record page for a result under QUPAI_RECORD_REQUEST.
        qupaiService.showRecordPage(Menu_Activity.this, QUPAI_RECORD_REQUEST);
    }

    /**
     * 图片替换
     */
    private void selectTab(ImageView ImageViewClick, TextView textViewClick, int selectedTab) {
        // Selecting the tab that is already current does nothing. selectedTab starts at 0 to match the
        // alarm-clock views assigned in initialize().
        if (this.selectedTab != selectedTab) {
            // Built in the same 0 to 3 order as the pager pages, so selectedTab indexes both this
            // array and the drawable arrays below.
            LinearLayout[] tabLayouts = new LinearLayout[]{
                    alarmClock_LinearLayout_MenuBottom, community_LinearLayout_MenuBottom
                    , communication_LinearLayout_MenuBottom, mine_LinearLayout_MenuBottom};
            /* 改变字体颜色 */
            textViewClick.setTextColor(0xFFFCAC99);
            // The new tab's label is shown in the highlight colour, and the previous tab's label
            // is reset to black and hidden.
            textViewClick.setVisibility(View.VISIBLE);
            this.textViewClick.setTextColor(0xFF000000);
            this.textViewClick.setVisibility(View.GONE);
            /* ImageView更换为强调图片 */
            ImageViewClick.setImageResource(new int[]{R.drawable.menu_alarmclock_click, R.drawable.menu_community_click,
                    R.drawable.menu_communication_click, R.drawable.menu_mine_click}[selectedTab]);
            // This must use this.selectedTab and this.ImageViewClick before they are overwritten
            // below, because it restores the normal icon of the previously selected tab.
            this.ImageViewClick.setImageResource(new int[]{R.drawable.menu_alarmclock, R.drawable.menu_community,
                    R.drawable.menu_communication, R.drawable.menu_mine}[this.selectedTab]);

            // The tracked icon, label and index are replaced only after the previous tab has been
            // restored. For example, moving from 0 to 2 highlights the communication icon,
            // restores the alarm-clock icon, and then stores tab 2's views and the index 2.
            this.ImageViewClick = ImageViewClick;
            this.textViewClick = textViewClick;
            this.selectedTab = selectedTab;

			/* 补间动画 */

            animation = AnimationUtils.loadAnimation(Menu_Activity.this, R.anim.menu_set02_enter);
            // Only the newly selected tab's container plays the entry animation.
            tabLayouts[selectedTab].startAnimation(animation);
        }
    }

    private void initialize() {

        // Every view the activity uses is looked up here, after setContentView, so all fields
        // below are set before any listener can fire.
        viewPager = (ViewPager) findViewById(R.id.viewPager_Menu);

        alarmClock_ImageView_MenuBottom = (ImageView) findViewById(R.id.alarmClock_ImageView_MenuBottom);
        y = alarmClock_ImageView_MenuBottom.getY();
        community_ImageView_MenuBottom = (ImageView) findViewById(R.id.community_ImageView_MenuBottom);
        communication_ImageView_MenuBottom = (ImageView) findViewById(R.id.communication_ImageView_MenuBottom);
        mine_ImageView_MenuBottom = (ImageView) findViewById(R.id.mine_ImageView_MenuBottom);
        guidance_alarmclock = (ImageView) findViewById(R.id.guidance_alarmclock);
        // The flag defaults to false, so the guidance overlay shows until the guidance_alarmclock
        // click in onClick stores true.
        SharedPreferences sp = getSharedPreferences("enter", MODE_PRIVATE);
        boolean isFirst = sp.getBoolean("isFirstGuidanceAlarmClock", false);
        if (isFirst) guidance_alarmclock.setVisibility(View.GONE);

        alarmClock_TextView_MenuBottom = (TextView) findViewById(R.id.alarmClock_TextView_MenuBottom);
        community_TextView_MenuBottom = (TextView) findViewById(R.id.community_TextView_MenuBottom);
        communication_TextView_MenuBottom = (TextView) findViewById(R.id.communication_TextView_MenuBottom);
        // This public static field is assigned each time the activity is initialised. onResume and
        // onClick both use it.
        interactionBadge_Menu = (TextView) findViewById(R.id.interactionBadge_Menu);
        mine_TextView_MenuBottom = (TextView) findViewById(R.id.mine_TextView_MenuBottom);

        // Starts with the alarm-clock tab's views as the selected pair, matching page 0 and
        // selectedTab 0.
        ImageViewClick = alarmClock_ImageView_MenuBottom;
        textViewClick = alarmClock_TextView_MenuBottom;

        menuBottom = (LinearLayout) findViewById(R.id.menu_bottom);
        menuMiddle = (ImageView) findViewById(R.id.menu_middle);
        menuBottomReference = (LinearLayout) findViewById(R.id.menu_bottom_Reference);

        alarmClock_LinearLayout_MenuBottom = (LinearLayout) findViewById(R.id.alarmClock_LinearLayout_MenuBottom);
        community_LinearLayout_MenuBottom = (LinearLayout) findViewById(R.id.community_LinearLayout_MenuBottom);
        communication_LinearLayout_MenuBottom = (LinearLayout) findViewById(R.id.communication_LinearLayout_MenuBottom);
        mine_LinearLayout_MenuBottom = (LinearLayout) findViewById(R.id.mine_LinearLayout_MenuBottom);

    }

    /**
     * 底部菜单项的补间动画
     */
    private void animateMenuItem(LinearLayout menuItem) {
        // Loads a fresh animation on each call, so repeated taps restart it.
        animation = AnimationUtils
                .loadAnimation(Menu_Activity.this, R.anim.menu_set02_enter);
        menuItem.startAnimation(animation);
    }

    /**
     * Setting the current item fires onPageSelected, which swaps the icons. animateMenuItem here only
     * replays the item animation, including when that tab is already selected.
     */
    public void onClick(View view) {

        // Switches on view ids from the main layout. An id not listed here is ignored.
        switch (view.getId()) {
            case R.id.alarmClock_LinearLayout_MenuBottom:
                viewPager.setCurrentItem(0, false);
                animateMenuItem(alarmClock_LinearLayout_MenuBottom);
                break;
            case R.id.community_LinearLayout_MenuBottom:
                viewPager.setCurrentItem(1, false);
                animateMenuItem(community_LinearLayout_MenuBottom);
                break;
            case R.id.communication_LinearLayout_MenuBottom:

                // Hides the badge without changing the stored praise_reply, so a nonzero value
                // shows it again on the next onResume.
                interactionBadge_Menu.setVisibility(View.GONE);
                viewPager.setCurrentItem(2, false);
                animateMenuItem(communication_LinearLayout_MenuBottom);

                break;
            case R.id.mine_LinearLayout_MenuBottom:
                viewPager.setCurrentItem(3, false);
                animateMenuItem(mine_LinearLayout_MenuBottom);
                break;
            /**
             * 弹出中间菜单
             */
            case R.id.menu_middle:
                showPopwindow();
                break;
            case R.id.guidance_alarmclock:
                // commit writes synchronously, so the flag is saved before the overlay is hidden.
                SharedPreferences sp = getSharedPreferences("enter", MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("isFirstGuidanceAlarmClock", true);
                editor.commit();
                guidance_alarmclock.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_OK result is handled. Anything else, such as a cancelled recording, does
        // nothing here.
        if (resultCode == RESULT_OK) {
            // Wraps the returned intent so the recorder's output path can be read from it.
            EditorResult result = new EditorResult(data);
            String videoFile = result.getPath();
            result.getThumbnail();
            result.getDuration();

            // The player screen receives the file path under the "saveFilePath" extra.
            Intent intent = new Intent(Menu_Activity.this, VideoPlayActivity.class);
            intent.putExtra("saveFilePath",videoFile);
            startActivity(intent);
            Log.i(TAG, "run: saveVideoFilePath:" + videoFile);

            //清除草稿
            QupaiDraftManager draftManager = new QupaiDraftManager();
            // The draft is deleted using the returned intent, after the player has been started.
            draftManager.deleteDraft(data);

        }
    }

}
