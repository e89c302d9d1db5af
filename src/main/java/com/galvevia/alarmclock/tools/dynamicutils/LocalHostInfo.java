/*
 * Holds the logged-in user's id, nickname, avatar and token in a process-wide enum singleton; only
 * the id can be read back.
 */
package com.galvevia.alarmclock.tools.dynamicutils;

import android.content.Context;

import com.galvevia.alarmclock.CrashApplication;

/**
 * 当前登录用户的信息（由 Menu_Activity 从 "userinfo" 填入）
 */
public enum LocalHostInfo {
    INSTANCE;

    private int hostId;
    private String hostNick;
    private String hostAvatar;
    private String token;

    /**
     * 未填入时（例如闹钟在新进程中打开界面）从 "userinfo" 读取
     */
    public int getHostId() {
        // 0 means unset, so preferences are read again on each call until a non-zero id is found
        // or set; the null check covers calls made before the application context exists.
        if (hostId == 0 && CrashApplication.getContext() != null) {
            hostId = CrashApplication.getContext().getSharedPreferences("userinfo", Context.MODE_PRIVATE).getInt("user_id", 0);
        }
        return hostId;
    }

    public void setHostId(int hostId) {
        this.hostId = hostId;
    }

    public void setHostNick(String hostNick) {
        this.hostNick = hostNick;
    }

    public void setHostAvatar(String hostAvatar) {
        this.hostAvatar = hostAvatar;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
