/*
 * Starts RongService whenever this receiver gets any broadcast. The action is not checked, and the
 * log labels the event as a start at boot.
 */
package com.galvevia.alarmclock.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.galvevia.alarmclock.service.RongService;

public class LauncherReceiver extends BroadcastReceiver {
    private final String TAG = "LauncherReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        Intent i = new Intent(context, RongService.class);
        Log.i(TAG, "onReceive: 开机自启动");
        context.startService(i);
    }
}
