// Stand-in for the Rong push SDK's io.rong.push.RongPushClient: there is no vendor push channel
// here, so registering one does nothing.
package io.rong.push;

import android.content.Context;

public class RongPushClient {
    public static void registerHWPush(Context context) {
    }
}
