// Stand-in for the Rong IM kit's io.rong.imkit.RongIM: no server. connect() accepts any non-empty
// token as the user stored under "user_id" in the app's "userinfo" preferences; private chats the
// app opens are kept as this process's conversation list and shown in ConversationActivity; user
// info comes from refreshUserInfoCache or, failing that, from the app's UserInfoProvider.
package io.rong.imkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.UserInfo;

public class RongIM {
    private static final RongIM INSTANCE = new RongIM();
    private static Context context;
    private static UserInfoProvider userInfoProvider;
    private static boolean cacheProvidedInfo;

    private final Map<String, UserInfo> userInfoCache = new HashMap<>();
    private final List<Conversation> conversations = new ArrayList<>();

    public interface UserInfoProvider {
        UserInfo getUserInfo(String userId);
    }

    public static void init(Context appContext) {
        context = appContext.getApplicationContext();
    }

    public static RongIM getInstance() {
        return INSTANCE;
    }

    /** Reports on the main thread. */
    public static void connect(final String token, final RongIMClient.ConnectCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (context == null) {
                    callback.onError(RongIMClient.ErrorCode.NOT_INITIALIZED);
                } else if (TextUtils.isEmpty(token)) {
                    callback.onTokenIncorrect();
                } else {
                    int userId = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE)
                            .getInt("user_id", 0);
                    callback.onSuccess(String.valueOf(userId));
                }
            }
        });
    }

    public static void setUserInfoProvider(UserInfoProvider provider, boolean isCacheUserInfo) {
        userInfoProvider = provider;
        cacheProvidedInfo = isCacheUserInfo;
    }

    public synchronized void refreshUserInfoCache(UserInfo userInfo) {
        userInfoCache.put(userInfo.getUserId(), userInfo);
    }

    /** The cached info, else the provider's (which may block; call it off the main thread). */
    UserInfo getUserInfo(String userId) {
        synchronized (this) {
            if (userInfoCache.containsKey(userId)) {
                return userInfoCache.get(userId);
            }
        }
        UserInfo info = userInfoProvider == null ? null : userInfoProvider.getUserInfo(userId);
        if (info != null && cacheProvidedInfo) {
            refreshUserInfoCache(info);
        }
        return info;
    }

    public synchronized List<Conversation> getConversationList() {
        return new ArrayList<>(conversations);
    }

    public void startPrivateChat(Context context, String targetUserId, String title) {
        synchronized (this) {
            boolean known = false;
            for (Conversation c : conversations) {
                known |= c.getTargetId().equals(targetUserId);
            }
            if (!known) {
                conversations.add(new Conversation(targetUserId));
            }
        }
        Intent intent = new Intent(context, ConversationActivity.class)
                .putExtra(ConversationActivity.EXTRA_TARGET_ID, targetUserId)
                .putExtra(ConversationActivity.EXTRA_TITLE, title);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
