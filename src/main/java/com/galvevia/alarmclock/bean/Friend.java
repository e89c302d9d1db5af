/*
 * Mutable data holder for one friend entry: callers fill it through setters and read back the id,
 * nickname, avatar cache name and url, the pinyin pair and the client id through getters.
 */
package com.galvevia.alarmclock.bean;

/**
 * 好友：好友列表（/wake/user/getFriends）和个人主页用到的用户信息
 */
public class Friend {

	/**
	 * Int fields stay 0 and String fields stay null until their setter runs.
	 */
	private int id;
	private String nickname;
	/**
	 * Sex, region, level, rank and unreadMessageNum have setters but no getters in this class, so
	 * nothing here reads them back.
	 */
	private int sex;
	private String region;
	private int level;
	private int rank;
	private int unreadMessageNum;
	/** 头像缓存名 "friend" + id + "--" + MD5(头像url) */
	private String imageName;
	/** 头像url */
	private String downloadUrl;
	/** 昵称的拼音 */
	private String pinYin;
	/** 拼音首字母 A-Z，其他为 "#" */
	private String firstPinYin;
	/** 个推 clientid */
	private String clientID;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public void setUnreadMessageNum(int unreadMessageNum) {
		this.unreadMessageNum = unreadMessageNum;
	}

	public String getImageName() {
		return imageName;
	}

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	/**
	 * Both pinyin fields are stored as given; this class does not derive firstPinYin from pinYin,
	 * so callers keep the two in step.
	 */
	public String getPinYin() {
		return pinYin;
	}

	public void setPinYin(String pinYin) {
		this.pinYin = pinYin;
	}

	public String getFirstPinYin() {
		return firstPinYin;
	}

	public void setFirstPinYin(String firstPinYin) {
		this.firstPinYin = firstPinYin;
	}

	public String getClientID() {
		return clientID;
	}

	public void setClientID(String clientID) {
		this.clientID = clientID;
	}
}
