// Stand-in for the Rong push SDK's io.rong.push.notification.PushMessageReceiver: a receiver
// that hands "arrived" and "clicked" notification intents (sender name in the extra
// EXTRA_TARGET_USER_NAME) to the subclass's two callbacks.
package io.rong.push.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_MESSAGE_ARRIVED = "io.rong.push.intent.MESSAGE_ARRIVED";
    public static final String ACTION_MESSAGE_CLICKED = "io.rong.push.intent.MESSAGE_CLICKED";
    public static final String EXTRA_TARGET_USER_NAME = "targetUserName";

    @Override
    public void onReceive(Context context, Intent intent) {
        PushNotificationMessage message =
                new PushNotificationMessage(intent.getStringExtra(EXTRA_TARGET_USER_NAME));
        if (ACTION_MESSAGE_ARRIVED.equals(intent.getAction())) {
            onNotificationMessageArrived(context, message);
        } else if (ACTION_MESSAGE_CLICKED.equals(intent.getAction())) {
            onNotificationMessageClicked(context, message);
        }
    }

    public abstract boolean onNotificationMessageArrived(Context context, PushNotificationMessage message);

    public abstract boolean onNotificationMessageClicked(Context context, PushNotificationMessage message);
}
