/*
 * Handles an incoming-call broadcast by opening IncomingCall_Activity and installing a callback
 * that answers the call later. The broadcast is ignored while IncomingCall_Activity.isCalling is
 * set.
 */
package com.galvevia.alarmclock.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.sip.SipException;
import android.util.Log;

import com.galvevia.alarmclock.activity.community.IncomingCall_Activity;
import com.galvevia.alarmclock.service.RegisterSip;

public class IncomingCall_Receiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, final Intent intent) {

        if (!IncomingCall_Activity.isCalling) {
            Intent i = new Intent(context, IncomingCall_Activity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);

            // The callback keeps the original broadcast intent, which RegisterSip.manager needs to
            // take the call. It stores the answered call in IncomingCall_Activity.call, using that
            // activity's shared listener.
            IncomingCall_Activity.myTakeAudioCall = new IncomingCall_Activity.MyTakeAudioCall() {
                @Override
                public void takeAudioCall(int buttonId) {
                    try {
                        IncomingCall_Activity.call = RegisterSip.manager.takeAudioCall(intent, IncomingCall_Activity.listener);
                        Log.i("callReceiver", IncomingCall_Activity.call.getPeerProfile().getUserName());
                    } catch (SipException e) {
                        // If taking the call fails, IncomingCall_Activity.call keeps its earlier
                        // value.
                        e.printStackTrace();
                    }
                }
            };
        }
    }
}
