/*
 * List adapter that shows one row per Alarm of a given friend, with the alarm's repeat values
 * joined by commas and its time, and lets the user call that friend for the alarm. Rows are
 * recycled through a ViewHolder stored as the view tag. Tapping the call icon hands httpPost to
 * the shared image-manager thread pool, which posts the friend's id and client id, the alarm id
 * and the local host id to the server's callUser endpoint. A reply code of "1" opens
 * CallSomeoneActivity with the returned record id; any other code shows the server's errorMsg
 * through the handler.
 */
package com.galvevia.alarmclock.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvevia.alarmclock.CrashApplication;
import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.community.CallSomeoneActivity;
import com.galvevia.alarmclock.bean.Alarm;
import com.galvevia.alarmclock.bean.Data;
import com.galvevia.alarmclock.bean.Friend;
import com.galvevia.alarmclock.tools.MyHttpClient;
import com.galvevia.alarmclock.tools.dynamicutils.LocalHostInfo;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmAdapter extends BaseAdapter {

    /**
     * Caches the row's three child views so that recycled rows skip findViewById.
     */
    class ViewHolder {
        TextView repeats;
        TextView time;
        ImageView imageCall; //呼叫按钮
    }

    private final String TAG = "AlarmAdapter";
    private Context mContext;
    private List<Alarm> mList;
    /**
     * The friend being called; every alarm row sends this friend's id and client id.
     */
    private Friend friend;
    /**
     * Handler supplied by the caller, used to show error toasts from the worker thread.
     */
    private Handler mHandler;


    public AlarmAdapter(Context mContext, List<Alarm> mList, Friend friend, Handler mHandler) {
        this.mContext = mContext;
        this.mList = mList;
        this.friend = friend;
        this.mHandler = mHandler;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the item id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Inflation and view lookup happen only for new rows; a recycled row reuses the holder
        // stored in its tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.useralarm, null);
            viewHolder.imageCall = (ImageView) convertView.findViewById(R.id.call_me);
            viewHolder.repeats = (TextView) convertView.findViewById(R.id.repeats_of_awake);
            viewHolder.time = (TextView) convertView.findViewById(R.id.time_of_awake);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final Alarm alarm = mList.get(position);

        // Joins the repeat values with commas and no spaces: [Mon, Wed] becomes "Mon,Wed", and an
        // empty list leaves the text empty.
        String repeatText = "";
        for (int i = 0; i < alarm.getRepeat().size(); i++) {
            if (i != 0) {
                repeatText = repeatText + "," + alarm.getRepeat().get(i);
            } else {
                repeatText = repeatText + alarm.getRepeat().get(i);
            }

        }


        viewHolder.repeats.setText(repeatText);
        viewHolder.time.setText(alarm.getTime());


        // The listener is set again on every bind, so a recycled row calls for the alarm it now
        // shows.
        viewHolder.imageCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                httpPost(alarm);
            }
        });

        return convertView;
    }


    private void httpPost(final Alarm alarm) {
        CrashApplication.imageManager.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject_post = new JSONObject();
                    // uid and clientid identify the friend being called, and ownerId identifies
                    // the local user.
                    jsonObject_post.put("uid", friend.getId());
                    jsonObject_post.put("alarmid", alarm.getId());
                    jsonObject_post.put("ownerId", LocalHostInfo.INSTANCE.getHostId());
                    jsonObject_post.put("clientid", friend.getClientID());
                    String result = MyHttpClient.getInstance().
                            mHttpPost(Data.serverIP + "/wake/im/callUser", TAG, jsonObject_post);
                    // A null result ends the call attempt with no feedback to the user.
                    if (result != null) {
                        JSONObject jsonObject_result = new JSONObject(result);
                        String code = jsonObject_result.getString("code");
                        // errorMsg is read before the code is checked, so a reply without it
                        // throws JSONException, which the catch only prints.
                        final String errorMsg = jsonObject_result.getString("errorMsg");
                        if (code.equals("1")) {
                            JSONObject jsonObject_resultData = jsonObject_result.getJSONObject("resultData");
                            Intent intent = new Intent(mContext, CallSomeoneActivity.class);
                            intent.putExtra("nickname", friend.getNickname());
                            intent.putExtra("headimage", friend.getDownloadUrl());
                            intent.putExtra("peerId", friend.getId());
                            // The server's recordid is passed on together with the friend's name,
                            // image URL and id.
                            intent.putExtra("recordId", jsonObject_resultData.getInt("recordid")); //电话通记录Id
                            mContext.startActivity(intent);
                        } else {
                            // The toast goes through mHandler because this code runs on a pool
                            // thread.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mContext, errorMsg, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

}
