/*
 * Listens for push notifications from the Rong IM library and only logs their arrival and any
 * clicks on them.
 */
package com.galvevia.alarmclock.broadcastreceiver;

import android.content.Context;
import android.util.Log;

import io.rong.push.notification.PushMessageReceiver;
import io.rong.push.notification.PushNotificationMessage;

public class RongIMNotificationReceiver extends PushMessageReceiver {
    private final String TAG = "RongIMNotification";

    @Override
    public boolean onNotificationMessageArrived(Context context, PushNotificationMessage pushNotificationMessage) {
        Log.i(TAG, "onNotificationMessageArrived: " + context + "\t" + "pushNotificationMessage.getTargetUserName():" + pushNotificationMessage.getTargetUserName());
        Log.i(TAG, "onNotificationMessageArrived: pushNotificationMessage:" + pushNotificationMessage.toString());

        // Both callbacks return false, so neither event is reported as handled by this receiver.
        return false;
    }

    @Override
    public boolean onNotificationMessageClicked(Context context, PushNotificationMessage pushNotificationMessage) {
        Log.i(TAG, "onNotificationMessageClicked: ");
        return false;
    }

}
