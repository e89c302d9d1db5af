/*
 * Registers the signed-in user as a SIP account with the platform SipManager when the service is
 * started. onStartCommand reads the stored user_id and calls registerSIP only while the static
 * manager and sipProfile are both null, so those two fields act as the process-wide "already
 * registered" marker. registerSIP builds the profile from the user id and Data.sipDomain, opens it
 * with a broadcast PendingIntent for incoming calls, and attaches a listener that only logs.
 * onDestroy closes the profile and nulls both fields so a later start registers again.
 */
package com.galvevia.alarmclock.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.sip.SipException;
import android.net.sip.SipManager;
import android.net.sip.SipProfile;
import android.net.sip.SipRegistrationListener;
import android.os.IBinder;
import android.util.Log;

import com.galvevia.alarmclock.bean.Data;

public class RegisterSip extends Service {
    private SharedPreferences sharedPreferences;
    /**
     * Public and static so other classes can reach the open session; both fields stay null until
     * registration gets through and again after onDestroy.
     */
    public static SipManager manager = null;
    public static SipProfile sipProfile = null;
    private String username;
    private String domain = Data.sipDomain;
    private String password;
    private final String TAG = RegisterSip.class.getSimpleName();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set here because onStartCommand and registerSIP both read user_id from this
        // file.
        sharedPreferences = getSharedPreferences("userinfo", MODE_PRIVATE);
        Log.i("SIP" + "onCreate", "");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing user_id reads as 0, so no registration is attempted until a positive id is
        // stored.
        int user_id = sharedPreferences.getInt("user_id", 0);
        Log.i(TAG, "onStartCommand: manager:" + manager + "sipProfile:" + sipProfile);
        if (user_id > 0) {
            // Repeated start commands arrive here; checking both fields keeps an already opened
            // profile from being opened a second time.
            if(manager==null && sipProfile==null){
                registerSIP();
            }
        }
        Log.i("SIP" + "onStartCommand", "SIP" + "onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
        // close needs the profile URI, so both fields must still be set at this point; nulling
        // them comes after.
        if (manager != null && sipProfile != null) {
            Log.i("sipProfile", "sipProfile" + "+close");
            try {
                manager.close(sipProfile.getUriString());
            } catch (SipException e) {
                e.printStackTrace();
            }
        }
        // Cleared even when close threw, so the next start attempts a fresh registration.
        sipProfile=null;
        manager=null;
    }

    private void registerSIP() {
        manager = null;
        sipProfile = null;
        try {
            manager = SipManager.newInstance(this);

            int user_id = sharedPreferences.getInt("user_id", 0);
            // The SIP user name is the numeric id as decimal text, e.g. 42 becomes "42".
            username = "" + user_id;
            password = "SIP_PASSWORD_PLACEHOLDER";
            SipProfile.Builder builder = new SipProfile.Builder(username, domain);

            builder.setPassword(password);
            sipProfile = builder.build();
            Intent i = new Intent();
            i.setAction("android.SipDemo.INCOMING_CALL");
            // SipManager.open fires this broadcast when a call comes in for the profile; receivers
            // registered for this action handle it.
            PendingIntent pi = PendingIntent.getBroadcast(this, 0, i, Intent.FILL_IN_DATA);

            Log.i("sipProfile", sipProfile.getUriString());

            //注册sip账号
            manager.open(sipProfile, pi, null);

            Log.i("username", username);
            Log.i("domain", domain);

            // The listener is keyed by the profile URI and attached after open; its callbacks only
            // log progress, success and the error code.
            manager.setRegistrationListener(sipProfile.getUriString(), new SipRegistrationListener() {
                //正在连接SIP服务器
                @Override
                public void onRegistering(String localProfileUri) {
                    Log.i("onRegistering", "正在注册sip服务...");
                }

                //连接成功，可以进行以下操作
                @Override
                public void onRegistrationDone(String localProfileUri, long expiryTime) {
                    Log.i("onRegistrationDone", "准备");

                }

                //连接SIP服务器失败
                @Override
                public void onRegistrationFailed(String localProfileUri, int errorCode,
                                                 String errorMessage) {
                    Log.i("onRegistrationFailed", "注册失败，请检查设置信息");
                    Log.i("errorCode", errorCode + "");
                    switch (errorCode) {
                        default:
                            return;
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            // Not registered, so the next start command tries again.
            manager = null;
            sipProfile = null;
        }
    }

}
