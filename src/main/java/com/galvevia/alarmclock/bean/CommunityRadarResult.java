/*
 * Holds one user entry: the alarm id and user id as strings, plus the user's head image and
 * nickname, all exposed through plain getters and setters.
 */
package com.galvevia.alarmclock.bean;

/**
 * One user with a current alarm, as listed by /wake/alarm/getCurrentAlarmCount.
 */
public class CommunityRadarResult {
    private String aid;//闹钟id
    private String uid;//用户id
    private String headimage;
    private String nickname;

    /**
     * The ids are strings, so compare them with equals rather than numerically.
     */
    public String getAid() {
        return aid;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getHeadimage() {
        return headimage;
    }

    public void setHeadimage(String headimage) {
        this.headimage = headimage;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}
