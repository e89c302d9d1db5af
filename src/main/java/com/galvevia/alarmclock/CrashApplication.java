/*
 * Application subclass that does per-process startup: it stores the application context in a
 * static field, sets up CrashHandler, a shared ImageManager, the upload auth service, preference
 * storage and the HTTP client, then starts RongIM. The static context backs getContext and
 * getCurProcessName, so both depend on onCreate having run first. MultiDex is installed in
 * attachBaseContext, which the platform calls before onCreate. Auth results come back through a
 * listener that writes the token into a shared static field in Contant.
 */
package com.galvevia.alarmclock;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.duanqu.qupai.upload.AuthService;
import com.duanqu.qupai.upload.QupaiAuthListener;
import com.galvevia.alarmclock.tools.ImageManager;
import com.galvevia.alarmclock.tools.LogUtil;
import com.galvevia.alarmclock.tools.MyHttpClient;
import com.galvevia.alarmclock.tools.dynamicutils.PreferenceUtils;
import com.galvevia.alarmclock.tools.qupaiutils.Contant;

import io.rong.imkit.RongIM;
import io.rong.push.RongPushClient;

/**
 * Description: 自定义Application
 */
public class CrashApplication extends Application {
    private final String TAG = CrashApplication.class.getSimpleName();

    /**
     * Null until onCreate assigns it, so getContext and getCurProcessName must not be called
     * earlier.
     */
    private static Context sContext;
    public static ImageManager imageManager;
    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first because getCurProcessName, used below to decide whether to start RongIM,
        // reads this field.
        sContext = getApplicationContext();
        // 设置是否打印日志信息
        LogUtil.isDebug = false;

        // 初始化程序崩溃策略
        CrashHandler handler = CrashHandler.getInstance();
        handler.init(getApplicationContext());

        //图片缓存管理器
        imageManager = new ImageManager(3, getApplicationContext());

        Log.i(TAG, "onCreate");

        //初始化鉴权服务
        initAuth(getApplicationContext(), Contant.appkey, Contant.appsecret, Contant.space);
        //初始化自定义的共享变量管理器
        PreferenceUtils.INSTANCE.init(getApplicationContext(),
                "Friendpref", Context.MODE_PRIVATE);

        // The no-argument Handler binds to the current thread's Looper, which is the main thread
        // here since onCreate runs on it.
        MyHttpClient.getInstance().init(this,new Handler());

        // Application.onCreate runs in every process of the app, so push registration and
        // RongIM.init happen only in the main process (named after the package) or the
        // io.rong.push process; a null process name fails both equals checks.
        if (getApplicationInfo().packageName.equals(getCurProcessName()) ||
                "io.rong.push".equals(getCurProcessName())) {

            // 注册 HuaweiPush 通道
            RongPushClient.registerHWPush(this);

            RongIM.init(this);

        }
    }

    /**
     * 获取当前进程的名称.
     *
     * @return 当前进程名称，未找到时为 null
     */
    public static String getCurProcessName() {
        // Linear scan comparing each running app process's pid with this process's pid.
        int pid = android.os.Process.myPid();
        //获取Android设备中所有正在运行的App
        ActivityManager mActivityManager = (ActivityManager) sContext.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                //得到当前App的进程名称
                return appProcess.processName;
            }
        }
        return null;
    }

    public static Context getContext() {
        return sContext;
    }
    /***
     * 初始化鉴权服务(必要步骤)
     * @param context
     * @param appKey app key
     * @param appSecret app secret
     * @param space  space
     */
    private void initAuth(Context context,String appKey, String appSecret, String space){
        AuthService authService = AuthService.getInstance();
        // The listener is set before startAuth so results from that call can reach it; errors are
        // only logged and leave Contant.accessToken unchanged.
        authService.setQupaiAuthListener(new QupaiAuthListener() {
            @Override
            public void onAuthError(int errorCode, String msg) {
                Log.e(AUTHTAG,"ErrorCode"+errorCode+"message"+msg);

            }

            @Override
            public void onAuthComplte(int responseCode, String responseMessage) {
                // The response message itself becomes the access token, kept in a static field for
                // other code to read.
                Contant.accessToken = responseMessage;

            }
        });
        authService.startAuth(context,  appKey, appSecret, space);
    }

    private static final String AUTHTAG="QupaiAuth";
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate, so classes from secondary dex files can be loaded by the time
        // onCreate initializes the SDKs.
        MultiDex.install(this);
    }
}
