/*
 * Saves the broadcast's "from" extra in the static name field, overwriting any earlier value, then
 * opens IncomingCall_Activity.
 */
package com.galvevia.alarmclock.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galvevia.alarmclock.activity.community.IncomingCall_Activity;

public class CallReceiver extends BroadcastReceiver {
    public static String name;
    @Override
    public void onReceive(Context context, Intent intent) {
        name=intent.getStringExtra("from");
        String msg=intent.getStringExtra("type");
        Intent i=new Intent(context, IncomingCall_Activity.class);
        // A receiver's context has no activity task, so the activity must be started in a new one.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }
}
