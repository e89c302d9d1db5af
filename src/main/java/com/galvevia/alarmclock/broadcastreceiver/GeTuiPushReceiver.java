/*
 * Reacts to push SDK broadcasts. Action 10001 carries a JSON payload whose "type" field chooses
 * the reaction. Action 10002 carries a client ID, which is only logged. An "offline" message opens
 * GeTuiPushReceiver_Activity with the raw JSON. "praise" and "reply" raise a stored counter, show
 * the badge views held in static fields of Menu_Activity and UserDynamic, and may post a system
 * notification through notification(). Every broadcast rereads the userinfo preferences before
 * dispatching, so the fields below hold the values stored at that moment.
 */
package com.galvevia.alarmclock.broadcastreceiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.GeTuiPushReceiver_Activity;
import com.galvevia.alarmclock.activity.Menu_Activity;
import com.galvevia.alarmclock.activity.interaction.UserDynamic;

import org.json.JSONException;
import org.json.JSONObject;

public class GeTuiPushReceiver extends BroadcastReceiver {
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor mEditor;
    /**
     * Count of praise and reply messages, incremented once per such message and saved under the
     * praise_reply key.
     */
    private int praise_reply = 0;
    /**
     * Defaults to true, so notifications stay off until this preference has been stored as false.
     */
    private boolean CloseRemindNewMessage;
    /**
     * Reads as 0 when no user_id is stored; the offline branch acts only for positive values.
     */
    private int user_id;

    private final String TAG = "GeTuiPushReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        sharedPreferences = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
        mEditor = sharedPreferences.edit();
        user_id = sharedPreferences.getInt("user_id", 0);
        CloseRemindNewMessage = sharedPreferences.getBoolean("CloseRemindNewMessage", true);

        Bundle bundle = intent.getExtras();
        Log.i("判断个推消息", bundle.getInt("action") + "");
        // A missing action extra reads as 0 and falls to the default branch, as does any unlisted
        // action.
        switch (bundle.getInt("action")) {
            case 10001:
                // 获取透传（payload）数据
                Log.i("bundle", bundle.toString());
                String taskid = bundle.getString("taskid");
                String messageid = bundle.getString("messageid");
                byte[] payload = bundle.getByteArray("payload");
                if (payload != null) {
                    // The payload bytes are decoded with the platform default charset.
                    String data = new String(payload);
                    Log.i("获取透传（payload）数据", "Got Payload:" + data);

                    JSONObject mJsonObject = null;
                    try {
                        mJsonObject = new JSONObject(data);
                        // A missing "type" key or malformed JSON throws JSONException, caught
                        // below, so the broadcast is dropped after a stack trace.
                        String key = mJsonObject.getString("type");
                        Log.i(TAG, "onReceive: key:" + key);
                        switch (key) {
                            case "online":
                                break;
                            case "offline":
                                // With no stored user_id the value is 0, so the activity is not
                                // launched.
                                if (payload != null && user_id > 0) {
                                    Intent i = new Intent(context, GeTuiPushReceiver_Activity.class);
                                    i.putExtra("data", data);
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(i);
                                }
                                break;
                            case "praise":
                                // The counter is saved and the badges shown before "msg" is read,
                                // so a payload lacking "msg" still lights the badges but posts no
                                // notification.
                                praise_reply++;
                                mEditor.putInt("praise_reply", praise_reply);
                                mEditor.apply();
                                // These static views are null when their screens have not been
                                // created; in that case only the stored counter changes.
                                if (Menu_Activity.interactionBadge_Menu != null) {
                                    Menu_Activity.interactionBadge_Menu.setVisibility(View.VISIBLE);
                                }
                                if (UserDynamic.badge_UserDynamic != null) {
                                    UserDynamic.badge_UserDynamic.setVisibility(View.VISIBLE);
                                }

                                Log.i(TAG, "onReceive: msg:" + mJsonObject.getString("msg"));
                                notification(context, mJsonObject.getString("msg"), CloseRemindNewMessage);
                                break;
                            // Handled exactly like praise, and both share one counter.
                            case "reply":
                                praise_reply++;
                                mEditor.putInt("praise_reply", praise_reply);
                                mEditor.apply();
                                if (Menu_Activity.interactionBadge_Menu != null) {
                                    Menu_Activity.interactionBadge_Menu.setVisibility(View.VISIBLE);
                                }
                                if (UserDynamic.badge_UserDynamic != null) {
                                    UserDynamic.badge_UserDynamic.setVisibility(View.VISIBLE);
                                }

                                Log.i(TAG, "onReceive: msg:" + mJsonObject.getString("msg"));
                                notification(context, mJsonObject.getString("msg"), CloseRemindNewMessage);
                                break;
                            // Recognised but ignored, like online and any type not listed here.
                            case "kf":
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 10002:
                // 获取ClientID(CID)
                String cid = bundle.getString("clientid");
                Log.i("GetuiSdkDemo", "Got CID:" + cid);
                break;
            default:
                break;
        }
    }

    /**
     * @param CloseRemind 是否关闭了新消息提醒
     */
    private void notification(Context context, String push_msg, boolean CloseRemind) {
        // Does nothing when new-message reminders are switched off, which is the default.
        if (!CloseRemind) {

            // 1.获取NotificationManager
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // 2.创建Notification对象
            Intent intent = new Intent(context, Menu_Activity.class);
            // Tapping the notification opens Menu_Activity with the GeTuiPush extra set to true.
            intent.putExtra("GeTuiPush", true);
            //创建PendingIntent
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // The ID is fixed, so each new message replaces the one shown. For example, a praise
            // followed by a reply leaves only the reply's text.
            int ID = 1;
            // The ticker and the body both show the pushed text, and the sound is the device's
            // default notification tone from getSystemDefultRingtoneUri.
            Notification.Builder mBuilder = new Notification.Builder(context)
                    .setSmallIcon(R.drawable.pushicon)//设置小图标
                    .setTicker(push_msg)
                    .setContentTitle("消息提醒")//设置标题
                    .setContentText(push_msg)
                    .setSound(getSystemDefultRingtoneUri(context))
                    .setContentIntent(pendingIntent);

            // 6.发出通知
            Notification notification = mBuilder.build();
            // Dismisses the notification when the user taps it.
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            // id是应用中通知的唯一标识
            notificationManager.notify(ID, notification);
        }
    }

    private Uri getSystemDefultRingtoneUri(Context context) {
        return RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
    }
}
