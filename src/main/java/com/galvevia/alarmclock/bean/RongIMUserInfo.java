/*
 * Immutable user id, nickname and avatar url, set once through the constructor and read through
 * getters, with no setters.
 */
package com.galvevia.alarmclock.bean;

/**
 * 融云会话中显示的用户信息：用户id、昵称、头像url
 */
public class RongIMUserInfo {

	private String userId;
	private String nickname;
	private String avatar;

	public RongIMUserInfo(String userId, String nickname, String avatar) {
		this.userId = userId;
		this.nickname = nickname;
		this.avatar = avatar;
	}

	public String getUserId() {
		return userId;
	}

	public String getNickname() {
		return nickname;
	}

	public String getAvatar() {
		return avatar;
	}
}
