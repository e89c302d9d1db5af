/*
 * Shows the user's friends as a list sorted by the pinyin of their nicknames, with a letter side
 * bar, live search, and a tap that opens a private chat. On create, the last friend JSON saved in
 * the "userinfo" preferences is parsed into friendListCache and shown at once. Each onResume posts
 * to the server on a worker thread, saves the returned array, and passes it through the handler to
 * the main thread, which rebuilds the cache. friendList is only ever refilled from
 * friendListCache, either whole or trimmed by the search text, before the adapter is notified.
 */
package com.galvevia.alarmclock.activity.mine;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.BaseActivity;
import com.galvevia.alarmclock.adapter.SortAdapter;
import com.galvevia.alarmclock.bean.Data;
import com.galvevia.alarmclock.bean.Friend;
import com.galvevia.alarmclock.tools.FriendPinyinComparator;
import com.galvevia.alarmclock.tools.PinyinUtils;
import com.galvevia.alarmclock.tools.securityutils.MD5Util;
import com.galvevia.alarmclock.view.SideBar;

import io.rong.imkit.RongIM;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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

public class Friend_Activity extends BaseActivity {

    /**
     * Endpoint that httpPost posts the signed friend request to.
     */
    private String serverPath = Data.serverIP + "/wake/user/getFriends";

    private SideBar sidebar;
    private TextView dialog;
    private SortAdapter sortadapter;
    private ListView listView;

    private ImageView search_ImageView_Friend;
    private EditText search_Friend;

    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    private int user_id;
    /**
     * Sent as "page" with every request; it keeps its value of 1 in this class.
     */
    private int page = 1;

    /**
     * friendList is what the adapter shows and what search trims. friendListCache keeps the full
     * sorted list that the display is refilled from, also before each search.
     */
    private List<Friend> friendList = new ArrayList<>();
    private List<Friend> friendListCache = new ArrayList<>();

    @Override
    protected int getContentView() {
        return R.layout.friend;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initialize();
        sharedPreferences = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
        // 0 is used when no id was saved; the value is sent as "id" in each request.
        user_id = sharedPreferences.getInt("user_id", 0);
        editor = sharedPreferences.edit();

        // The adapter holds friendList itself, so clearing and refilling that list and then
        // calling notifyDataSetChanged updates the screen without a new adapter.
        sortadapter = new SortAdapter(this, friendList);
        listView.setAdapter(sortadapter);
        search_Friend.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every keystroke and filters the full list again, so deleting
                // characters brings friends back.
                searchFriend();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.i("position", position + "");

                // position indexes friendList, which is the filtered list, so the chat opens for
                // the row actually shown; the friend's id is passed as text together with the
                // nickname.
                if (RongIM.getInstance() != null) {
                    RongIM.getInstance().startPrivateChat(Friend_Activity.this,
                            String.valueOf(friendList.get(position).getId()),
                            friendList.get(position).getNickname());
                }
                overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
            }
        });

        try {
            // This is the array text httpPost saved after the last successful reply; on a first
            // run it is null and the list stays empty until the server answers.
            String savedFriends = sharedPreferences.getString("friendListCache", null);
            if (savedFriends != null) {
                Log.i("friendListCache", savedFriends);
                JSONArray jsonObject_resultArray = new JSONArray(savedFriends);
                // Fills the still empty friendListCache and sorts it; the next lines copy it into
                // the shown list.
                loadFriendList(jsonObject_resultArray);
                friendList.clear();
                friendList.addAll(friendListCache);
                sortadapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i("FriendonCreate", "FriendonCreate");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("FriendonResume", "FriendonResume");
        // Runs on every return to the screen, so the list is fetched again while the cached one
        // stays visible.
        httpPost();
    }

    /**
     * Sets each friend's pinyin and uppercase first letter, for example "zhang" gives "Z". An
     * empty nickname gives an empty pinyin and the letter "#".
     */
    private void friendSort(List<Friend> friendList) {
        for (int i = 0; i < friendList.size(); i++) {
            String pinyin = PinyinUtils.getPingYin(friendList.get(i).getNickname());
            // The empty check keeps substring from failing on an empty pinyin.
            String firstLetter = pinyin.isEmpty() ? "#" : pinyin.substring(0, 1).toUpperCase();

            Friend friend = friendList.get(i);

            friend.setPinYin(pinyin);

            // A first character that is not an ASCII capital, for example "9", ends up under "#".
            if (firstLetter.matches("[A-Z]")) {
                friend.setFirstPinYin(firstLetter);
            } else {
                friend.setFirstPinYin("#");
            }
        }
        // Sorts the given list in place, so the caller's own list is reordered.
        Collections.sort(friendList, new FriendPinyinComparator());
    }

    /**
     * Only the return button is handled: the activity closes with a fade transition.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.return_Friend:
                finish();
                overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
                break;
        }
    }

    private void searchFriend() {
        // The shown list is rebuilt from the full cache on each call before trimming, so a shorter
        // query widens the results again.
        if (!TextUtils.isEmpty(search_Friend.getText())) {
            search_ImageView_Friend.setVisibility(View.INVISIBLE);
            friendList.clear();
            friendList.addAll(friendListCache);

            for (int i = 0; i < friendList.size(); i++) {
                // A friend is kept if the pinyin contains the query ignoring case, or if the
                // nickname contains it exactly. For example, the query "ZH" keeps pinyin
                // "zhangsan" and drops "lisi".
                if (!friendList.get(i).getPinYin().toLowerCase().contains(search_Friend.getText().toString().toLowerCase())
                        && !friendList.get(i).getNickname().contains(search_Friend.getText())) {
                    friendList.remove(i);
                    // Stepping back rechecks slot i, which now holds the element that moved up
                    // after the removal.
                    i--;
                }
            }

            sortadapter.notifyDataSetChanged();
        } else {
            search_ImageView_Friend.setVisibility(View.VISIBLE);
            friendList.clear();
            // A message with no obj makes handler case 1 refill the whole cache into the empty
            // list.
            handler.sendEmptyMessage(1);
        }
    }

    /*
     * 发送POST请求
	 */
    private void httpPost() {

        new Thread(new Runnable() {

            public void run() {

                // Runs on a new thread because Android forbids network calls on the main thread;
                // results reach the UI only through the handler.
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(serverPath);
                List<NameValuePair> nameValuePairs = new ArrayList<>();
                try {
                    JSONObject jsonObject_post = new JSONObject();

                    jsonObject_post.put("id", user_id);
                    jsonObject_post.put("page", page);

                    // api_input carries the JSON {"id": user_id, "page": page} as text.
                    nameValuePairs.add(new BasicNameValuePair("api_target", Data.api_target));
                    nameValuePairs.add(new BasicNameValuePair("api_input", jsonObject_post.toString()));
                    nameValuePairs.add(new BasicNameValuePair("api_timespan", "1111"));
                    nameValuePairs.add(new BasicNameValuePair("api_client", Data.api_client));
                    // The digest covers the exact api_input text followed by Data.api_secret, so
                    // both must come from the same string.
                    nameValuePairs.add(new BasicNameValuePair("api_secret", MD5Util.MD5(jsonObject_post.toString() + Data.api_secret)));

                    UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs, "utf-8");

                    httpPost.setEntity(entity);

                    HttpResponse response = httpClient.execute(httpPost);
                    Log.i("getFriends", response.getStatusLine().getStatusCode() + "");
                    // Non-200 replies and any exception send no message, so the list already shown
                    // stays.
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        String jsonSrting = EntityUtils.toString(response.getEntity());
                        JSONObject jsonObject_result = new JSONObject(jsonSrting);


                        String code = jsonObject_result.getString("code");
                        // The value is not used; getString throws if "errorMsg" is missing, which
                        // drops the reply into the catch below.
                        jsonObject_result.getString("errorMsg");
                        final JSONArray jsonObject_resultArray = jsonObject_result.getJSONArray("resultData");

                        if (code.equals("1")) {

                            // Saves the raw array text that onCreate parses on the next launch.
                            editor.putString("friendListCache", jsonObject_resultArray + "");
                            editor.commit();

                            // The main thread replaces friendListCache with this list, so search
                            // and the display never see it half filled.
                            handler.obtainMessage(1, jsonObject_resultArray).sendToTarget();
                        } else {
                            handler.sendEmptyMessage(0);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Releases the client's connections whether the request succeeded, failed, or
                    // threw.
                    httpClient.getConnectionManager().shutdown();
                }
            }
        }).start();
    }

    /**
     * Appends to friendListCache rather than replacing it, which is why the handler clears the
     * cache first. A missing or mistyped field stops parsing at that entry, keeps the friends
     * already added, and skips the sort.
     */
    private void loadFriendList(JSONArray jsonObject_resultArray) {
        try {
            for (int i = 0; i < jsonObject_resultArray.length(); i++) {
                JSONObject friendJson = jsonObject_resultArray.getJSONObject(i);
                Friend friend = new Friend();
                friend.setId(friendJson.getInt("id"));
                friend.setNickname(friendJson.getString("nickname"));
                friend.setSex(friendJson.getInt("sex"));
                friend.setRegion(friendJson.getString("region"));
                friend.setLevel(friendJson.getInt("level"));
                friend.setRank(friendJson.getInt("rank"));
                friend.setUnreadMessageNum(friendJson.getInt("unreadMessageNum"));
                // For example, id 7 gives "friend7--" followed by the MD5 of the headimage value,
                // so a changed image URL yields a new name.
                String imageName = "friend" + friendJson.getInt("id") + "--" + MD5Util.MD5(friendJson.getString("headimage"));
                friend.setImageName(imageName);
                friend.setDownloadUrl(friendJson.getString("headimage"));
                friendListCache.add(friend);
            }
            friendSort(friendListCache);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Created in a field initializer on the main thread, so the no-argument Handler delivers
     * messages there, where the lists and adapter may be changed safely.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // A server reply (msg.obj) replaces the full list; it is kept until one
                    // arrives, also when the request fails.
                    if (msg.obj != null) {
                        friendListCache.clear();
                        loadFriendList((JSONArray) msg.obj);
                    }
                    friendList.clear();
                    friendList.addAll(friendListCache);
                    sortadapter.notifyDataSetChanged();
                    break;
            }

        }
    };

    /**
     * Must run before onCreate sets the adapter, since it assigns listView and search_Friend.
     */
    private void initialize() {
        listView = (ListView) findViewById(R.id.listView_Friend);
        search_Friend = (EditText) findViewById(R.id.search_Friend);
        search_ImageView_Friend = (ImageView) findViewById(R.id.search_ImageView_Friend);
        sidebar = (SideBar) findViewById(R.id.sidebar);
        dialog = (TextView) findViewById(R.id.dialog);
        sidebar.setTextView(dialog);

        sidebar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            public void onTouchingLetterChanged(String s) {
                // -1 means the adapter found no row for that letter, so the list is not moved.
                int position = sortadapter.getPositionForSelection(s.charAt(0));
                if (position != -1) {
                    listView.setSelection(position);
                }
            }
        });
    }
}
