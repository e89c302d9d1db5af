// Stand-in for ShareSDK's cn.sharesdk.framework.ShareSDK: keeps the app context and hands out
// the named platforms. No network.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
    static Context context;

    public static void initSDK(Context appContext) {
        context = appContext.getApplicationContext();
    }

    public static void stopSDK(Context appContext) {
    }

    public static Platform getPlatform(String name) {
        return new Platform(name);
    }
}
