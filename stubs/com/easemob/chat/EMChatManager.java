// Stand-in for the EaseMob chat SDK's com.easemob.chat.EMChatManager: login succeeds for any
// non-empty user name, without a server, and reports on the main thread.
package com.easemob.chat;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.easemob.EMCallBack;

public class EMChatManager {
    private static final EMChatManager INSTANCE = new EMChatManager();
    private volatile String user;

    public static EMChatManager getInstance() {
        return INSTANCE;
    }

    String loggedInUser() {
        return user;
    }

    public void login(final String userName, String password, final EMCallBack callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(userName)) {
                    callback.onError(1, "empty user name");
                } else {
                    user = userName;
                    callback.onSuccess();
                }
            }
        });
    }
}
