/*
 * Shows the calls in which other users woke the stored user. The list is fetched from the server
 * with type 1 and read from the "callin" array of the reply. onCreateView sets up the list and
 * starts httpPost. httpPost parses records on the shared image-manager thread pool into
 * callRecordsListCache, then posts message 1 so the handler copies the cache into callRecordsList
 * on the thread that created the fragment. The adapter holds callRecordsList itself, so that list
 * changes only inside the handler, right before notifyDataSetChanged.
 */
package com.galvevia.alarmclock.activity.mine.history;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.galvevia.alarmclock.CrashApplication;
import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.BaseFragment;
import com.galvevia.alarmclock.activity.mine.PersonalHomepageActivity;
import com.galvevia.alarmclock.adapter.MyListViewAdapter_BeWakedUpHistory;
import com.galvevia.alarmclock.bean.CallRecords;
import com.galvevia.alarmclock.bean.Data;
import com.galvevia.alarmclock.tools.MyHttpClient;
import com.galvevia.alarmclock.tools.securityutils.MD5Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BeWakedUpHistory extends BaseFragment {
    private SharedPreferences sharedPreferences;
    private int user_id;
    /**
     * Backing list of the adapter; it is refilled in place rather than reassigned so the adapter
     * keeps the same reference.
     */
    private List<CallRecords> callRecordsList = new ArrayList<CallRecords>();
    /**
     * Filled by the background task and emptied at the start of each httpPost.
     */
    private List<CallRecords> callRecordsListCache = new ArrayList<CallRecords>();
    private MyListViewAdapter_BeWakedUpHistory myListViewAdapter;
    private ImageView noData;
    private ListView listView;
    private final String TAG = "BeWakedUpHistory";
    /**
     * Built without a Looper, so it is bound to the thread that creates the fragment, which is the
     * UI thread in History_Activity.onCreate. Only what 1 has a case here, so a 0 sent for a
     * failed code does nothing.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    callRecordsList.clear();
                    callRecordsList.addAll(callRecordsListCache);
                    // noData is hidden once at least one record arrives; an empty reply leaves it
                    // as the layout set it.
                    if (callRecordsList.size() > 0)
                        noData.setVisibility(View.INVISIBLE);
                    myListViewAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wakeuphistory, null);
        listView = (ListView) view.findViewById(R.id.listView_wakeUpHistory);
        noData = (ImageView) view.findViewById(R.id.noData);
        sharedPreferences = getActivity().getSharedPreferences("userinfo", Context.MODE_PRIVATE);

        // Falls back to 0 when no user_id has been stored, and that 0 is then sent as the request
        // id.
        user_id = sharedPreferences.getInt("user_id", 0);

        myListViewAdapter = new MyListViewAdapter_BeWakedUpHistory(getActivity(), callRecordsList);
        listView.setAdapter(myListViewAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // Position indexes callRecordsList, the same list the adapter shows, so the
                // clicked row's uid is passed on as "userId".
                intent.putExtra("userId", callRecordsList.get(position).getFid());
                intent.setClass(getActivity(), PersonalHomepageActivity.class);
                startActivity(intent);
            }
        });

        httpPost();
        return view;
    }

    /**
     * 获取被唤醒历史
     * type:1
     */
    private void httpPost() {
        // Cleared on the calling thread before the task is queued, so records from an earlier
        // request are not mixed into the new reply.
        callRecordsListCache.clear();
        CrashApplication.imageManager.threadPool.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    JSONObject jsonObject_post = new JSONObject();
                    jsonObject_post.put("id", user_id);
                    jsonObject_post.put("type", 1);
                    String url = Data.serverIP + "/wake/user/callRecord";
                    // A null result skips all parsing and sends no message, so the list keeps
                    // whatever it showed before.
                    String result = MyHttpClient.getInstance().mHttpPost(url, "BeWakedUpHistory", jsonObject_post);
                    if (result != null) {
                        JSONObject jsonObject_result = new JSONObject(result);
                        // getString and the other getters throw JSONException when a key is
                        // missing. The catch below then ends the task with no message, and records
                        // added so far stay in the cache without being shown.
                        String code = jsonObject_result.getString("code");
                        String errorMsg = jsonObject_result.getString("errorMsg");
                        if (code.equals("1")) {
                            JSONArray jsonObject_resultArray = jsonObject_result.getJSONObject("resultData").getJSONArray("callin");
                            for (int i = 0; i < jsonObject_resultArray.length(); i++) {
                                JSONObject record = jsonObject_resultArray.getJSONObject(i);
                                CallRecords callRecords = new CallRecords();
                                callRecords.setFid(record.getInt("uid"));
                                callRecords.setNickname(record.getString("nickname"));
                                callRecords.setCallTime(record.getString("callTime"));
                                callRecords.setDuration(record.getInt("duration"));
                                callRecords.setAward(record.getInt("award"));
                                // Cache name built from uid and the MD5 of the avatar URL; uid 42
                                // gives "friend42--" followed by that hash, so a different avatar
                                // URL yields a different name.
                                String imageName = "friend" + record.getInt("uid") + "--" + MD5Util.MD5(record.getString("headimage"));
                                callRecords.setImageName(imageName);
                                callRecords.setDownloadUrl(record.getString("headimage"));

                                callRecordsListCache.add(callRecords);
                            }
                            handler.sendEmptyMessage(1);
                        } else {
                            handler.sendEmptyMessage(0);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }
}
