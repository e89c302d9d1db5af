/*
 * Connects the app to the RongCloud IM server on every start command and, once connected, tells
 * RongIM how to show names and avatars. onStartCommand reads the token from the "userinfo"
 * preferences and passes it to RongIM.connect; only the onSuccess callback broadcasts the UI-ready
 * action and installs the user-info provider. For each user id RongIM asks about, the provider
 * collects the target ids of all current conversations, posts them to the server's getUserList
 * endpoint, appends the returned users to userIdList and then searches that list. userIdList is
 * the only state, shared between the HTTP parse and the lookup.
 */
package com.galvevia.alarmclock.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import com.galvevia.alarmclock.bean.Data;
import com.galvevia.alarmclock.bean.RongIMUserInfo;
import com.galvevia.alarmclock.tools.MyHttpClient;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RongService extends Service {
    private static final String TAG = "RongService";
    /**
     * Filled only by findUserById and never cleared; getUserInfo returns the first entry whose id
     * matches.
     */
    private List<RongIMUserInfo> userIdList = new ArrayList<>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences sharedPreferences = getSharedPreferences("userinfo", MODE_PRIVATE);
        // With no stored token the empty string is still passed to connect.
        String token = sharedPreferences.getString("token", "");
        initializeRongCloud(token);
        Log.i(TAG, "onStartCommand: ");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initializeRongCloud(final String token) {
        try {

            /**
             * 连接融云服务器
             */
            RongIM.connect(token, new RongIMClient.ConnectCallback() {
                @Override
                public void onTokenIncorrect() {
                    Log.i(TAG, "Token 错误");
                }

                @Override
                public void onSuccess(String userid) {
                    Intent it = new Intent("io.rong.intent.action.UI_READY");
                    // Limiting the broadcast to this package keeps it away from other apps'
                    // receivers.
                    it.setPackage(getPackageName());
                    sendBroadcast(it);
                    // Installed only after a successful connect, so no provider exists before
                    // then.
                    setRongIMUserInfo();
                    Log.i(TAG, "连接融云成功: " + userid);
                }

                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {
                    Log.i(TAG, "连接融云失败: " + errorCode);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void findUserById(List<String> userIds) {
        try {
            JSONObject jsonObject_post = new JSONObject();
            jsonObject_post.put("uids", userIds);
            // Blocking HTTP POST with the conversation ids under "uids"; a null result skips all
            // parsing.
            String result = MyHttpClient.getInstance().mHttpPost(Data.serverIP + "/wake/user/getUserList", TAG, jsonObject_post);
            Log.i(TAG, "findUserById: " + result);
            if (result != null) {
                JSONObject jsonObject_result = new JSONObject(result);
                // code, errorMsg and resultData must all be present even when code is not "1"; a
                // missing key throws JSONException and the catch ends the method with nothing
                // added.
                String code = jsonObject_result.getString("code");
                String errorMsg = jsonObject_result.getString("errorMsg");
                JSONArray jsonArray = jsonObject_result.getJSONArray("resultData");
                if (code.equals("1")) {
                    Log.i(TAG, "findUserById: " + result);

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject user = jsonArray.getJSONObject(i);

                        String userId = user.getString("uid");
                        String nickname = user.getString("nickname");
                        String headImage = user.getString("headimage");
                        Log.i(TAG, "findUserById: " + userId);
                        Log.i(TAG, "findUserById: " + nickname);
                        Log.i(TAG, "findUserById: " + headImage);

                        // Appended without checking for an existing entry, so each lookup can add
                        // the same user again.
                        userIdList.add(new RongIMUserInfo(userId, nickname, headImage));

                    }
                } else {
                    Log.i(TAG, "findUserById: " + errorMsg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 设置头像名称
     */
    private void setRongIMUserInfo() {
        Log.e(TAG, "setRongIMUserInfo");
        // Passing true asks RongIM to cache the user info this provider returns.
        RongIM.setUserInfoProvider(new RongIM.UserInfoProvider() {

            @Override
            public UserInfo getUserInfo(String userId) {

                Log.e(TAG, "getUserInfo" + userId);
                // Reloads users from the server before each lookup so people from newly added
                // conversations can be found.
                GetRongIMUserInfos();
                UserInfo user = null;
                for (RongIMUserInfo u : userIdList) {
                    if (u.getUserId().equals(userId)) {
                        Log.e(TAG, "getUserInfo" + u.getAvatar());

                        // The avatar string is parsed as a Uri; the method returns on the first
                        // matching id.
                        user = new UserInfo(u.getUserId(), u.getNickname(), Uri.parse(u.getAvatar()));
                        return user;
                    }
                }
                Log.e("MainActivity", "UserId is ：" + userId);
                // Null when no entry matches the requested id.
                return user;
            }
        }, true);
    }

    /**
     * 根据会话列表得到userID列表
     */
    private void GetRongIMUserInfos() {

        List<Conversation> conversations = RongIM.getInstance().getConversationList();
        Log.i(TAG, "GetRongIMUserInfos: " + conversations);
        // A null or empty conversation list sends no request and leaves userIdList unchanged.
        if (conversations != null && conversations.size() > 0) {
            Log.i(TAG, "GetRongIMUserInfos: " + conversations.size());
            List<String> list_uid = new ArrayList<>();
            for (Conversation c : conversations) {
                // Each conversation contributes its target id, in list order.
                list_uid.add(c.getTargetId());
            }

            findUserById(list_uid);
        }

    }
}
