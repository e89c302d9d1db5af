// Stand-in for ShareSDK's cn.sharesdk.framework.Platform: authorize() signs in, without network,
// as this device's account on the platform and reports onComplete off the main thread.
package cn.sharesdk.framework;

import android.provider.Settings;

import java.util.HashMap;

public class Platform {
    public static final int ACTION_USER_INFOR = 1;

    private final String name;
    private PlatformActionListener listener;
    private PlatformDb db = new PlatformDb(null, null);

    Platform(String name) {
        this.name = name;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /** Single sign-on through the platform's app is not there to use, so the flag changes nothing. */
    public void SSOSetting(boolean disable) {
    }

    public void authorize() {
        String deviceId = ShareSDK.context == null ? null : Settings.Secure.getString(
                ShareSDK.context.getContentResolver(), Settings.Secure.ANDROID_ID);
        db = new PlatformDb(name, deviceId);
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onComplete(Platform.this, ACTION_USER_INFOR, new HashMap<String, Object>());
                }
            }
        }).start();
    }

    public PlatformDb getDb() {
        return db;
    }
}
