// Stand-in for the EaseMob chat SDK's com.easemob.chat.EMChat: no chat server; logged in once
// EMChatManager.login has succeeded in this process.
package com.easemob.chat;

import android.content.Context;

public class EMChat {
    private static final EMChat INSTANCE = new EMChat();

    public static EMChat getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
    }

    public boolean isLoggedIn() {
        return EMChatManager.getInstance().loggedInUser() != null;
    }
}
