/*
 * Shows the user's system messages in a list. The list is filled first from the JSON array last
 * saved under "getSysMsg" in the "userinfo" preferences, then from the server each time the
 * fragment resumes. Requests run on a three-thread pool, and parsing rebuilds a cache list under
 * the fragment's lock. A Handler then copies that cache into the adapter's list and redraws it.
 * Tapping a row posts a read-status update and opens the full announcement. Each parse pushes the
 * unread count to message_Activity, so the badge updates only if that field is set.
 */
package com.galvevia.alarmclock.activity.mine.message;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.BaseFragment;
import com.galvevia.alarmclock.adapter.MyListViewAdapter_FriendMessage;
import com.galvevia.alarmclock.bean.Data;
import com.galvevia.alarmclock.bean.FriendMessage;
import com.galvevia.alarmclock.tools.securityutils.MD5Util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 系统消息
 */
public class SystemMessage_Fragment extends BaseFragment{

    private ListView listView;
    private MyListViewAdapter_FriendMessage myListViewAdapter;
    private ImageView noData;


    /**
     * Three worker threads, so a list refresh and several read-status posts can run at the same
     * time; the shared cache and counter are touched only inside loadSystemMessageList's lock.
     */
    private ExecutorService threadPool = Executors.newFixedThreadPool(3);
    private String serverPath = Data.serverIP + "/wake/user/getSysMsg";
    private String updateMsgStatusPath = Data.serverIP + "/wake/user/updateMsgStatus";
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    private int user_id;

    /**
     * friendMessageList is the list handed to the adapter and is changed only in the Handler;
     * friendMessageListCache is rebuilt by whichever thread parses and copied across on message 1.
     */
    private List<FriendMessage> friendMessageList = new ArrayList<>();
    private List<FriendMessage> friendMessageListCache = new ArrayList<>();
    /**
     * Number of entries with status 0 from the most recent parse, reset at the start of each load.
     */
    private int systemMessage_UnreadMessageNumber = 0;
    public Message_Activity message_Activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wakeuphistory, null);
        listView = (ListView) view.findViewById(R.id.listView_wakeUpHistory);
        noData = (ImageView) view.findViewById(R.id.noData);

        // user_id falls back to 0 when no id was stored; it is read once here and used by both
        // requests.
        sharedPreferences = getActivity().getSharedPreferences("userinfo", Context.MODE_PRIVATE);
        user_id = sharedPreferences.getInt("user_id", 0);
        editor = sharedPreferences.edit();

        myListViewAdapter = new MyListViewAdapter_FriendMessage(getActivity(), friendMessageList);
        listView.setAdapter(myListViewAdapter);
        // position indexes friendMessageList, the same list instance given to the adapter, so the
        // clicked row and the fetched item match.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                Log.i("arg2", position + "");
                Log.i("getMid", friendMessageList.get(position).getMid() + "");
                // The read-status post runs in the background and its result is only logged; the
                // announcement opens whether or not it succeeds.
                updateMsgStatus(friendMessageList.get(position).getMid());
                Intent intent = new Intent(getActivity(), Announcement_Activity.class);
                intent.putExtra("Content", friendMessageList.get(position).getContent());
                intent.putExtra("Publishtime", friendMessageList.get(position).getPublishtime());
                startActivity(intent);
            }
        });

        // Showing the saved copy before any request gives an immediate list; saved text that is
        // not a valid JSON array is only logged, and the screen waits for the network refresh.
        try {
            String savedMessages = sharedPreferences.getString("getSysMsg", null);
            if (savedMessages != null){
                JSONArray jsonObject_resultArray = new JSONArray(savedMessages);
                loadSystemMessageList(jsonObject_resultArray);
                // The saved data is parsed on this thread but still handed off through message 1,
                // so the copy into the adapter list happens in one place.
                handler.sendEmptyMessage(1);
            }
        }catch (JSONException e){
            e.printStackTrace();
        }

        return view;
    }

    @Override
    public void onResume() {

        super.onResume();

        // Runs on every resume, so coming back from an announcement fetches the statuses again.
        httpPost();
    }

    // 处理消息
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    break;
                case 1:
                    // Same monitor as loadSystemMessageList, so the copy never reads a cache that
                    // a worker is halfway through rebuilding.
                    synchronized (SystemMessage_Fragment.this) {
                        friendMessageList.clear();
                        friendMessageList.addAll(friendMessageListCache);
                    }

                    // noData is hidden only when there is at least one message; an empty result
                    // leaves its visibility as it was.
                    if (friendMessageList.size() > 0){
                        noData.setVisibility(View.INVISIBLE);
                    }

                    myListViewAdapter.notifyDataSetChanged();
                    break;
            }
        };
    };

    public void httpPost() {
        threadPool.execute(new Runnable() {
            @Override
            public void run() {

                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(serverPath);
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                try {
                    JSONObject jsonObject_post = new JSONObject();
                    jsonObject_post.put("id", user_id);

                    nameValuePairs.add(new BasicNameValuePair("api_target", Data.api_target));
                    nameValuePairs.add(new BasicNameValuePair("api_input", jsonObject_post.toString()));
                    nameValuePairs.add(new BasicNameValuePair("api_timespan", "1111"));
                    nameValuePairs.add(new BasicNameValuePair("api_client", Data.api_client));
                    // api_input is the JSON {"id": user_id}, and api_secret is the MD5 of that
                    // same text followed by Data.api_secret; both come from the same toString
                    // result.
                    nameValuePairs.add(new BasicNameValuePair("api_secret", MD5Util.MD5(jsonObject_post.toString() + Data.api_secret)));

                    UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs, "utf-8");
                    httpPost.setEntity(entity);
                    HttpResponse response = httpClient.execute(httpPost);

                    Log.i("getsysteminfo", response.getStatusLine().getStatusCode() + "");

                    // A non-200 status sends no message, so the list keeps what it already shows.
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        String jsonSrting = EntityUtils.toString(response.getEntity());
                        JSONObject jsonObject_result = new JSONObject(jsonSrting);
                        // getString and getJSONArray throw when a key is missing, so a body
                        // lacking code, errorMsg or resultData ends in the catch before code is
                        // checked; errorMsg's value is not used.
                        String code = jsonObject_result.getString("code");
                        jsonObject_result.getString("errorMsg");
                        final JSONArray jsonObject_resultArray = jsonObject_result.getJSONArray("resultData");

                        if (code.equals("1")) {

                            // The array is stored as its JSON text before parsing, and this is the
                            // text onCreateView reads back next time.
                            editor.putString("getSysMsg",jsonObject_resultArray + "");
                            editor.commit();
                            loadSystemMessageList(jsonObject_resultArray);
                            handler.sendEmptyMessage(1);

                        }else {
                            handler.sendEmptyMessage(0);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally
                {
                    // Each request creates its own DefaultHttpClient, so shutting down its
                    // connection manager here releases that request's connections whether it
                    // succeeded or threw.
                    httpClient.getConnectionManager().shutdown();
                }
            }
        });
    }

    // 缓存和未读数由一次加载独占，两次刷新同时进行时不会互相追加
    private synchronized void loadSystemMessageList(JSONArray jsonObject_resultArray){
        // Counter and cache are reset first, so each call reflects only the array it is given.
        systemMessage_UnreadMessageNumber = 0;
        friendMessageListCache.clear();
        try {
            for (int i = 0; i < jsonObject_resultArray.length(); i++) {

                JSONObject messageJson = jsonObject_resultArray.getJSONObject(i);

                FriendMessage friendMessage = new FriendMessage();
                friendMessage.setMid(messageJson.getInt("mid"));
                // Titles are shortened: 9-character content is used as is, 12-character content
                // becomes its first 10 characters plus "..." (13 in all), and exactly 10
                // characters takes the else branch and gains "..." too.
                if (messageJson.getString("content").length() < 10) {
                    friendMessage.setTitle(messageJson.getString("content"));
                } else {
                    friendMessage.setTitle(messageJson.getString("content").substring(0, 10) + "...");
                }
                friendMessage.setContent(messageJson.getString("content"));
                friendMessage.setPublishtime(messageJson.getString("publishtime"));
                friendMessage.setStatus(messageJson.getInt("status"));
                // Only status 0 counts as unread; any other value does not.
                if (messageJson.getInt("status") == 0) {
                    systemMessage_UnreadMessageNumber++;
                }

                friendMessageListCache.add(friendMessage);
            }

            // The badge is updated only after the whole array has parsed; a bad entry throws into
            // the empty catch, leaving the cache with the entries before it and the badge
            // unchanged, and both callers still send message 1.
            message_Activity.setSystemMessage_BalloonToolTips(systemMessage_UnreadMessageNumber);
        }catch (Exception e){

        }
    }

    /**
     * Posts {"uid", "mid", "type": 2}, signed the same way as httpPost; the outcome is only
     * logged, and the local item's status is not changed here.
     */
    private void updateMsgStatus( final int mid) {

        threadPool.execute(new Runnable() {
            @Override
            public void run() {

                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(updateMsgStatusPath);
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                try {
                    JSONObject jsonObject_post = new JSONObject();
                    jsonObject_post.put("uid", user_id);
                    jsonObject_post.put("mid", mid);
                    jsonObject_post.put("type", 2);

                    nameValuePairs.add(new BasicNameValuePair("api_target", Data.api_target));
                    nameValuePairs.add(new BasicNameValuePair("api_input", jsonObject_post.toString()));
                    nameValuePairs.add(new BasicNameValuePair("api_timespan", "1111"));
                    nameValuePairs.add(new BasicNameValuePair("api_client", Data.api_client));
                    nameValuePairs.add(new BasicNameValuePair("api_secret", MD5Util.MD5(jsonObject_post.toString() + Data.api_secret)));

                    UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs, "utf-8");
                    httpPost.setEntity(entity);
                    HttpResponse response = httpClient.execute(httpPost);

                    Log.i("updateMsgStatus", response.getStatusLine().getStatusCode() + "");

                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        String jsonSrting = EntityUtils.toString(response.getEntity());
                        JSONObject jsonObject_result = new JSONObject(jsonSrting);
                        String code = jsonObject_result.getString("code");
                        jsonObject_result.getString("errorMsg");

                        if (code.equals("1")) {

                            Log.i("updateMsgStatus", "success");

                        } else {

                            Log.i("updateMsgStatus", "fail");
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    httpClient.getConnectionManager().shutdown();
                }
            }
        });
    }
}
